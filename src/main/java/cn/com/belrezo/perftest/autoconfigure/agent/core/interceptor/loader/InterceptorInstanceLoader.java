package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.loader;

/**
 * Creates an interceptor through the class loader of the enhanced class, so the interceptor sees
 * the same library classes as the code it intercepts.
 */
public final class InterceptorInstanceLoader {

    private InterceptorInstanceLoader() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T load(String className, ClassLoader targetClassLoader) throws ReflectiveOperationException {
        return (T) Class.forName(className, true, targetClassLoader).newInstance();
    }
}
