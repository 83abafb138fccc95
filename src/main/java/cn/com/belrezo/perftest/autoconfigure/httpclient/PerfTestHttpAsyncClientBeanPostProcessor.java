/*
 * Wraps HttpAsyncClient beans in a Spring AOP proxy that adds the perf-test scene header to
 * outgoing requests. Requests passed in directly are marked before the call. Requests built later
 * by a producer are marked when the producer generates them, through a second proxy around it.
 */
package cn.com.belrezo.perftest.autoconfigure.httpclient;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.http.HttpRequest;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * 给HttpAsyncClient的每个请求加上压测场景id的请求头
 */
public class PerfTestHttpAsyncClientBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * A CloseableHttpAsyncClient gets a class proxy, any other HttpAsyncClient an interface proxy. A
     * request producer handed in is wrapped so the request it generates is marked.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The perf-test check is made once, when the bean is created; a client created outside a
        // perf-test context stays unwrapped for its whole life.
        if (!(bean instanceof HttpAsyncClient) || !PerfTestUtils.isPerfTestEnv()) {
            return bean;
        }
        ProxyFactory factory = new ProxyFactory(bean);
        factory.setProxyTargetClass(bean instanceof CloseableHttpAsyncClient);
        factory.addAdvice((MethodInterceptor) invocation -> {
            Object[] arguments = invocation.getArguments();
            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] instanceof HttpRequest) {
                    PerfTestHttpClientBeanPostProcessor.markRequest((HttpRequest) arguments[i]);
                } else if (arguments[i] instanceof HttpAsyncRequestProducer) {
                    // Replacing the element in the invocation's argument array changes what
                    // proceed passes on, as the AOP Alliance contract allows.
                    arguments[i] = markingProducer((HttpAsyncRequestProducer) arguments[i]);
                }
            }
            return invocation.proceed();
        });
        return factory.getProxy();
    }

    private static HttpAsyncRequestProducer markingProducer(HttpAsyncRequestProducer producer) {
        ProxyFactory factory = new ProxyFactory(producer);
        // Every producer method passes through, but only a returned HttpRequest, such as the one
        // generateRequest yields, is marked.
        factory.addAdvice((MethodInterceptor) invocation -> {
            Object ret = invocation.proceed();
            if (ret instanceof HttpRequest) {
                PerfTestHttpClientBeanPostProcessor.markRequest((HttpRequest) ret);
            }
            return ret;
        });
        return (HttpAsyncRequestProducer) factory.getProxy();
    }
}
