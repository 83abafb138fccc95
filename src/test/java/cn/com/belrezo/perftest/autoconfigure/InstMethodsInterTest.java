/*
 * Checks the ordering and failure rules of InstMethodsInter when two interceptors, First then
 * Second, wrap one call. Both interceptors and the method bodies append to one shared static list.
 * Two static flags switch Second's before hook, and reset() restores them before every test so
 * each test sees only its own calls. The intercept helper builds the chain from a comma-separated
 * list of class names and runs a supplied Callable as the method body.
 */
package cn.com.belrezo.perftest.autoconfigure;

import cn.com.belrezo.perftest.autoconfigure.agent.core.PluginException;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance.InstMethodsInter;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance.MethodInterceptResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * The interceptor chain the agent puts around an enhanced method: First runs before Second.
 */
public class InstMethodsInterTest {

    /**
     * Each test asserts the exact order of these entries.
     */
    private static final List<String> calls = new ArrayList<>();
    /**
     * When non-null, Second's before hook throws this after recording its call.
     */
    private static Throwable secondBeforeThrows;
    /**
     * When true, Second's before hook stores "stored" as the return value, which the first test
     * expects to make the chain skip the method body.
     */
    private static boolean secondSkips;

    public static class First implements InstanceMethodsAroundInterceptor {
        @Override
        public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, MethodInterceptResult result) {
            calls.add("first.before");
        }

        @Override
        public Object afterMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Object ret) {
            calls.add("first.after");
            return ret;
        }

        @Override
        public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Throwable t) {
            calls.add("first.exception");
        }
    }

    public static class Second implements InstanceMethodsAroundInterceptor {
        @Override
        public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, MethodInterceptResult result) throws Throwable {
            calls.add("second.before");
            if (secondSkips) {
                result.defineReturnValue("stored");
            }
            if (secondBeforeThrows != null) {
                throw secondBeforeThrows;
            }
        }

        @Override
        public Object afterMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Object ret) {
            calls.add("second.after");
            return ret;
        }

        @Override
        public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Throwable t) {
            calls.add("second.exception");
        }
    }

    @Before
    public void reset() {
        calls.clear();
        secondBeforeThrows = null;
        secondSkips = false;
    }

    /**
     * Builds a fresh InstMethodsInter for every call from the names of First and Second in that
     * order, loaded through the test's class loader. The arguments are empty and the method handed
     * over is Object.toString, since only the order of hooks is checked.
     */
    private Object intercept(Callable<?> method) throws Throwable {
        return new InstMethodsInter(First.class.getName() + "," + Second.class.getName(), getClass().getClassLoader())
                .intercept(this, new Object[0], method, Object.class.getMethod("toString"));
    }

    @Test
    public void clearedContinueFlagSkipsTheMethodAndReturnsTheStoredResult() throws Throwable {
        secondSkips = true;

        assertEquals("stored", intercept(() -> {
            calls.add("method");
            return "called";
        }));
        // The method body never runs ("method" is never recorded), yet both after hooks still run,
        // Second before First.
        assertThat(calls).containsExactly("first.before", "second.before", "second.after", "first.after");
    }

    @Test
    public void exceptionHooksRunInReverseOrderAndTheExceptionIsRethrown() throws Throwable {
        IOException boom = new IOException("boom");
        try {
            intercept(() -> {
                throw boom;
            });
            fail("the method's exception should be rethrown");
        } catch (IOException e) {
            assertSame(boom, e);
        }
        // The exception hooks run Second then First, the after hooks follow in the same reverse
        // order, and then the body's own exception is rethrown as the same instance.
        assertThat(calls).containsExactly("first.before", "second.before", "second.exception", "first.exception",
                "second.after", "first.after");
    }

    @Test
    public void failingBeforeHookIsLoggedButPluginExceptionStopsTheCall() throws Throwable {
        secondBeforeThrows = new IllegalStateException("hook failure");
        // An IllegalStateException from a before hook does not stop the call: the body still runs
        // and its value comes back.
        assertEquals("called", intercept(() -> "called"));

        calls.clear();
        secondBeforeThrows = new PluginException("refused");
        try {
            intercept(() -> {
                calls.add("method");
                return "called";
            });
            fail("a PluginException should be rethrown");
        } catch (PluginException e) {
            // With PluginException neither the body nor any after or exception hook runs.
            assertThat(calls).containsExactly("first.before", "second.before");
        }
    }
}
