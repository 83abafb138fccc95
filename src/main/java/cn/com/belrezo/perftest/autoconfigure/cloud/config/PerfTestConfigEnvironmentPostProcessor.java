/*
 * When the app runs as a performance test, asks the RocketMQ and ElasticJob helpers to fill one
 * shared map with properties, then registers that map as a named property source. Outside a
 * performance test the environment is left untouched.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.config;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.elasticjob.ElasticJobPerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.rocketmq.RocketMQPerfTestUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class PerfTestConfigEnvironmentPostProcessor implements EnvironmentPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerfTestConfigEnvironmentPostProcessor.class);

    private static final String PERFTEST_PROPERTY_SOURCE_NAME = "duibaPerfTestConfig";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }
        // Both helpers write into this single map, and it is registered only after both have run.
        Map<String, Object> perftestPropertyMap = new HashMap<>();

        // rocketmq
        RocketMQPerfTestUtils.configProperties(environment,perftestPropertyMap);

        // elasticjob
        ElasticJobPerfTestUtils.configProperties(environment,perftestPropertyMap);

        // Adding last gives the lowest precedence, so any key already defined by an earlier source
        // overrides these values. The source is added even if the map stays empty.
        environment.getPropertySources().addLast(new MapPropertySource(PERFTEST_PROPERTY_SOURCE_NAME,perftestPropertyMap));
    }

}
