/*
 * Wraps one enhanced method. Before hooks run in list order, then either the original method or a
 * value a hook supplied through MethodInterceptResult. Exception hooks and after hooks then run in
 * reverse order. A PluginException from any hook propagates to the caller; any other hook failure
 * is logged and the call goes on.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance;

import cn.com.belrezo.perftest.autoconfigure.agent.core.PluginException;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.loader.InterceptorInstanceLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Byte Buddy delegate for instance methods that runs a chain of around-interceptors, in the same
 * order as StaticMethodsInterWithOverrideArgs.
 */
public class InstMethodsInter {
    private static final Logger logger = LoggerFactory.getLogger(InstMethodsInter.class.getName());

    /**
     * Filled only by the constructor, in the order the names were given; that order is the before
     * order, and it is reversed for the other hooks.
     */
    private List<InstanceMethodsAroundInterceptor> interceptors = new ArrayList<>();

    public InstMethodsInter(String instanceMethodsAroundInterceptorClassName, ClassLoader classLoader) {
        try {
            String[] classNames = instanceMethodsAroundInterceptorClassName.split(",");
            for (String className : classNames) {
                InstanceMethodsAroundInterceptor interceptor = InterceptorInstanceLoader.load(className, classLoader);
                interceptors.add(interceptor);
            }
        } catch (Throwable t) {
            // If any name fails to load or instantiate, the whole constructor fails, so no partial
            // chain is installed.
            throw new PluginException("Can't create InstanceMethodsAroundInterceptor.", t);
        }
    }

    @RuntimeType
    public Object intercept(@This Object obj, @AllArguments Object[] allArguments, @SuperCall Callable<?> zuper,
                            @Origin Method method) throws Throwable {

        MethodInterceptResult result = new MethodInterceptResult();
        // The loop sits inside one try, so a non-plugin failure in one before hook skips the hooks
        // after it, but the original method still runs.
        try {
            for (InstanceMethodsAroundInterceptor interceptor : interceptors) {
                interceptor.beforeMethod(obj, method, allArguments, method.getParameterTypes(), result);
            }
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            logger.error("class[" + obj.getClass() + "] before method[" + method.getName() + "] intercept failure", t);
        }

        Object ret = null;
        try {
            if (!result.isContinue()) {
                // The after hooks still see this hook-supplied value and may replace it.
                ret = result._ret();
            } else {
                ret = zuper.call();
            }
        } catch (Throwable t) {
            try {
                for (int i = interceptors.size() - 1; i >= 0; i--) {
                    interceptors.get(i).handleMethodException(obj, method, allArguments, method.getParameterTypes(), t);
                }
            } catch (PluginException e) {
                throw e;
            } catch (Throwable t2) {
                logger.error("class[" + obj.getClass() + "] handle method[" + method.getName() + "] exception failure", t2);
            }
            // The original throwable is rethrown after the exception hooks; the finally block
            // still runs the after hooks, with ret null, before it leaves.
            throw t;
        } finally {
            try {
                for (int i = interceptors.size() - 1; i >= 0; i--) {
                    // Each after hook receives the previous one's result, so the first interceptor
                    // in the list has the last word on the returned value.
                    ret = interceptors.get(i).afterMethod(obj, method, allArguments, method.getParameterTypes(), ret);
                }
            } catch (PluginException e) {
                throw e;
            } catch (Throwable t) {
                logger.error("class[" + obj.getClass() + "] after method[" + method.getName() + "] failure", t);
            }
        }
        return ret;
    }
}
