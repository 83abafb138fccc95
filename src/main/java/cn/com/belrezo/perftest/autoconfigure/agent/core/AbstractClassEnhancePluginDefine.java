package cn.com.belrezo.perftest.autoconfigure.agent.core;

import cn.com.belrezo.perftest.autoconfigure.agent.core.match.ClassMatch;

import net.bytebuddy.dynamic.DynamicType;

/**
 * A plugin: which classes it enhances, and how.
 */
public abstract class AbstractClassEnhancePluginDefine {

    /**
     * Adds this plugin's interceptors to the builder of the matched class.
     */
    public abstract DynamicType.Builder<?> define(String transformClassName, DynamicType.Builder<?> builder,
                                                  ClassLoader classLoader) throws PluginException;

    public abstract ClassMatch enhanceClass();
}
