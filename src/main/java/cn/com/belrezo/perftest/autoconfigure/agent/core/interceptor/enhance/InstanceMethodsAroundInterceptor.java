package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance;

import java.lang.reflect.Method;

/**
 * An around-interceptor of instance methods, run by InstMethodsInter.
 */
public interface InstanceMethodsAroundInterceptor {

    void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                      MethodInterceptResult result) throws Throwable;

    /**
     * @return the value the method returns, ret or a replacement
     */
    Object afterMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                       Object ret) throws Throwable;

    void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                               Throwable t);
}
