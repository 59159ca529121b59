/*
 * Holds shared static configuration: three string keys and a boolean testing flag.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

public class Constants {

    public static final String MIXPANEL_KEY = "YOUR_MIXPANEL_KEY";
    public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    public static final String PARSE_CLIENT_ID = "YOUR_PARSE_CLIENT_ID";
    public static final boolean isTesting = false;
}
