/*
 * With duiba.noagent set, startup of the test service must fail with the starter's message.
 * Afterwards a plain JedisPool still writes to database 4, so nothing moved its writes to 5.
 */
package cn.com.belrezo.perftest.autoconfigure;

import com.google.common.base.Throwables;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class NoAgentTest {

    @Test
    public void noagentOnPerfTestMachineAttachesNothingAndStopsStartup() {
        System.setProperty("duiba.noagent", "true");
        try {
            TestApplication.run().close();
            fail("startup should stop");
        } catch (Exception e) {
            assertThat(Throwables.getRootCause(e).getMessage()).startsWith("当关闭javaagent时禁止引入perftest-spring-boot-starter包");
        } finally {
            // Cleared in finally so the property cannot leak into later tests in the same JVM.
            System.clearProperty("duiba.noagent");
        }

        String value = String.valueOf(System.nanoTime());
        TestApplication.plainPoolSet("perftest:noagent", value);
        assertEquals(value, TestApplication.redisGet(4, "perftest:noagent"));
    }
}
