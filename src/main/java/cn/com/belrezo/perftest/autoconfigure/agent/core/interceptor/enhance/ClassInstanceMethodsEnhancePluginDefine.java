/*
 * Turns each instance-method intercept point into a Byte Buddy method delegation. Every non-static
 * method the point's matcher accepts is routed through an InstMethodsInter, built from the point's
 * interceptor class names and the enhanced class's loader.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance;

import cn.com.belrezo.perftest.autoconfigure.agent.core.AbstractClassEnhancePluginDefine;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.InstanceMethodsInterceptPoint;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * A plugin that intercepts the instance methods of the classes it matches.
 */
public abstract class ClassInstanceMethodsEnhancePluginDefine extends AbstractClassEnhancePluginDefine {

    protected abstract ConstructorInterceptPoint[] getConstructorsInterceptPoints();

    protected abstract InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints();

    @Override
    public DynamicType.Builder<?> define(String transformClassName, DynamicType.Builder<?> builder, ClassLoader classLoader) {
        DynamicType.Builder<?> newBuilder = builder;
        // Each point chains one more method(...).intercept(...) onto the builder; when two points
        // match the same method, Byte Buddy uses the one registered last.
        for (InstanceMethodsInterceptPoint point : getInstanceMethodsInterceptPoints()) {
            newBuilder = newBuilder.method(ElementMatchers.<MethodDescription>not(ElementMatchers.isStatic()).and(point.getMethodsMatcher()))
                    .intercept(MethodDelegation.withDefaultConfiguration()
                            .to(new InstMethodsInter(point.getMethodsInterceptor(), classLoader)));
        }
        return newBuilder;
    }
}
