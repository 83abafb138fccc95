/*
 * A Spring bean post-processor that works only in a perf-test environment. There it adds the
 * perf-test scene id to the hazelcast.version metadata of the Eureka instance config. Every other
 * bean, and every bean outside that environment, is returned unchanged.
 */
package cn.com.belrezo.perftest.autoconfigure.hazelcast;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import com.netflix.appinfo.EurekaInstanceConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class PerfTestHazelcastEurekaInstanceConfigBeanPostProcessor implements BeanPostProcessor {

    private final static String HAZELCAST_VERSION = "hazelcast.version";

    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * The tag is appended only when the entry exists and is not blank. Example: "3.12" in scene 7
     * becomes "3.12__perf__7". The change is made by put on the map that getMetadataMap returns,
     * and no new map is set.
     */
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!EurekaInstanceConfig.class.isAssignableFrom(bean.getClass())) {
            return bean;
        }
        if (!PerfTestUtils.isPerfTestEnv()) {
            return bean;
        }

        Map<String, String> appMetadata = ((EurekaInstanceConfig)bean).getMetadataMap();
        if (appMetadata != null) {
            String hazelcastVersion = appMetadata.get(HAZELCAST_VERSION);
            if (StringUtils.isNotBlank(hazelcastVersion)) {
                appMetadata.put(HAZELCAST_VERSION, hazelcastVersion + "__perf__" + PerfTestUtils.getSceneId());
            }
        }
        return bean;
    }

}
