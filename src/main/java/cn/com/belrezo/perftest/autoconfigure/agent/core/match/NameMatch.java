/*
 * Holds a single full class name and is created only through byName; PluginFinder uses that name
 * as its lookup key.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core.match;

/**
 * Matches one class by its full name.
 */
public class NameMatch implements ClassMatch {
    private final String className;

    private NameMatch(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public static NameMatch byName(String className) {
        return new NameMatch(className);
    }
}
