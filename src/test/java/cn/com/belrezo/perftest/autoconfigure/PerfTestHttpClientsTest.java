/*
 * Starts a local HTTP server that records the scene-id header of every request it gets. It then
 * sends one request through the application's CloseableHttpClient bean and one through its
 * CloseableHttpAsyncClient bean, and checks that each request carried the current scene id. The
 * queue hands headers from the server's handler thread to the test thread, and each test takes the
 * one header its own request produced.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.httpclient.PerfTestHttpClientBeanPostProcessor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.assertEquals;

/**
 * A local server records the perf-test header of each request it gets.
 */
public class PerfTestHttpClientsTest {

    /**
     * Filled on the server's handler thread and drained by a timed poll in the tests; a blocking
     * queue makes that handoff between threads work.
     */
    private static final BlockingQueue<String> headers = new LinkedBlockingQueue<>();
    private static HttpServer server;
    private static String url;
    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port, read back when building url; backlog 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String header = exchange.getRequestHeaders().getFirst(PerfTestHttpClientBeanPostProcessor.PERF_TEST_SCENE_ID_HEADER);
            // String.valueOf turns a missing header into "null", because LinkedBlockingQueue
            // refuses null elements.
            headers.add(String.valueOf(header));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(HttpStatus.SC_OK, -1);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        context = TestApplication.run();
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.stop(0);
    }

    @Test
    public void httpClientBeanSendsSceneIdHeader() throws Exception {
        try (CloseableHttpResponse response = context.getBean(CloseableHttpClient.class).execute(new HttpGet(url))) {
            assertEquals(HttpStatus.SC_OK, response.getStatusLine().getStatusCode());
        }
        // If no header arrives within 10 seconds poll returns null, and the assertion fails
        // instead of blocking forever.
        assertEquals(PerfTestUtils.getSceneId(), headers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void httpAsyncClientBeanSendsSceneIdHeaderAndCallbackGetsResponse() throws Exception {
        CompletableFuture<HttpResponse> done = new CompletableFuture<>();
        context.getBean(CloseableHttpAsyncClient.class).execute(new HttpGet(url), new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                done.complete(response);
            }

            @Override
            public void failed(Exception ex) {
                done.completeExceptionally(ex);
            }

            @Override
            public void cancelled() {
                done.cancel(false);
            }
        });

        // The callback completes the future on the client's thread; waiting at most 10 seconds
        // also shows the callback received the response.
        assertEquals(HttpStatus.SC_OK, done.get(10, TimeUnit.SECONDS).getStatusLine().getStatusCode());
        assertEquals(PerfTestUtils.getSceneId(), headers.poll(10, TimeUnit.SECONDS));
    }
}
