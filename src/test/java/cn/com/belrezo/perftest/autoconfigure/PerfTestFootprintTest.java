/*
 * Checks the etcd footprints the starter records. A web request marks the application under its
 * scene, getMarks lists those marks and removeMark clears them. It also checks that the REST etcd
 * delegate handles single keys and prefix ranges, and that an empty etcd URI list stops startup.
 * All tests use the local etcd at TestApplication.ETCD_URI.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.core.NewPerfTestFootMarker;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.etcd.RestEtcdKVClientDelegate;

import com.google.common.base.Throwables;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class PerfTestFootprintTest {

    @Test
    public void requestMarksAppFootprintThatGetMarksListsAndRemoveMarkClears() throws Exception {
        String sceneId = PerfTestUtils.getSceneId();
        TestApplication.clearedEtcd(sceneId);
        // Port 0 lets the embedded container choose a free port, which is read back on the next
        // line.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TestApplication.class).web(true).run("--server.port=0")) {
            int port = ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer().getPort();
            ((HttpURLConnection) new URL("http://localhost:" + port + "/any").openConnection()).getResponseCode();

            NewPerfTestFootMarker marker = context.getBean(NewPerfTestFootMarker.class);
            // The request path does not matter; any request leads to the key
            // /perftest/<scene>/apps/perftest-test.
            assertThat(marker.getMarks(sceneId)).containsKey("/perftest/" + sceneId + "/apps/perftest-test");
            // Removing the scene's marks leaves getMarks empty.
            marker.removeMark(sceneId);
            assertThat(marker.getMarks(sceneId)).isEmpty();
        }
    }

    @Test
    public void etcdDelegatePutsGetsListsAndDeletesByPrefix() {
        RestEtcdKVClientDelegate etcd = new RestEtcdKVClientDelegate(TestApplication.ETCD_URI);
        // Deleted first so keys left by an earlier failed run cannot show up in the prefix
        // listing.
        etcd.deleteWithPrefix("/delegate-test/");
        etcd.put("/delegate-test/a", "1");
        etcd.put("/delegate-test/b", "2");
        // the exclusive end of the prefix range, so it is not under the prefix
        etcd.put("/delegate-test0", "3");

        assertEquals("1", etcd.get("/delegate-test/a"));
        // A missing key gives null rather than an exception.
        assertNull(etcd.get("/delegate-test/none"));
        assertThat(etcd.getWithPrefix("/delegate-test/")).containsOnly(entry("/delegate-test/a", "1"), entry("/delegate-test/b", "2"));

        etcd.delete("/delegate-test/a");
        assertNull(etcd.get("/delegate-test/a"));
        etcd.deleteWithPrefix("/delegate-test/");
        assertThat(etcd.getWithPrefix("/delegate-test/")).isEmpty();
        // The prefix delete left /delegate-test0 in place, so it is removed by its exact key next.
        assertEquals("3", etcd.get("/delegate-test0"));
        etcd.delete("/delegate-test0");
    }

    @Test
    public void emptyEtcdUrisStopStartup() {
        // An empty string rather than an absent property; the root cause message is compared
        // exactly, and finally clears the property for other tests.
        System.setProperty("duiba.cloud.etcd.uris", "");
        try {
            TestApplication.run().close();
            fail("startup should stop");
        } catch (Exception e) {
            assertEquals("etcdUris must not be empty", Throwables.getRootCause(e).getMessage());
        } finally {
            System.clearProperty("duiba.cloud.etcd.uris");
        }
    }
}
