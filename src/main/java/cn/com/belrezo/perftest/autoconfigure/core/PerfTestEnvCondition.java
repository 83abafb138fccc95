/*
 * Spring Boot condition that matches only when PerfTestUtils reports a perf-test environment,
 * meaning the scene-id environment variable is set and non-blank; the no-match outcome carries an
 * empty message.
 */
package cn.com.belrezo.perftest.autoconfigure.core;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class PerfTestEnvCondition extends SpringBootCondition {

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return PerfTestUtils.isPerfTestEnv() ? ConditionOutcome.match("匹配到当前是压测环境") : ConditionOutcome.noMatch("");
    }

}
