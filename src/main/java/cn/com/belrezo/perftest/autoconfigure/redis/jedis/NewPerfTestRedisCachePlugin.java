package cn.com.belrezo.perftest.autoconfigure.redis.jedis;

import org.aspectj.lang.annotation.Aspect;

/**
 * RedisClient的压测插件。
 * RedisClient的每个调用都从它的JedisPool取连接，切换到下一个database(配置的database + 1)和标记redis足迹
 * 已由agent的JedisPoolInstrumentation完成，这里没有需要另外做的事。
 */
@Aspect
public class NewPerfTestRedisCachePlugin {
}
