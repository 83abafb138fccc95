/*
 * Returns the Implementation-Version of this class's package from its manifest, or null when the
 * package or that attribute is unavailable.
 */
package cn.com.belrezo.perftest.autoconfigure.core;

/**
 * 压测框架版本信息
 */
public final class PerfTestVersion {

    private PerfTestVersion() {
    }

    public static String getVersion() {
        Package p = PerfTestVersion.class.getPackage();
        return p != null ? p.getImplementationVersion() : null;
    }

}
