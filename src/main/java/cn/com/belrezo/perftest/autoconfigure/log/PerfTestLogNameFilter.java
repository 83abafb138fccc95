/*
 * Logback filter that, while a perf-test context is active, drops events from loggers outside the
 * perf-test package. Its NEUTRAL reply leaves the decision to later filters and the appender.
 */
package cn.com.belrezo.perftest.autoconfigure.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

/**
 * 压测环境下只保留压测框架自身的日志
 */
public class PerfTestLogNameFilter extends Filter<ILoggingEvent> {

    private static final String PERF_TEST_LOGGER_PREFIX = "cn.com.belrezo.perftest.autoconfigure.";

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return FilterReply.NEUTRAL;
        }
        // For example, org.springframework.web is denied, while any logger under the prefix
        // passes.
        return event.getLoggerName().startsWith(PERF_TEST_LOGGER_PREFIX) ? FilterReply.NEUTRAL : FilterReply.DENY;
    }

}
