package com.dalbevel.kidslauncher.dexprotected.utils;

import java.util.HashMap;

public enum TitleAppsCache {

    INSTANCE;

    /**
     * Static map shared by INSTANCE. Reads and writes are synchronized. Entries are never removed,
     * and a missing key yields null.
     */
    private static HashMap<String, String> mAppNames = new HashMap<String, String>();

    public synchronized void addNameToCache(String uniqueKey, String appName) {
        mAppNames.put(uniqueKey, appName);
    }

    public synchronized String getNameFromCache(String uniqueKey) {
        return mAppNames.get(uniqueKey);
    }
}
