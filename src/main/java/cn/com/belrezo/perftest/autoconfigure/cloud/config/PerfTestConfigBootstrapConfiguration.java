/*
 * Registers the perf-test property initializer as a bean only when PerfTestEnvCondition matches,
 * so other environments never create it.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.config;

import cn.com.belrezo.perftest.autoconfigure.core.PerfTestEnvCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(PerfTestEnvCondition.class)
public class PerfTestConfigBootstrapConfiguration {

    @Bean
    public PerfTestConfigApplicationContextInitializer perfTestConfigApplicationContextInitializer () {
        return new PerfTestConfigApplicationContextInitializer();
    }
}
