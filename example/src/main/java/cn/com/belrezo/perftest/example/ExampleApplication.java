/*
 * Runs a small web service whose single endpoint writes one value through three clients: JDBC,
 * Spring Data Redis, and a RedisClient over its own JedisPool. It also declares a blocking and an
 * async Apache HTTP client as beans, so the perf-test bean post-processors have beans to wrap. One
 * call to /store/{value} drives every data path the starter reroutes.
 */
package cn.com.belrezo.perftest.example;

import cn.com.duiba.wolf.redis.RedisClient;

import javax.annotation.Resource;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

/**
 * A service that uses the starter: a data source, Redis through Spring Data Redis and RedisClient,
 * and the HTTP client beans a service declares.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private RedisClient redisClient;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public RedisClient redisClient(RedisProperties redisProperties) {
        // The pool is built by hand from the spring.redis settings (host, port, password,
        // database), with default pool settings and the Jedis default timeout, so it is a
        // JedisPool whose pool methods the Jedis plugin can intercept.
        return new RedisClient(new JedisPool(new GenericObjectPoolConfig(), redisProperties.getHost(),
                redisProperties.getPort(), Protocol.DEFAULT_TIMEOUT, redisProperties.getPassword(),
                redisProperties.getDatabase()));
    }

    @Bean
    public CloseableHttpClient httpClient() {
        return HttpClients.createDefault();
    }

    @Bean
    public CloseableHttpAsyncClient httpAsyncClient() {
        CloseableHttpAsyncClient httpAsyncClient = HttpAsyncClients.createDefault();
        // An async client rejects requests until it is started, so it is started here before
        // anyone can inject it.
        httpAsyncClient.start();
        return httpAsyncClient;
    }

    @GetMapping("/store/{value}")
    public String store(@PathVariable String value) {
        // For /store/abc, the row, the key example:template and the key example:client all receive
        // abc, and abc is returned.
        jdbcTemplate.update("insert into example_value(val) values (?)", value);
        stringRedisTemplate.opsForValue().set("example:template", value);
        redisClient.set("example:client", value);
        return value;
    }
}
