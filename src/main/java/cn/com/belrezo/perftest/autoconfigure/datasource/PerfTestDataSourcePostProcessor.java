/*
 * Replaces DataSource beans with a PerfTestRoutingDataSource in a perf-test environment and stops
 * startup when a data source cannot be handled. postProcessAfterInitialization skips
 * non-DataSource beans and other environments. It keeps sharding-jdbc 2 and ShardingSphere 4
 * wrapper data sources as they are once their inner data sources prove to be wrapped already. It
 * wraps a dbcp2 BasicDataSource with the Spring Environment and the foot marker. Optional
 * libraries are probed with Class.forName before any instanceof, so the checks still work when
 * those libraries are absent.
 */
package cn.com.belrezo.perftest.autoconfigure.datasource;

import cn.com.duiba.boot.utils.AopTargetUtils;
import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import com.google.common.base.Throwables;

import io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter;
import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.MasterSlaveDataSource;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;
import io.shardingjdbc.core.rule.MasterSlaveRule;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.EncryptDataSource;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;

/**
 * 数据源后置处理，把数据源包装为压测专用数据源
 */
public class PerfTestDataSourcePostProcessor implements BeanPostProcessor {

    @Resource
    private Environment environment;

    @Resource
    private ApplicationContext applicationContext;

    /**
     * Fetched from the context on the first wrap and reused afterwards.
     */
    private NewPerfTestFootMarker newPerfTestFootMarker;

    /**
     * Nothing happens before initialization; all wrapping is done after the bean is initialized.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!DataSource.class.isAssignableFrom(bean.getClass())) {
            return bean;
        }

        if (!PerfTestUtils.isPerfTestEnv()) {
            return bean;
        }

        // Sharding wrappers stay unwrapped: their inner data sources must already be routing data
        // sources, and the helpers throw when they are not.
        if (isBeanInstanceOfShardingJdbc2DataSource((DataSource) bean, beanName)) {
            return bean;
        }

        if (isBeanInstanceOfShardingSphere4DataSource((DataSource) bean, beanName)) {
            return bean;
        }

        // A bean that is already a routing data source passes through unchanged.
        if (!(bean instanceof PerfTestRoutingDataSource)) {
            try {
                // Probing by name first makes a missing dbcp2 end in the caught exception and the
                // error below, not in a class-loading failure at the instanceof.
                Class.forName("org.apache.commons.dbcp2.BasicDataSource");
                if (bean instanceof BasicDataSource) {
                    PerfTestRoutingDataSource routingDataSource = new PerfTestRoutingDataSourceForDbcp2((BasicDataSource) bean, environment, getPerfTestFootMarker());
                    // Called by hand because an object returned from this method gets no further
                    // initialization callbacks from the container.
                    routingDataSource.afterPropertiesSet();
                    return routingDataSource;
                }
            } catch (ClassNotFoundException e) {
                //ignore
            }

            // Any other DataSource type stops startup.
            throw new IllegalStateException("数据源必须定义为BasicDataSource，否则无法支持压测，如果你需要临时迁移数据库，请暂时把perftest-spring-boot-starter包去掉，并在迁移完成后加回来");
        }

        return bean;
    }

    private NewPerfTestFootMarker getPerfTestFootMarker() {
        if (newPerfTestFootMarker == null) {
            newPerfTestFootMarker = applicationContext.getBean(NewPerfTestFootMarker.class);
        }
        return newPerfTestFootMarker;
    }

    /**
     * Returns false when ShardingSphere 4 is absent or the bean is not an EncryptDataSource.
     * Otherwise it unwraps any AOP proxy, reads the private dataSourceMap field by reflection and
     * throws unless every inner data source is a PerfTestRoutingDataSource; an empty map passes.
     */
    private static boolean isBeanInstanceOfShardingSphere4DataSource(DataSource bean, String beanName) {
        try {
            Class.forName("org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.EncryptDataSource");
        } catch (ClassNotFoundException e) {
            return false;
        }

        if (bean instanceof EncryptDataSource) {
            EncryptDataSource ds = (EncryptDataSource) bean;
            try {
                ds = (EncryptDataSource) AopTargetUtils.getTarget(ds);
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }

            Field field = ReflectionUtils.findField(EncryptDataSource.class, "dataSourceMap");
            field.setAccessible(true);
            Map<String, DataSource> dataSourceMap = (Map<String, DataSource>) ReflectionUtils.getField(field, ds);

            for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
                DataSource innerDs = entry.getValue();
                if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                    throw new IllegalStateException("请把的EncryptDataSource数据源内部使用的数据源注册为spring的bean，以让线上压测框架有机会处理内部的数据源（内部数据源必须为dbcp2/Hikari）");
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Sharding-jdbc 2 counterpart. A ShardingDataSource has its private shardingContext read after
     * AOP unwrapping, and each inner entry must be a routing data source or a master-slave source
     * whose members all are. A bare MasterSlaveDataSource is checked directly and any other
     * adapter subtype throws. Returns true whenever the bean is an adapter and no check threw.
     */
    private static boolean isBeanInstanceOfShardingJdbc2DataSource(DataSource bean, String beanName) {
        try {
            Class.forName("io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter");
        } catch (ClassNotFoundException e) {
            return false;
        }

        if (bean instanceof AbstractDataSourceAdapter) {
            if (bean instanceof ShardingDataSource) {
                ShardingDataSource ds = (ShardingDataSource) bean;
                try {
                    ds = (ShardingDataSource) AopTargetUtils.getTarget(ds);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }

                Field field = ReflectionUtils.findField(ShardingDataSource.class, "shardingContext");
                field.setAccessible(true);
                ShardingContext shardingContext = (ShardingContext) ReflectionUtils.getField(field, ds);
                Map<String, DataSource> dataSourceMap = shardingContext.getShardingRule().getDataSourceMap();

                for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
                    DataSource innerDs = entry.getValue();

                    if (innerDs instanceof MasterSlaveDataSource) {
                        processMasterSlaveDataSource((MasterSlaveDataSource) innerDs, beanName);
                        continue;
                    }

                    if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                        onShardingJdbcError(beanName);
                    }
                }
            } else if (bean instanceof MasterSlaveDataSource) {
                processMasterSlaveDataSource((MasterSlaveDataSource) bean, beanName);
            } else {
                throw new IllegalStateException("[NOTIFYME]sharding jdbc新增的数据源暂时不支持，如遇到此问题，请联系架构组添加支持");
            }

            return true;
        }

        return false;
    }

