/*
 * Pairs two hooks on a Jedis pool. After getResource, a connection handed out in a perf-test
 * context is switched to the next database and its host and port are reported. Before a connection
 * is given back, it is switched back to the pool's own database. Both hooks read that database
 * from the pool's factory by reflection on every call.
 */
package cn.com.belrezo.perftest.autoconfigure.redis.jedis;

import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance.MethodInterceptResult;
import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.PerfTestFootMarkerHolder;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.util.ReflectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * 压测时从Jedis连接池取出的连接使用下一个database(配置的database + 1)，归还时切回配置的database
 */
public class JedisPoolMethodInterceptor implements InstanceMethodsAroundInterceptor {

    private static final String GET_RESOURCE = "getResource";

    @Override
    public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                             MethodInterceptResult result) {
        // returnResource / returnBrokenResource / returnResourceObject
        if (!PerfTestUtils.isPerfTestEnv() || GET_RESOURCE.equals(method.getName())) {
            return;
        }
        // Every intercepted method other than getResource must take at least one argument, since
        // the first one is read; non-Jedis arguments are ignored.
        if (allArguments[0] instanceof Jedis) {
            Jedis jedis = (Jedis) allArguments[0];
            int database = getDatabase((Pool<?>) objInst);
            // Selecting only on a mismatch saves a round trip; for a pool on database 0, a
            // borrowed connection on 1 is moved back to 0.
            if (jedis.getDB() != database) {
                jedis.select(database);
            }
        }
    }

    @Override
    public Object afterMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                              Object ret) {
        // If getResource threw, ret is null and passes through unchanged.
        if (!PerfTestUtils.isPerfTestEnv() || !GET_RESOURCE.equals(method.getName()) || !(ret instanceof Jedis)) {
            return ret;
        }
        Jedis jedis = (Jedis) ret;
        // For a pool configured with database 2, perf-test connections use database 3.
        jedis.select(getDatabase((Pool<?>) objInst) + 1);
        NewPerfTestFootMarker marker = PerfTestFootMarkerHolder.getNewPerfTestFootMarker();
        // If the holder has no marker, the connection is switched but not reported.
        if (marker != null) {
            marker.markRedis(jedis.getClient().getHost() + ":" + jedis.getClient().getPort());
        }
        return ret;
    }

    @Override
    public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                                      Throwable t) {
        //NOTHING TODO
    }

    /**
     * The database the pool is configured for, held by its JedisFactory. The Pool field is looked up
     * here and not in a static initializer: this class is loaded while Pool itself is being enhanced.
     */
    private static int getDatabase(Pool<?> pool) {
        Field internalPool = ReflectionUtils.findField(Pool.class, "internalPool");
        ReflectionUtils.makeAccessible(internalPool);
        Object factory = ((GenericObjectPool<?>) ReflectionUtils.getField(internalPool, pool)).getFactory();
        // findField also searches the factory's superclasses; the value is unboxed, so the field
        // must hold an Integer.
        Field database = ReflectionUtils.findField(factory.getClass(), "database");
        ReflectionUtils.makeAccessible(database);
        return (Integer) ReflectionUtils.getField(database, factory);
    }
}
