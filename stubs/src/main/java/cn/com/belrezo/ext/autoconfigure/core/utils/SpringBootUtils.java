// Stand-in for the maker's own library (no registry serves it): only the members this starter calls.
package cn.com.belrezo.ext.autoconfigure.core.utils;

import java.security.CodeSource;

public final class SpringBootUtils {

    private SpringBootUtils() {
    }

    /**
     * True when this class was loaded from a jar nested in a Spring Boot executable jar, whose code
     * source reads like jar:file:/app.jar!/BOOT-INF/lib/x.jar!/.
     */
    public static boolean isJarInJarMode() {
        CodeSource codeSource = SpringBootUtils.class.getProtectionDomain().getCodeSource();
        return codeSource != null && codeSource.getLocation() != null
                && codeSource.getLocation().toString().contains("!/");
    }
}
