package com.ixlevan.sigma;

/**
 * An advertising id, or the Exception text that kept it from being read, sent as JSON.
 */
public class GetAdvertisingIdResult {
    public String AdvertisingId;
    public String ProviderPackageName;
    public boolean IsLimitAdTrackingEnabled;
    public String Exception;
}
