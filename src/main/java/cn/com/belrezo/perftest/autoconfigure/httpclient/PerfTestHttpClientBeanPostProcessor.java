/*
 * Proxies HttpClient beans so that, in a perf-test context, every HttpRequest argument of any
 * client call carries the scene id header. markRequest is shared with the async post-processor.
 */
package cn.com.belrezo.perftest.autoconfigure.httpclient;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * 给HttpClient的每个请求加上压测场景id的请求头
 */
public class PerfTestHttpClientBeanPostProcessor implements BeanPostProcessor {

    public static final String PERF_TEST_SCENE_ID_HEADER = "X-Perf-Test-Scene-Id";

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * A CloseableHttpClient gets a class proxy, so it can still be injected as CloseableHttpClient;
     * any other HttpClient gets an interface proxy.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Non-clients, and clients created outside a perf-test context, are returned as they are.
        if (!(bean instanceof HttpClient) || !PerfTestUtils.isPerfTestEnv()) {
            return bean;
        }
        ProxyFactory factory = new ProxyFactory(bean);
        factory.setProxyTargetClass(bean instanceof CloseableHttpClient);
        factory.addAdvice((MethodInterceptor) invocation -> {
            // Every method is intercepted; calls without an HttpRequest argument, such as close,
            // pass straight through.
            for (Object argument : invocation.getArguments()) {
                if (argument instanceof HttpRequest) {
                    markRequest((HttpRequest) argument);
                }
            }
            return invocation.proceed();
        });
        return factory.getProxy();
    }

    static void markRequest(HttpRequest request) {
        // setHeader overwrites an existing header of this name, so a request passed twice still
        // carries one value.
        request.setHeader(PERF_TEST_SCENE_ID_HEADER, PerfTestUtils.getSceneId());
    }
}
