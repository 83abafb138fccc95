/*
 * Removes any bean definition named perfTestRibbonServerListFilter from the registry before beans
 * are instantiated, so that filter is not created alongside the new one.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.netflix.ribbon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

public class OldPerfTestRibbonServerListBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(OldPerfTestRibbonServerListBeanDefinitionRegistryPostProcessor.class.getName());


    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        try {
            // Spring throws when no definition has this name; that case, like any other failure,
            // is only logged at info level, and startup continues.
            registry.removeBeanDefinition("perfTestRibbonServerListFilter");
        } catch (Exception e) {
            logger.info("未正常清除老压测的perfTestRibbonServerListFilter, 原因: {}", e.getMessage());
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }
}
