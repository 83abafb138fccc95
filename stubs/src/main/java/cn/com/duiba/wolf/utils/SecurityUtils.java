// Stand-in for the maker's own library (no registry serves it): only the members this starter calls.
package cn.com.duiba.wolf.utils;

import java.util.Base64;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static String encode2StringByBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeBase64(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
