// Stand-in for the maker's own library (no registry serves it): only the members this starter calls.
package cn.com.duiba.boot.utils;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

public final class AopTargetUtils {

    private AopTargetUtils() {
    }

    /**
     * The object behind any number of Spring AOP proxies; the object itself when it is not proxied.
     */
    public static Object getTarget(Object candidate) throws Exception {
        Object target = candidate;
        while (AopUtils.isAopProxy(target) && target instanceof Advised) {
            target = ((Advised) target).getTargetSource().getTarget();
        }
        return target;
    }
}
