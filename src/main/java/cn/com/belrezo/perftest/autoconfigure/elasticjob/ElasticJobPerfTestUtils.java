/*
 * Adds a perf-test override for the elastic-job ZooKeeper server list into a property map the
 * caller supplies; the environment itself is not changed here.
 */
package cn.com.belrezo.perftest.autoconfigure.elasticjob;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.ConfigurableEnvironment;

public final class ElasticJobPerfTestUtils {

    private ElasticJobPerfTestUtils() {
    }

    /**
     * 压测时切换elasticjob zookeeper地址, 配置了对应的perf地址才切换
     */
    public static void configProperties(ConfigurableEnvironment environment, Map<String, Object> perftestPropertyMap) {
        String perfServerLists = environment.getProperty("duiba.elasticjob.zookeeper.serverListsPerf");
        // If the value is blank or unset, the map is left as it is.
        if (StringUtils.isNotBlank(perfServerLists)) {
            perftestPropertyMap.put("duiba.elasticjob.zookeeper.serverLists", perfServerLists);
        }
    }
}
