package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor;

/**
 * Where a plugin would intercept constructors. No plugin here does, so the enhancer reads none.
 */
public interface ConstructorInterceptPoint {
}
