/*
 * Runs the test service with no scene id and checks that the perf-test features stay off. No
 * starter configuration bean is present, and the data source is the application's own
 * BasicDataSource. Eureka metadata carries no scene id, Redis writes stay in database 4, and the
 * ribbon filter keeps only production servers. One context serves every test and is closed after
 * them.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.cloud.netflix.ribbon.NewPerfTestRibbonServerListFilter;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.duiba.wolf.redis.RedisClient;

import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.loadbalancer.Server;

import java.util.Arrays;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * Run by the second surefire execution, without DUIBA_NEW_PERF_SCENE_ID.
 */
public class OffPerfTestEnvTest {

    /**
     * A fresh random value for each run, so a key left behind by an earlier run cannot make a read
     * pass.
     */
    private static final String VALUE = UUID.randomUUID().toString();

    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() {
        context = TestApplication.run();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void perfTestConfigurationStaysOff() {
        assertFalse(PerfTestUtils.isPerfTestEnv());
        assertThat(context.getBeansOfType(DuibaPerftestAutoConfiguration.class)).isEmpty();
        // Comparing the exact class shows no wrapper replaced the data source bean.
        assertSame(BasicDataSource.class, context.getBean(DataSource.class).getClass());
        // The support flag is present even off the perf-test environment, while hazelcast.version
        // keeps the plain "3.8" with no scene suffix.
        assertThat(context.getBean(EurekaInstanceConfig.class).getMetadataMap())
                .containsEntry("isPerfTestSupportted", "1")
                .doesNotContainKey("duiba.new.perf.scene.id")
                .containsEntry("hazelcast.version", "3.8");
    }

    @Test
    public void redisValuesStayOnTheConfiguredDatabase() {
        TestApplication.plainPoolSet("offperf:plain", VALUE);
        context.getBean(StringRedisTemplate.class).opsForValue().set("offperf:template", VALUE);
        context.getBean(RedisClient.class).set("offperf:client", VALUE);

        assertEquals(VALUE, TestApplication.redisGet(4, "offperf:plain"));
        assertEquals(VALUE, TestApplication.redisGet(4, "offperf:template"));
        assertEquals(VALUE, TestApplication.redisGet(4, "offperf:client"));
    }

    @Test
    public void ribbonFilterGivesProductionServersToCallerOffPerfTestMachine() {
        Server prod = PerfTestCloudTest.server("order-service", null);
        Server scene = PerfTestCloudTest.server("order-service", "test-scene");

        // prod has no scene-id metadata and scene carries "test-scene"; the filter drops scene
        // even though it comes first in the list.
        assertThat(context.getBean(NewPerfTestRibbonServerListFilter.class).filter(Arrays.asList(scene, prod), null))
                .containsExactly(prod);
    }
}
