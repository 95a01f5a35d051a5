package com.ixlevan.sigma;

import java.util.HashMap;

/**
 * How the app was opened, sent to Unity as JSON by FFAPI.getOpenedWith.
 */
public class OpenedWith {
    public HashMap<String, String> Params;
    public int NotifyType;
    public String Url;
}
