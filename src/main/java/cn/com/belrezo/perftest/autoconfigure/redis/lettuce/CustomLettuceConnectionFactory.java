/*
 * A plain LettuceConnectionFactory subclass that only forwards standalone and client configuration
 * to its parent; its distinct class keeps its instances out of exact-class checks on
 * LettuceConnectionFactory.
 */
package cn.com.belrezo.perftest.autoconfigure.redis.lettuce;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

public class CustomLettuceConnectionFactory extends LettuceConnectionFactory {

	public CustomLettuceConnectionFactory(RedisStandaloneConfiguration standaloneConfig,
			LettuceClientConfiguration clientConfig) {
		super(standaloneConfig, clientConfig);
	}

}
