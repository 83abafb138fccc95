/*
 * Unchecked, so plugin code can throw it undeclared; InstMethodsInter wraps interceptor load
 * failures in it.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core;

/**
 * 插件定义或拦截器出错，拦截链遇到它时直接抛出
 */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
