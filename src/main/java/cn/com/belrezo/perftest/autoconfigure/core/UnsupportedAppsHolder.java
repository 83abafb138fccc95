/*
 * Gives static read access to the unsupported-app names, which PerfTestProperties.init writes.
 */
package cn.com.belrezo.perftest.autoconfigure.core;

import java.util.Collections;
import java.util.Set;

/**
 * PerfTestProperties中unsupportApps的持有者
 */
public final class UnsupportedAppsHolder {

    /**
     * It is volatile so a set published at startup is seen by every thread. It is empty until
     * then, so every app counts as supported.
     */
    private volatile static Set<String> unsupportApps = Collections.emptySet();

    private UnsupportedAppsHolder() {
    }

    public static boolean isUnsupportedApp(String appName) {
        return unsupportApps.contains(appName);
    }

    public static void _setUnsupportApps(Set<String> unsupportApps) {
        UnsupportedAppsHolder.unsupportApps = unsupportApps;
    }
}
