package com.ixlevan.sigma;

/**
 * Free and total bytes of a storage volume, sent as JSON.
 */
public class StorageDeviceSpace {
    public long Free;
    public long Total;
}
