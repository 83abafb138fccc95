/*
 * Wraps an intercepted static method, bound through Byte Buddy, in a chain of around-interceptors
 * that can change its arguments or replace its result. The constructor loads one interceptor per
 * comma-separated class name. intercept runs beforeMethod in list order against one shared
 * MethodInterceptResult, then calls the original with the possibly edited argument array unless a
 * hook told it to stop. After that it runs handleMethodException on failure and afterMethod, both
 * in reverse order. A PluginException from a hook propagates, while other hook failures are logged
 * and swallowed.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance;

import cn.com.belrezo.perftest.autoconfigure.agent.core.PluginException;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.loader.InterceptorInstanceLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Morph;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticMethodsInterWithOverrideArgs {
    private static final Logger logger = LoggerFactory.getLogger(StaticMethodsInterWithOverrideArgs.class.getName());

    /**
     * List order drives the before pass, and the reverse order drives the exception and after
     * passes.
     */
    private List<StaticMethodsAroundInterceptor> interceptors = new ArrayList<>();

    public StaticMethodsInterWithOverrideArgs(String staticMethodsAroundInterceptorClassName, ClassLoader classLoader) {
        try {
            String[] classNames = staticMethodsAroundInterceptorClassName.split(",");
            for (String className : classNames) {
                StaticMethodsAroundInterceptor interceptor = InterceptorInstanceLoader.load(className, classLoader);
                interceptors.add(interceptor);
            }
        } catch (Throwable t) {
            // A failure loading any one of the names aborts construction.
            throw new PluginException("Can't create StaticMethodsAroundInterceptor.", t);
        }
    }

    @RuntimeType
    public Object intercept(@Origin Class<?> clazz, @AllArguments Object[] allArguments, @Origin Method method,
                            @Morph(defaultMethod = false) OverrideCallable zuper) throws Throwable {

        MethodInterceptResult result = new MethodInterceptResult();
        try {
            for (StaticMethodsAroundInterceptor interceptor : interceptors) {
                // Every hook gets the same array, so in-place edits reach later hooks and the
                // original call; a throw skips the remaining before hooks.
                interceptor.beforeMethod(clazz, method, allArguments, method.getParameterTypes(), result);
            }
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            logger.error("class[" + clazz + "] before static method[" + method.getName() + "] intercept failure", t);
        }

        Object ret = null;
        try {
            // When a hook has stopped the call, its stored value is returned instead and still
            // passes through the after hooks.
            if (!result.isContinue()) {
                ret = result._ret();
            } else {
                // 替换传入参数
                ret = zuper.call(allArguments);
            }
        } catch (Throwable t) {
            try {
                for (int i = interceptors.size() - 1; i >= 0; i--) {
                    StaticMethodsAroundInterceptor interceptor = interceptors.get(i);
                    interceptor.handleMethodException(clazz, method, allArguments, method.getParameterTypes(), t);
                }
            } catch (PluginException e) {
                throw e;
            } catch (Throwable t2) {
                logger.error("class[" + clazz + "] handle static method[" + method.getName() + "] exception failure", t2);
            }
            throw t;
        } finally {
            try {
                for (int i = interceptors.size() - 1; i >= 0; i--) {
                    StaticMethodsAroundInterceptor interceptor = interceptors.get(i);
                    // Each hook receives the previous return value, so for interceptors A and B,
                    // B's result goes to A; on the exception path ret starts as null and the
                    // outcome is discarded.
                    ret = interceptor.afterMethod(clazz, method, allArguments, method.getParameterTypes(), ret);
                }
            } catch (PluginException e) {
                throw e;
            } catch (Throwable t) {
                logger.error("class[" + clazz + "] after static method[" + method.getName() + "] failure", t);
            }
        }
        return ret;
    }
}
