/*
 * When Ribbon's classes are present, registers the scene-aware server-list filter and the
 * post-processor that drops the older filter's bean definition.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.netflix.ribbon;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IPingStrategy;
import com.netflix.loadbalancer.IRule;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 给ribbon的load过程注入过滤器，使压测流量tag产生作用
 */
@Configuration
@ConditionalOnClass({IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class})
public class PerfTestRibbonCustomAutoConfiguration {

    @Bean
    public NewPerfTestRibbonServerListFilter newPerfTestRibbonServerListFilter(){
        return new NewPerfTestRibbonServerListFilter();
    }

    // Static because a registry post-processor must exist before ordinary bean definitions are
    // processed, and a static factory avoids creating this configuration instance first.
    @Bean
    public static OldPerfTestRibbonServerListBeanDefinitionRegistryPostProcessor oldPerfTestRibbonServerListBeanDefinitionRegistryPostProcessor() {
        return new OldPerfTestRibbonServerListBeanDefinitionRegistryPostProcessor();
    }
}
