/*
 * Starts the test service together with a bean named like the older ribbon filter and checks what
 * a service on a machine with a scene id gets. It covers the Eureka metadata keys, how the ribbon
 * filter picks servers by their scene-id metadata, the removal of the old bean definition and
 * which log lines reach the console. The server helper builds Eureka-discovered servers and is
 * shared with OffPerfTestEnvTest.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.cloud.netflix.ribbon.NewPerfTestRibbonServerListFilter;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Eureka metadata, ribbon routing and log filters of a service on a perf-test machine.
 */
public class PerfTestCloudTest {

    private static ConfigurableApplicationContext context;

    /**
     * Captures console output during each test so the log-filter test can read what was printed.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    /**
     * The bean an older version of the starter registered.
     */
    @Configuration
    static class OldPerfTestRibbonFilter {
        /**
         * Registers a bean under the name perfTestRibbonServerListFilter, which
         * oldRibbonFilterBeanDefinitionIsRemoved expects to be gone from the started context.
         */
        @Bean
        public Object perfTestRibbonServerListFilter() {
            return new Object();
        }
    }

    @BeforeClass
    public static void start() {
        // Both configuration classes are sources, so the old bean definition exists before the
        // starter deals with it; web(false) starts no embedded server.
        context = new SpringApplicationBuilder(TestApplication.class, OldPerfTestRibbonFilter.class).web(false).run();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * A null sceneId gives a server without scene-id metadata, which the filter treats as
     * production. The host name joins both parts, for example "order-service-null".
     */
    static Server server(String appName, String sceneId) {
        InstanceInfo.Builder builder = InstanceInfo.Builder.newBuilder().setAppName(appName).setHostName(appName + "-" + sceneId);
        if (sceneId != null) {
            builder.setMetadata(Collections.singletonMap("duiba.new.perf.scene.id", sceneId));
        }
        return new DiscoveryEnabledServer(builder.build(), false);
    }

    @Test
    public void eurekaMetadataCarriesPerfTestKeys() {
        String sceneId = PerfTestUtils.getSceneId();
        assertThat(context.getBean(EurekaInstanceConfig.class).getMetadataMap())
                .containsEntry("isPerfTestSupportted", "1")
                .containsKey("perf.test.pkg.version")
                .containsEntry("duiba.new.perf.scene.id", sceneId)
                .containsEntry("duiba.perf.scene.id", sceneId)
                .containsEntry("hazelcast.version", "3.8__perf__" + sceneId);
    }

    @Test
    public void ribbonFilterRoutesPerfTestCallerToItsScene() {
        NewPerfTestRibbonServerListFilter filter = context.getBean(NewPerfTestRibbonServerListFilter.class);
        String sceneId = PerfTestUtils.getSceneId();
        Server prod = server("order-service", null);
        Server scene = server("order-service", sceneId);
        Server otherScene = server("order-service", "other-scene");

        // Of the three order-service servers, only the one whose metadata matches the current
        // scene is kept.
        assertThat(filter.filter(Arrays.asList(prod, scene, otherScene), null)).containsExactly(scene);
        try {
            // With no server of the current scene for order-service, the filter throws an
            // IllegalStateException naming the app instead of falling back to production.
            filter.filter(Arrays.asList(prod, otherScene), null);
            fail("no server of the scene for a supported app");
        } catch (IllegalStateException e) {
            assertThat(e.getMessage()).contains("order-service");
        }
        Server unsupportedProd = server("unsupported-app", null);
        Server unsupportedOther = server("unsupported-app", "other-scene");
        // For unsupported-app the production server is kept and the other scene's server is
        // dropped.
        assertThat(filter.filter(Arrays.asList(unsupportedProd, unsupportedOther), null)).containsExactly(unsupportedProd);
        // When unsupported-app has only another scene's server, that server is returned rather
        // than an exception thrown.
        assertThat(filter.filter(Collections.singletonList(unsupportedOther), null)).containsExactly(unsupportedOther);
        List<Server> plain = Collections.singletonList(new Server("localhost", 8080));
        // A plain Server that is not Eureka-discovered leaves the filter returning the very same
        // list instance.
        assertThat(filter.filter(plain, null)).isSameAs(plain);
    }

    @Test
    public void oldRibbonFilterBeanDefinitionIsRemoved() {
        assertFalse(context.containsBeanDefinition("perfTestRibbonServerListFilter"));
    }

    @Test
    public void consoleShowsOnlyTheStarterLogLines() {
        LoggerFactory.getLogger("com.example.OrderService").info("application line");
        LoggerFactory.getLogger(NewPerfTestRibbonServerListFilter.class).info("starter line");

        // An application logger at info level is kept off the console, while the starter's own
        // logger still prints.
        assertThat(output.toString()).contains("starter line").doesNotContain("application line");
    }
}
