/*
 * When the Eureka client classes are on the classpath, registers two bean post-processors that
 * edit Eureka instance config beans.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.netflix.eureka;

import cn.com.belrezo.perftest.autoconfigure.hazelcast.PerfTestHazelcastEurekaInstanceConfigBeanPostProcessor;

import com.netflix.appinfo.EurekaInstanceConfig;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(EurekaInstanceConfig.class)
public class PerfTestEurekaInstanceConfigAutoConfiguration {

    /**
     * Declared static so Spring can create the post-processor without first instantiating this
     * configuration class, which lets it process beans created early.
     */
    @Bean
    public static BeanPostProcessor perfTestEurekaInstanceConfigBeanPostProcessor(){
        return new PerfTestEurekaInstanceConfigBeanPostProcessor();
    }

    @Bean
    public static BeanPostProcessor perfTestHazelcastEurekaInstanceConfigBeanPostProcessor(){
        return new PerfTestHazelcastEurekaInstanceConfigBeanPostProcessor();
    }
}
