/*
 * A Logback filter that denies every event while PerfTestUtils reports a perf-test environment.
 * Otherwise it returns NEUTRAL, which leaves the decision to later filters.
 */
package cn.com.belrezo.perftest.autoconfigure.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

/**
 * 压测环境下拒绝所有日志
 */
public class PerfTestLogDenyFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return FilterReply.NEUTRAL;
        }
        return FilterReply.DENY;
    }

}
