/*
 * Wraps JedisConnectionFactory.getConnection so that on a perf-test machine every connection it
 * hands out works on the database one above the factory's configured one. Off the perf-test
 * environment the connection comes back untouched.
 */
package cn.com.belrezo.perftest.autoconfigure.redis.jedis;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

/**
 * 压测时JedisConnectionFactory的连接使用下一个database(配置的database + 1)。
 * 连接池取出的Jedis已由agent的JedisPoolInstrumentation切换并标记redis足迹，但JedisConnection在database大于0时
 * 又select回配置的database，所以这里在拿到连接后再切换一次。
 */
@Aspect
public class NewPerfTestSpringDataRedisPlugin {

    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection())")
    public Object aroundGetConnection(ProceedingJoinPoint joinPoint) throws Throwable {
        RedisConnection connection = (RedisConnection) joinPoint.proceed();
        if (PerfTestUtils.isPerfTestEnv()) {
            // The join point's target is the factory whose getConnection just ran, so
            // getDatabase() is its configured index; with database 4 the connection selects 5.
            connection.select(((JedisConnectionFactory) joinPoint.getTarget()).getDatabase() + 1);
        }
        return connection;
    }
}
