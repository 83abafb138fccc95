/*
 * Starts small applications with different data-source beans and checks how the starter treats
 * each. A dbcp2 BasicDataSource is routed to a shadow database whose name gets a "_perftest"
 * suffix and is marked in etcd. The shadow pool is rebuilt only when a datasource setting changes.
 * Other data-source kinds stop startup with a message. The static original keeps the application's
 * own pool, so tests can reach the real database past the routing.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.datasource.PerfTestRoutingDataSource;

import com.google.common.base.Throwables;

import io.shardingjdbc.core.api.MasterSlaveDataSourceFactory;
import io.shardingjdbc.core.api.config.MasterSlaveRuleConfiguration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class PerfTestDataSourceTest {

    /**
     * Reassigned each time a Dbcp2Application context builds its bean, so it holds the pool of the
     * most recently started context.
     */
    private static BasicDataSource original;

    @Configuration
    @EnableAutoConfiguration
    static class Dbcp2Application {
        @Bean
        public BasicDataSource dataSource() {
            original = new BasicDataSource();
            // DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection
            // closes, so it persists across the separate connections a test opens.
            original.setUrl("jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1");
            return original;
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class DriverManagerApplication {
        @Bean
        public DataSource dataSource() {
            // Not a BasicDataSource, which the starter rejects at startup.
            return new DriverManagerDataSource("jdbc:h2:mem:orders");
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class MasterSlaveApplication {
        @Bean
        public DataSource masterSlaveDataSource() throws SQLException {
            BasicDataSource master = new BasicDataSource();
            master.setUrl("jdbc:h2:mem:orders");
            MasterSlaveRuleConfiguration rule = new MasterSlaveRuleConfiguration();
            rule.setName("ms");
            rule.setMasterDataSourceName("master");
            // The master also serves as the only slave, a bare BasicDataSource handed straight to
            // sharding-jdbc, which the starter refuses at startup.
            rule.setSlaveDataSourceNames(Collections.singletonList("master"));
            return MasterSlaveDataSourceFactory.createDataSource(Collections.singletonMap("master", master), rule,
                    Collections.emptyMap());
        }
    }

    private static ConfigurableApplicationContext run(Class<?> application) {
        return new SpringApplicationBuilder(application).web(false).run();
    }

    /**
     * Returns the URL of the database the connection actually reached, which shows where routing
     * sent it.
     */
    private static String connectionUrl(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getURL();
        }
    }

    @Test
    public void dbcp2PoolIsRoutedToShadowDatabaseAndMarked() throws Exception {
        String sceneId = PerfTestUtils.getSceneId();
        // Clears the scene's etcd marks first so the mark check sees only this context's marks.
        TestApplication.clearedEtcd(sceneId);
        try (ConfigurableApplicationContext context = run(Dbcp2Application.class)) {
            DataSource dataSource = context.getBean(DataSource.class);
            try (Connection connection = dataSource.getConnection()) {
                connection.createStatement().execute("create table perf_order(id int)");
            }

            // jdbc:h2:mem:orders becomes jdbc:h2:mem:orders_perftest. The reported connection URL
            // lacks the ;DB_CLOSE_DELAY=-1 option, which the etcd mark key below still carries.
            assertEquals("jdbc:h2:mem:orders_perftest", connectionUrl(dataSource));
            try (Connection connection = original.getConnection()) {
                // The table created through the routed data source is absent from the original
                // database.
                assertFalse(connection.getMetaData().getTables(null, null, "PERF_ORDER", null).next());
            }
            assertThat(context.getBean(NewPerfTestFootMarker.class).getMarks(sceneId))
                    .containsKey("/perftest/" + sceneId + "/dbUrl/jdbc:h2:mem:orders_perftest;DB_CLOSE_DELAY=-1");
        }
    }

    @Test
    public void datasourceSettingChangeRebuildsShadowPoolFromOriginal() throws Exception {
        try (ConfigurableApplicationContext context = run(Dbcp2Application.class)) {
            PerfTestRoutingDataSource dataSource = context.getBean(PerfTestRoutingDataSource.class);
            // Only the original pool's URL changes here; the shadow pool takes it up only after a
            // datasource key changes.
            original.setUrl("jdbc:h2:mem:invoices");

            context.publishEvent(new EnvironmentChangeEvent(Collections.singleton("server.port")));
            // server.port is not a datasource setting, so the shadow pool keeps the old orders
            // URL.
            assertEquals("jdbc:h2:mem:orders_perftest", connectionUrl(dataSource));

            context.publishEvent(new EnvironmentChangeEvent(Collections.singleton("spring.datasource.url")));
            // After spring.datasource.url changes, the shadow pool is rebuilt from the original's
            // current URL, so invoices gets the same suffix.
            assertEquals("jdbc:h2:mem:invoices_perftest", connectionUrl(dataSource));
        }
    }

    @Test
    public void nonDbcp2DataSourceStopsStartup() {
        try {
            run(DriverManagerApplication.class).close();
            fail("startup should stop");
        } catch (Exception e) {
            // The root cause carries the starter's message for a data source that is not a
            // BasicDataSource.
            assertThat(Throwables.getRootCause(e).getMessage()).startsWith("数据源必须定义为BasicDataSource");
        }
    }

    @Test
    public void shardingMasterSlaveWithUnwrappedMasterStopsStartup() {
        try {
            run(MasterSlaveApplication.class).close();
            fail("startup should stop");
        } catch (Exception e) {
            // The message names the bean id, masterSlaveDataSource, of the sharding-jdbc data
            // source that was refused.
            assertThat(Throwables.getRootCause(e).getMessage()).startsWith("请把id为[masterSlaveDataSource]的sharding-jdbc数据源");
        }
    }
}
