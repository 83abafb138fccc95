/*
 * Fills a map of property overrides for performance-test runs by copying RocketMQ name server
 * addresses from perf-specific keys onto the regular keys. configProperties is the single public
 * entry point.
 */
package cn.com.belrezo.perftest.autoconfigure.rocketmq;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.ConfigurableEnvironment;

public final class RocketMQPerfTestUtils {

    private RocketMQPerfTestUtils() {
    }

    /**
     * The caller owns the map, and this code only writes to it: a value already under a target key
     * is overwritten.
     */
    public static void configProperties(ConfigurableEnvironment environment, Map<String, Object> perftestPropertyMap) {
        handleRocketMQNameSrvAddr(environment, perftestPropertyMap);
    }

    /**
     * 压测时切换rocketmq name server地址, 配置了对应的perf地址才切换
     */
    private static void handleRocketMQNameSrvAddr(ConfigurableEnvironment environment, Map<String, Object> perftestPropertyMap) {
        String perfNameSrv = environment.getProperty("duiba.rocketmq.nameSrvAddrPerf");
        // If the perf address is missing or blank, no override is added for that key.
        if (StringUtils.isNotBlank(perfNameSrv)) {
            perftestPropertyMap.put("duiba.rocketmq.nameSrvAddr", perfNameSrv);
        }

        // The two key pairs are checked independently, so both, one or neither override may be
        // set.
        String perfNameSrvNew = environment.getProperty("rocketmq.name-server-perf");
        if (StringUtils.isNotBlank(perfNameSrvNew)) {
            perftestPropertyMap.put("rocketmq.name-server", perfNameSrvNew);
        }
    }
}
