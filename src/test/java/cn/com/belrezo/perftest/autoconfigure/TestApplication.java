package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.etcd.RestEtcdKVClientDelegate;
import cn.com.duiba.wolf.redis.RedisClient;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

/**
 * The service the tests start: the starter joined by auto-configuration, with the beans a service
 * declares itself. src/test/resources/application.properties holds its settings.
 */
@Configuration
@EnableAutoConfiguration
public class TestApplication {

    public static final String ETCD_URI = "http://localhost:2379";

    public static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(TestApplication.class).web(false).run(args);
    }

    /**
     * The etcd footprints of the test scene are removed before a context marks them again.
     */
    public static RestEtcdKVClientDelegate clearedEtcd(String sceneId) {
        RestEtcdKVClientDelegate etcd = new RestEtcdKVClientDelegate(ETCD_URI);
        etcd.deleteWithPrefix("/perftest/" + sceneId + "/");
        return etcd;
    }

    /**
     * Reads a key straight from one database, with no pool in between.
     */
    public static String redisGet(int database, String key) {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            jedis.select(database);
            return jedis.get(key);
        }
    }

    /**
     * Sets a key through a plain JedisPool configured for database 4, as spring.redis.database is.
     */
    public static void plainPoolSet(String key, String value) {
        try (JedisPool pool = new JedisPool(new GenericObjectPoolConfig(), "localhost", 6379, Protocol.DEFAULT_TIMEOUT, null, 4);
             Jedis jedis = pool.getResource()) {
            jedis.set(key, value);
        }
    }

    @Bean
    public RedisClient redisClient(RedisProperties redisProperties) {
        return new RedisClient(new JedisPool(new GenericObjectPoolConfig(), redisProperties.getHost(),
                redisProperties.getPort(), Protocol.DEFAULT_TIMEOUT, null, redisProperties.getDatabase()));
    }

    @Bean
    public CloseableHttpClient httpClient() {
        return HttpClients.createDefault();
    }

    @Bean
    public CloseableHttpAsyncClient httpAsyncClient() {
        CloseableHttpAsyncClient client = HttpAsyncClients.createDefault();
        client.start();
        return client;
    }
}
