/*
 * Tags this application's Eureka instance metadata with perf-test information after the config
 * bean is initialized, so other services can read it from the registry. The tags are a support
 * flag, the framework version and, in a perf-test environment, the scene id.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.netflix.eureka;

import cn.com.belrezo.perftest.autoconfigure.core.PerfTestVersion;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import com.netflix.appinfo.EurekaInstanceConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class PerfTestEurekaInstanceConfigBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Every other bean passes through unchanged.
        if (!EurekaInstanceConfig.class.isAssignableFrom(bean.getClass())){
            return bean;
        }
        // 使用eurekaInstanceConfig的getMetadataMap，将压测属性放入到eureka的元数据中
        Map<String, String> appMetadata = ((EurekaInstanceConfig) bean).getMetadataMap();
        // Entries go straight into the map the config returns, so nothing is added when it is
        // null; a null version is written as an empty string.
        if (appMetadata != null) {
            // 标识压测框架支持
            appMetadata.put("isPerfTestSupportted", "1");
            // 压测框架版本
            appMetadata.put("perf.test.pkg.version", StringUtils.trimToEmpty(PerfTestVersion.getVersion()));
            // 是否为压测环境，场景Id
            if (PerfTestUtils.isPerfTestEnv()){
                // The same scene id is written under both the new key and the old key, so readers
                // of either key see it.
                String sceneId = PerfTestUtils.getSceneId();
                appMetadata.put("duiba.new.perf.scene.id", sceneId);
                // 同时写入原来的属性
                appMetadata.put("duiba.perf.scene.id", sceneId);
            }
        }
        return bean;
    }
}
