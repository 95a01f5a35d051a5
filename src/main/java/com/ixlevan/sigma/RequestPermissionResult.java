package com.ixlevan.sigma;

import java.util.HashMap;

/**
 * The answer to a permission request, sent to Unity as JSON: each permission with its grant
 * result.
 */
public class RequestPermissionResult {
    public int RequestCode;
    public HashMap<String, Integer> Results = new HashMap<>();
}
