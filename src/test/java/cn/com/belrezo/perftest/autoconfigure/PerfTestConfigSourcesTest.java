/*
 * Checks that the *Perf settings take the place of the RocketMQ and ElasticJob addresses on a
 * perf-test machine, along two routes. In the first the bootstrap context is off and the
 * application sets no address. In the second bootstrap is on and the application's own addresses
 * must be overridden. Both tests assert the same three resolved properties.
 */
package cn.com.belrezo.perftest.autoconfigure;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

import static org.junit.Assert.assertEquals;

/**
 * The perf values that take the place of the RocketMQ and ElasticJob addresses.
 */
public class PerfTestConfigSourcesTest {

    private static final String[] PERF_VALUES = {"--duiba.rocketmq.nameSrvAddrPerf=mq-perf:9876",
            "--rocketmq.name-server-perf=mq2-perf:9876", "--duiba.elasticjob.zookeeper.serverListsPerf=zk-perf:2181"};

    private static void assertPerfValues(Environment environment) {
        assertEquals("mq-perf:9876", environment.getProperty("duiba.rocketmq.nameSrvAddr"));
        assertEquals("mq2-perf:9876", environment.getProperty("rocketmq.name-server"));
        assertEquals("zk-perf:2181", environment.getProperty("duiba.elasticjob.zookeeper.serverLists"));
    }

    @Test
    public void environmentPostProcessorFillsPerfValuesWhereTheAppSetsNone() {
        // With the Spring Cloud bootstrap context disabled, the environment post-processor alone
        // has to supply the values.
        String[] args = concat(PERF_VALUES, "--spring.cloud.bootstrap.enabled=false");
        try (ConfigurableApplicationContext context = TestApplication.run(args)) {
            assertPerfValues(context.getEnvironment());
        }
    }

    @Test
    public void bootstrapInitializerPutsPerfValuesOverTheAppValues() {
        String[] args = concat(PERF_VALUES, "--duiba.rocketmq.nameSrvAddr=mq:9876", "--rocketmq.name-server=mq2:9876",
                "--duiba.elasticjob.zookeeper.serverLists=zk:2181");
        try (ConfigurableApplicationContext context = TestApplication.run(args)) {
            assertPerfValues(context.getEnvironment());
        }
    }

    /**
     * Appends more after first into a new array; three perf values plus one flag give four
     * arguments in that order.
     */
    private static String[] concat(String[] first, String... more) {
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
