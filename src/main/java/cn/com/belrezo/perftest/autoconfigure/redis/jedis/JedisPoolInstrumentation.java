/*
 * Declares an enhancement plugin that picks the class named redis.clients.util.Pool by exact name
 * and sends its resource borrow and return methods to JedisPoolMethodInterceptor, leaving
 * constructors alone. The framework calls enhanceClass to choose the type, then reads the
 * intercept points to get the method matcher and the interceptor's class name.
 */
package cn.com.belrezo.perftest.autoconfigure.redis.jedis;

import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.ConstructorInterceptPoint;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.InstanceMethodsInterceptPoint;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import cn.com.belrezo.perftest.autoconfigure.agent.core.match.ClassMatch;
import cn.com.belrezo.perftest.autoconfigure.agent.core.match.NameMatch;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

public class JedisPoolInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {
    private static final String ENHANCE_CLASS = "redis.clients.util.Pool";
    /**
     * Kept as a name string because getMethodsInterceptor hands the interceptor over by class
     * name, not as a Class.
     */
    private static final String JEDIS_METHOD_INTERCEPTOR_CLASS = JedisPoolMethodInterceptor.class.getName();


    @Override
    public ClassMatch enhanceClass() {
        return NameMatch.byName(ENHANCE_CLASS);
    }

    @Override
    protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
        // An empty array means no constructor of the pool class gets an intercept point.
        return new ConstructorInterceptPoint[0];
    }

    @Override
    protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
        return new InstanceMethodsInterceptPoint[]{
                new InstanceMethodsInterceptPoint() {
                    @Override
                    public ElementMatcher<MethodDescription> getMethodsMatcher() {
                        // The match is by name only, so every overload of these four methods is
                        // enhanced, whatever its parameters.
                        return ElementMatchers.named("getResource")
                                .or(ElementMatchers.named("returnResourceObject"))
                                .or(ElementMatchers.named("returnBrokenResource"))
                                .or(ElementMatchers.named("returnResource"));
                    }

                    @Override
                    public String getMethodsInterceptor() {
                        return JEDIS_METHOD_INTERCEPTOR_CLASS;
                    }

                    @Override
                    public boolean isOverrideArgs() {
                        // Returning false declares that this interceptor does not rewrite the
                        // arguments of the matched methods.
                        return false;
                    }
                }
        };
    }
}
