/*
 * Pairs each bean whose class is exactly LettuceConnectionFactory with a second factory on the
 * same Redis host but the next database index, and gives the container a proxy in place of the
 * original. The proxy's interceptor picks, per call, which factory serves it, and initializes
 * both. The static map links each original to its pair so destroying the original also shuts down
 * and destroys the pair.
 */
package cn.com.belrezo.perftest.autoconfigure.redis.lettuce;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import io.lettuce.core.resource.DefaultClientResources;

import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;

/**
 * 压测redis数据源替换逻辑
 */
public class NewLettuceConnectionFactoryBeanPostProcessor implements DestructionAwareBeanPostProcessor {

	/**
	 * PS：LettuceConnectionFactory
	 * 压测在正常对象基础上修改一下配置即可，全部参数由自己引擎来造，连接的redis实例与正常的一致
	 * 非压测使用正常的对象
	 */
	private static final Map<LettuceConnectionFactory, LettuceConnectionFactory> LETTUCE_CONNECTION_FACTORY_BEAN_MAP =
			new HashMap<>();

	/**
	 * Only an exact LettuceConnectionFactory with a recorded pair causes any work; every other
	 * bean returns untouched.
	 */
	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
		// The container passes the exposed proxy; the map is keyed by the plain factory behind it.
		Object target = AopProxyUtils.getSingletonTarget(bean);
		if (target != null) {
			bean = target;
		}
		if (bean.getClass() == LettuceConnectionFactory.class) {
			LettuceConnectionFactory perfTestBean = LETTUCE_CONNECTION_FACTORY_BEAN_MAP.get(bean);
			if (perfTestBean == null) {
				return;
			}
			// The entry is removed before shutdown, so a failure below still leaves no stale pair
			// in the map.
			LETTUCE_CONNECTION_FACTORY_BEAN_MAP.remove(bean);
			try {
				// Blocks until the pair's own DefaultClientResources finish shutting down; a
				// failure is rethrown unchecked and the destroy call below is then skipped.
				perfTestBean.getClientResources().shutdown().get();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			perfTestBean.destroy();
		}
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// Exact class comparison lets subclasses, including CustomLettuceConnectionFactory, pass
		// unproxied, so a pair is never paired again.
		if (bean.getClass() == LettuceConnectionFactory.class) {
			LettuceConnectionFactory normalBean = (LettuceConnectionFactory) bean;
			LettuceConnectionFactory perfTestBean = getPerfTestBean(normalBean);
			// The copied config already holds the original's database, so the pair ends one above
			// it: database 0 for normal traffic gives database 1 for perf-test traffic.
			perfTestBean.setDatabase(normalBean.getDatabase() + 1);
			LETTUCE_CONNECTION_FACTORY_BEAN_MAP.put(normalBean, perfTestBean);
			ProxyFactory factory = new ProxyFactory();
			factory.setTarget(normalBean);
			factory.addAdvice(new LettuceConnectionFactoryMethodInterceptor(normalBean, perfTestBean));
			// The container keeps and initializes this proxy, which is how afterPropertiesSet
			// reaches the interceptor.
			return factory.getProxy();
		}
		return bean;
	}

	/**
	 * Copies host, port, password, database, timeouts and connection flags from the original, but
	 * gives the pair its own client resources and pool.
	 */
	private LettuceConnectionFactory getPerfTestBean(LettuceConnectionFactory normalBean) {
		RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
		config.setHostName(normalBean.getHostName());
		config.setPort(normalBean.getPort());
		config.setPassword(RedisPassword.of(normalBean.getPassword()));
		config.setDatabase(normalBean.getDatabase());

		DefaultClientResources clientResources = DefaultClientResources.create();

		GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
		// Pool: at most 8 connections, at least 1 idle, borrowers wait at most 100 ms, and idle
		// connections are tested on eviction runs every 1000*60*3 = 180000 ms.
		poolConfig.setMaxTotal(8);
		poolConfig.setMinIdle(1);
		poolConfig.setMaxIdle(8);
		poolConfig.setMaxWaitMillis(100);
		poolConfig.setTestWhileIdle(true);
		poolConfig.setTimeBetweenEvictionRunsMillis(1000 * 60 * 3);
		LettucePoolingClientConfiguration lettucePoolingClientConfiguration =
				LettucePoolingClientConfiguration.builder()
						.poolConfig(poolConfig)
						.clientResources(clientResources)
						.commandTimeout(normalBean.getClientConfiguration().getCommandTimeout())
						.shutdownTimeout(normalBean.getClientConfiguration().getShutdownTimeout())
						.build();
		CustomLettuceConnectionFactory perfTestBean =
				new CustomLettuceConnectionFactory(config, lettucePoolingClientConfiguration);
		perfTestBean.setConvertPipelineAndTxResults(normalBean.getConvertPipelineAndTxResults());
		perfTestBean.setShareNativeConnection(normalBean.getShareNativeConnection());
		perfTestBean.setValidateConnection(normalBean.getValidateConnection());
		return perfTestBean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	private static class LettuceConnectionFactoryMethodInterceptor implements MethodInterceptor {
		private final LettuceConnectionFactory normalBean;
		private final LettuceConnectionFactory perfTestBean;

		LettuceConnectionFactoryMethodInterceptor(LettuceConnectionFactory normalBean,
				LettuceConnectionFactory perfTestBean) {
			this.normalBean = normalBean;
			this.perfTestBean = perfTestBean;
		}

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			// The environment check runs on every call, so one proxy can switch factories call by
			// call; in perf-test mode the same method and arguments are invoked reflectively on
			// the pair alone.
			String methodName = invocation.getMethod().getName();
			// afterPropertiesSet 要保证正常和压测的对象都初始化完成
			if ("afterPropertiesSet".equals(methodName)) {
				// The pair is initialized first; if it throws, the original's afterPropertiesSet
				// never runs.
				perfTestBean.afterPropertiesSet();
				return invocation.proceed();
			}
			// 非压测使用正常的对象
			if (!PerfTestUtils.isPerfTestEnv()) {
				return invocation.proceed();
			}
			// 压测
			return AopUtils.invokeJoinpointUsingReflection(perfTestBean, invocation.getMethod(), invocation.getArguments());
		}
	}
}
