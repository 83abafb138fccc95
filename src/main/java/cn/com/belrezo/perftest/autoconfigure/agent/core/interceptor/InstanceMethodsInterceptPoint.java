package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;

/**
 * Which instance methods a plugin intercepts, and with which interceptor classes.
 */
public interface InstanceMethodsInterceptPoint {

    ElementMatcher<MethodDescription> getMethodsMatcher();

    /**
     * @return the interceptor class names, comma-separated
     */
    String getMethodsInterceptor();

    boolean isOverrideArgs();
}
