/*
 * Wires the perf-test marking components into the Spring context when PerfTestEnvCondition holds
 * and duiba.perftest.enabled is not set to false. The init hook refuses to start the context if
 * the in-process agent was switched off through the duiba.noagent system property. Each nested
 * configuration is switched on by its own condition: an etcd-backed foot marker, a servlet filter
 * on every request, a routing data source post-processor plus forwarding of environment change
 * events, two Redis plugins, and post-processors for the Apache sync and async HTTP clients. The
 * BeanPostProcessor beans come from static methods, so Spring can build them without first
 * creating their enclosing configuration.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.duiba.wolf.redis.RedisClient;
import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.PerfTestEnvCondition;
import cn.com.belrezo.perftest.autoconfigure.core.PerfTestProperties;
import cn.com.belrezo.perftest.autoconfigure.datasource.PerfTestDataSourcePostProcessor;
import cn.com.belrezo.perftest.autoconfigure.datasource.PerfTestRoutingDataSource;
import cn.com.belrezo.perftest.autoconfigure.etcd.EtcdProperties;
import cn.com.belrezo.perftest.autoconfigure.etcd.RestEtcdKVClientDelegate;
import cn.com.belrezo.perftest.autoconfigure.filter.PerfTestFootFilter;
import cn.com.belrezo.perftest.autoconfigure.httpclient.PerfTestHttpAsyncClientBeanPostProcessor;
import cn.com.belrezo.perftest.autoconfigure.httpclient.PerfTestHttpClientBeanPostProcessor;
import cn.com.belrezo.perftest.autoconfigure.redis.jedis.NewPerfTestRedisCachePlugin;
import cn.com.belrezo.perftest.autoconfigure.redis.jedis.NewPerfTestSpringDataRedisPlugin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.DispatcherType;

import org.apache.http.client.HttpClient;
import org.apache.http.nio.client.HttpAsyncClient;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import redis.clients.jedis.Jedis;

/**
 * 压测全链路标入口
 *
 */
@Configuration
@Conditional(PerfTestEnvCondition.class)
@ConditionalOnProperty(value = "duiba.perftest.enabled", matchIfMissing = true)
@EnableConfigurationProperties({PerfTestProperties.class})
public class DuibaPerftestAutoConfiguration {

    // 这里确保压测标必需在javaagent的方式运行
    @PostConstruct
    public void init() {
        // This reads the same duiba.noagent flag that AttachJavaAgentListener checks before
        // attaching. Only the exact string "true" matches, and an absent property counts as
        // "false". Throwing from a @PostConstruct method fails creation of this bean, so the whole
        // context start is aborted.
        if ("true".equals(System.getProperty("duiba.noagent", "false"))) {
            // 禁止以非javaagent的方式加载压测标
            throw new IllegalStateException(
                    "当关闭javaagent时禁止引入perftest-spring-boot-starter包, 如需开启压测支持，请开启javaagent，否则压测时可能会导致干扰生产数据。");
        }
    }

    // Active unless duiba.cloud.etcd.enabled is explicitly false. It binds EtcdProperties so the
    // bean method below can take it as a parameter.
    @Configuration
    @ConditionalOnProperty(value = "duiba.cloud.etcd.enabled", matchIfMissing = true)
    @EnableConfigurationProperties({EtcdProperties.class})
    static class NewPerfTestFootMarkerConfiguration {
        @Bean
        public NewPerfTestFootMarker newPerfTestFootMarker(EtcdProperties etcdProperties) {
            // Copies the configured URI list into an array for the REST etcd client. A null list
            // from getUris() would throw NullPointerException here.
            String[] etcdUris = etcdProperties.getUris().toArray(new String[etcdProperties.getUris().size()]);
            return new NewPerfTestFootMarker(new RestEtcdKVClientDelegate(etcdUris));
        }
    }

    // Servlet容器配置
    @Configuration
    @ConditionalOnWebApplication
    static class PerfTestFilterConfigurationServlet {

        @Bean
        public PerfTestFootFilter perfTestFootFilter() {
            return new PerfTestFootFilter();
        }

        @Bean
        public FilterRegistrationBean perfTestFootFilterConfigurer(PerfTestFootFilter perfTestFootFilter) {
            final FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(perfTestFootFilter);
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            registrationBean.setOrder(Integer.MAX_VALUE);
            return registrationBean;
        }
    }

    // 数据源配置：环境变更时通知所有压测路由数据源
    @Configuration
    @ConditionalOnClass({AbstractRoutingDataSource.class})
    static class PerfTestDataSourceConfiguration {

        // Injected so that the routing data sources are looked up when each event arrives, not
        // when this configuration is created.
        @Resource
        private ApplicationContext applicationContext;

        // Each PerfTestRoutingDataSource bean present at event time receives the Spring Cloud
        // EnvironmentChangeEvent. If there are no such beans, the map is empty and nothing
        // happens.
        @EventListener(EnvironmentChangeEvent.class)
        public void onEnvironmentChange(EnvironmentChangeEvent event) {
            Map<String, PerfTestRoutingDataSource> map = applicationContext.getBeansOfType(PerfTestRoutingDataSource.class);
            map.values().forEach(perfTestRoutingDataSource -> {
                perfTestRoutingDataSource.onEnvironmentChange(event);
            });
        }

        // Declared static so the post-processor can be registered early, before this configuration
        // instance and its injected ApplicationContext field exist.
        @Bean
        public static BeanPostProcessor newPerfTestDataSourcePostProcessor() {
            return new PerfTestDataSourcePostProcessor();
        }
    }

    // Requires the RedisClient, Jedis and AspectJ classes on the classpath, and a RedisClient bean
    // already defined. @ConditionalOnBean only sees bean definitions registered before this
    // configuration is evaluated.
    @Configuration
    @ConditionalOnClass({RedisClient.class, Jedis.class, Aspect.class})
    @ConditionalOnBean({RedisClient.class})
    static class PerfTestRedisCachePluginConfiguration {
        @Bean
        public NewPerfTestRedisCachePlugin newPerfTestRedisCachePlugin() {
            return new NewPerfTestRedisCachePlugin();
        }
    }

    // Unlike the RedisClient plugin, this one needs only the classes to be present; no
    // JedisConnectionFactory bean is required.
    @Configuration
    @ConditionalOnClass({JedisConnectionFactory.class, Jedis.class, Aspect.class})
    public static class PerfTestSpringDataRedisPluginConfiguration {
        @Bean
        public NewPerfTestSpringDataRedisPlugin newPerfTestSpringDataRedisPlugin() {
            return new NewPerfTestSpringDataRedisPlugin();
        }
    }

    // Registered whenever the Apache HttpClient interface is on the classpath, whether or not any
    // client bean exists.
    @Configuration
    @ConditionalOnClass({HttpClient.class})
    static class PerfTestHttpClientBeanPostProcessorConfiguration {
        @Bean
        public static BeanPostProcessor perfTestHttpClientBeanPostProcessor() {
            return new PerfTestHttpClientBeanPostProcessor();
        }
    }

    // Same pattern as the synchronous client, keyed on the async HttpAsyncClient interface.
    @Configuration
    @ConditionalOnClass({HttpAsyncClient.class})
    static class PerfTestHttpAsyncClientBeanPostProcessorConfiguration {
        @Bean
        public static BeanPostProcessor perfTestHttpAsyncClientBeanPostProcessor() {
            return new PerfTestHttpAsyncClientBeanPostProcessor();
        }
    }
}