    private static void processMasterSlaveDataSource(DataSource ds, String beanName) {
        // The parameter stays a DataSource: a signature naming the sharding-jdbc type would fail
        // Spring's method scan of this post-processor wherever sharding-jdbc is absent.
        MasterSlaveRule masterSlaveRule = ((MasterSlaveDataSource) ds).getMasterSlaveRule();

        // The master is checked first, and slaves are scanned only when it passes, stopping at the
        // first unwrapped one. Example: a wrapped master with slaves [wrapped, plain dbcp2] fails
        // at the second slave.
        boolean throwException = false;
        DataSource masterDataSource = masterSlaveRule.getMasterDataSource();
        if (!(masterDataSource instanceof PerfTestRoutingDataSource)) {
            throwException = true;
        }

        if (!throwException) {
            Map<String, DataSource> slaveDataSourceMap = masterSlaveRule.getSlaveDataSourceMap();
            for (Map.Entry<String, DataSource> entry : slaveDataSourceMap.entrySet()) {
                DataSource innerDs = entry.getValue();

                if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                    throwException = true;
                    break;
                }
            }
        }

        if (throwException) {
            onShardingJdbcError(beanName);
        }
    }

    /**
     * Always throws, naming the bean whose inner data sources need to be registered.
     */
    private static void onShardingJdbcError(String beanName) {
        throw new IllegalStateException("请把id为[" + beanName + "]的sharding-jdbc数据源内部使用的数据源注册为spring的bean，以让线上压测框架有机会处理内部的数据源（内部数据源必须为dbcp2）");
    }

}
