/*
 * Routes each connection request either to the configured dbcp2 pool or to a shadow pool it
 * builds, by asking PerfTestUtils.isPerfTestEnv() on every lookup. afterPropertiesSet builds the
 * shadow pool and registers both pools under fixed keys before the base class resolves them.
 * onEnvironmentChange repeats that when datasource settings change. Every connection handed out is
 * reported to NewPerfTestFootMarker.
 */
package cn.com.belrezo.perftest.autoconfigure.datasource;

import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.core.env.Environment;

/**
 * dbcp2的压测路由数据源：压测时每个连接都来自影子库连接池，影子库与原库在同一个服务器上，库名为原库名加PERF_TEST_DB_SUFFIX
 */
public class PerfTestRoutingDataSourceForDbcp2 extends PerfTestRoutingDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerfTestRoutingDataSourceForDbcp2.class);

    public static final String PERF_TEST_DB_SUFFIX = "_perftest";

    private static final String NORMAL_KEY = "normal";
    private static final String PERF_TEST_KEY = "perfTest";
    private static final String DATASOURCE_PROPERTY_PREFIX = "spring.datasource.";

    private final BasicDataSource originalDataSource;
    private final NewPerfTestFootMarker newPerfTestFootMarker;
    /**
     * It is volatile because onEnvironmentChange swaps it while other threads read its URL in
     * markDb.
     */
    private volatile BasicDataSource perfTestDataSource;

    public PerfTestRoutingDataSourceForDbcp2(BasicDataSource originalDataSource, Environment environment,
                                             NewPerfTestFootMarker newPerfTestFootMarker) {
        this.originalDataSource = originalDataSource;
        this.newPerfTestFootMarker = newPerfTestFootMarker;
    }

    @Override
    public void afterPropertiesSet() {
        // The shadow pool must exist and both targets must be set before super.afterPropertiesSet
        // resolves them; calling super first would fail for lack of targets.
        perfTestDataSource = createPerfTestDataSource();
        Map<Object, Object> targetDataSources = new HashMap<>();
        targetDataSources.put(NORMAL_KEY, originalDataSource);
        targetDataSources.put(PERF_TEST_KEY, perfTestDataSource);
        setTargetDataSources(targetDataSources);
        super.afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // This is evaluated on each getConnection, so the same bean serves both kinds of traffic.
        return PerfTestUtils.isPerfTestEnv() ? PERF_TEST_KEY : NORMAL_KEY;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return markDb(super.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return markDb(super.getConnection(username, password));
    }

    private Connection markDb(Connection connection) {
        // This runs for every connection, shadow or not, and always with the shadow pool's URL.
        newPerfTestFootMarker.markDb(perfTestDataSource.getUrl());
        return connection;
    }

    /**
     * 数据源配置变更时，按原连接池当前的配置重建影子库连接池
     */
    @Override
    public synchronized void onEnvironmentChange(EnvironmentChangeEvent event) {
        // Keys outside spring.datasource., such as a logging level, leave the pools untouched.
        if (event.getKeys().stream().noneMatch(key -> key.startsWith(DATASOURCE_PROPERTY_PREFIX))) {
            return;
        }
        BasicDataSource oldPerfTestDataSource = perfTestDataSource;
        // The replacement pool is built and registered before the old one is closed.
        afterPropertiesSet();
        try {
            oldPerfTestDataSource.close();
        } catch (SQLException e) {
            // A close failure is only logged; the new pool stays in use.
            LOGGER.error("关闭压测数据源异常，url={}", oldPerfTestDataSource.getUrl(), e);
        }
    }

    private BasicDataSource createPerfTestDataSource() {
        BasicDataSource ds = new BasicDataSource();
        // Copies connection and pool settings from the original pool as they are now; only the URL
        // differs.
        ds.setDriverClassName(originalDataSource.getDriverClassName());
        ds.setUrl(toPerfTestUrl(originalDataSource.getUrl()));
        ds.setUsername(originalDataSource.getUsername());
        ds.setPassword(originalDataSource.getPassword());
        ds.setInitialSize(originalDataSource.getInitialSize());
        ds.setMaxTotal(originalDataSource.getMaxTotal());
        ds.setMaxIdle(originalDataSource.getMaxIdle());
        ds.setMinIdle(originalDataSource.getMinIdle());
        ds.setMaxWaitMillis(originalDataSource.getMaxWaitMillis());
        ds.setValidationQuery(originalDataSource.getValidationQuery());
        ds.setTestOnBorrow(originalDataSource.getTestOnBorrow());
        ds.setTestOnReturn(originalDataSource.getTestOnReturn());
        ds.setTestWhileIdle(originalDataSource.getTestWhileIdle());
        ds.setTimeBetweenEvictionRunsMillis(originalDataSource.getTimeBetweenEvictionRunsMillis());
        ds.setMinEvictableIdleTimeMillis(originalDataSource.getMinEvictableIdleTimeMillis());
        return ds;
    }

    /**
     * The database name ends where the URL's parameters begin (at ? or ;). For example,
     * jdbc:mysql://host:3306/orders?useSSL=false becomes jdbc:mysql://host:3306/orders_perftest?useSSL=false.
     */
    private static String toPerfTestUrl(String url) {
        int end = StringUtils.indexOfAny(url, '?', ';');
        if (end < 0) {
            end = url.length();
        }
        return url.substring(0, end) + PERF_TEST_DB_SUFFIX + url.substring(end);
    }
}
