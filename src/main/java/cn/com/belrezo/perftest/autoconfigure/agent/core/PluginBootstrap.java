/*
 * Supplies the plugins the agent enhances with: an immutable list holding only a
 * JedisPoolInstrumentation.
 */
package cn.com.belrezo.perftest.autoconfigure.agent.core;

import cn.com.belrezo.perftest.autoconfigure.redis.jedis.JedisPoolInstrumentation;

import java.util.Collections;
import java.util.List;

/**
 * 加载所有压测插件
 */
public class PluginBootstrap {

    public List<AbstractClassEnhancePluginDefine> loadPlugins() {
        return Collections.<AbstractClassEnhancePluginDefine>singletonList(new JedisPoolInstrumentation());
    }
}
