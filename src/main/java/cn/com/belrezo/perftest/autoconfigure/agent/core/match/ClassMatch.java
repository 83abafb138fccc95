package cn.com.belrezo.perftest.autoconfigure.agent.core.match;

/**
 * A interface, tells the manager, how to match the target classes.
 */
public interface ClassMatch {
}
