/*
 * Adds perf-test property overrides to the Spring environment. In a perf-test environment, the
 * RocketMQ and ElasticJob helpers fill one shared map, which is then registered as the first
 * property source. A static flag makes later calls return early once a run has completed.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.config;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.elasticjob.ElasticJobPerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.rocketmq.RocketMQPerfTestUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class PerfTestConfigApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    private final static String PERFTEST_PROPERTY_SOURCE_NAME = "duibaPerfTestConfig";
    /**
     * Static, so it is shared by every instance; once it is set, any later context passed to
     * initialize gets no perf-test property source.
     */
    private static volatile boolean inited = false;

    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }

        if (inited) {
            return;
        }

        // 配置RocketMQ属性
        Map<String, Object> perftestPropertyMap = new HashMap<>();
        RocketMQPerfTestUtils.configProperties(configurableApplicationContext.getEnvironment(), perftestPropertyMap);

        // 配置ElasticJob属性
        ElasticJobPerfTestUtils.configProperties(configurableApplicationContext.getEnvironment(), perftestPropertyMap);

        // 注入配置到属性管理器中
        ConfigurableEnvironment configurableEnvironment = configurableApplicationContext.getEnvironment();
        // addFirst gives these values precedence over every property source already registered,
        // such as the application's own properties.
        configurableEnvironment.getPropertySources().addFirst(new MapPropertySource(PERFTEST_PROPERTY_SOURCE_NAME, perftestPropertyMap));

        inited = true;
    }


    @Override
    public int getOrder() {
        // Runs early among ordered initializers, 20 steps after the highest precedence.
        return Ordered.HIGHEST_PRECEDENCE + 20;
    }
}
