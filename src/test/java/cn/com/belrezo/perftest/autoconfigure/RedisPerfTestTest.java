/*
 * On a perf-test machine, checks that three Redis paths configured for database 4 write to
 * database 5: a plain JedisPool, StringRedisTemplate and RedisClient. It also checks that the
 * plain pool marks its Redis address in etcd. Every value is read back from both databases over a
 * direct Jedis connection.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.duiba.wolf.redis.RedisClient;

import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The application is configured for Redis database 4; on a perf-test machine its values land in 5.
 * The context starts first, so the agent attaches before any Jedis pool class is loaded.
 */
public class RedisPerfTestTest {

    /**
     * A fresh random value for each run, so leftovers from earlier runs cannot make a read pass.
     */
    private static final String VALUE = UUID.randomUUID().toString();

    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() {
        // The scene's etcd marks are cleared before the context starts, so the mark check sees
        // only marks from this run.
        TestApplication.clearedEtcd(PerfTestUtils.getSceneId());
        context = TestApplication.run();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void plainJedisPoolWorksOnNextDatabaseAndMarksRedisFootprint() {
        TestApplication.plainPoolSet("perftest:plain", VALUE);

        assertEquals(VALUE, TestApplication.redisGet(5, "perftest:plain"));
        // Database 4 must not hold the key, so the write was moved to 5 rather than copied.
        assertNull(TestApplication.redisGet(4, "perftest:plain"));
        String sceneId = PerfTestUtils.getSceneId();
        // The mark key takes the form /perftest/<scene>/redisUrl/<host>:<port>.
        assertThat(context.getBean(NewPerfTestFootMarker.class).getMarks(sceneId))
                .containsKey("/perftest/" + sceneId + "/redisUrl/localhost:6379");
    }

    @Test
    public void stringRedisTemplateWritesToNextDatabase() {
        context.getBean(StringRedisTemplate.class).opsForValue().set("perftest:template", VALUE);

        assertEquals(VALUE, TestApplication.redisGet(5, "perftest:template"));
        assertNull(TestApplication.redisGet(4, "perftest:template"));
    }

    @Test
    public void redisClientWritesToNextDatabase() {
        context.getBean(RedisClient.class).set("perftest:client", VALUE);

        assertEquals(VALUE, TestApplication.redisGet(5, "perftest:client"));
        assertNull(TestApplication.redisGet(4, "perftest:client"));
    }
}
