/*
 * Registered only when Logback is present and PerfTestEnvCondition matches. It creates two Logback
 * filters and a listener that attaches them after the first context refresh. The listener collects
 * every logger's appenders, including file appenders inside an AsyncAppender. It adds the name
 * filter to console appenders and to file appenders whose path contains "application", and the
 * deny filter to every other file appender. Each async appender gets a filter on itself, chosen by
 * looking at its file children.
 */
package cn.com.belrezo.perftest.autoconfigure.log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

import cn.com.belrezo.perftest.autoconfigure.core.PerfTestEnvCondition;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;

@Configuration
@ConditionalOnClass(LoggerContext.class)
@Conditional(PerfTestEnvCondition.class)
public class PerfTestLogAutoConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerfTestLogAutoConfiguration.class);

    @Bean
    public PerfTestLogNameFilter perfTestLogNameFilter() {
        return new PerfTestLogNameFilter();
    }

    @Bean
    public PerfTestLogDenyFilter perfTestLogDenyFilter() {
        return new PerfTestLogDenyFilter();
    }

    @Bean
    public LogApplicationListener logApplicationListener() {
        return new LogApplicationListener();
    }

    private static class LogApplicationListener implements ApplicationListener<ContextRefreshedEvent> {

        /**
         * This flag is static, so every listener instance in the JVM shares it. Once any context's
         * refresh has been handled, later refreshes do nothing, including those of child contexts.
         */
        private static volatile boolean firstRefresh = true;

        /**
         * These are sets, so an appender attached to several loggers is collected and filtered
         * only once in a pass.
         */
        private final Set<FileAppender> fileAppenders = Sets.newHashSet();

        private final Set<ConsoleAppender> consoleAppenders = Sets.newHashSet();

        private final Set<AsyncAppender> asyncAppenders = Sets.newHashSet();

        @Resource
        private PerfTestLogNameFilter perfTestLogNameFilter;

        @Resource
        private PerfTestLogDenyFilter perfTestLogDenyFilter;

        @Override
        public void onApplicationEvent(final ContextRefreshedEvent event) {

            if (!PerfTestUtils.isPerfTestEnv()) {
                return;
            }

            if (!firstRefresh) {
                return;
            }

            try {
                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
                
                // 收集appender
                for (ch.qos.logback.classic.Logger logger : loggers) {
                    collectAppenders(logger);
                }
                
                // 对日志文件进行拦截
                for (FileAppender fileAppender : fileAppenders) {
                    // This is a substring test: "logs/application-error.log" gets the name filter,
                    // while "logs/access.log" gets the deny filter.
                    if (fileAppender.getFile().contains("application")) {
                        fileAppender.addFilter(perfTestLogNameFilter);
                    } else {
                        fileAppender.addFilter(perfTestLogDenyFilter);
                    }
                }

                // 对stdout文件进行拦截
                for (ConsoleAppender consoleAppender : consoleAppenders) {
                    consoleAppender.addFilter(perfTestLogNameFilter);
                }

                // 对内部的appender进行拦截
                for (AsyncAppender asyncAppender : asyncAppenders) {
                    // An async appender with several file children gets one filter for each child.
                    // A file child has also already been given its own filter above, because
                    // collectAppenders put it in fileAppenders.
                    for (Iterator<Appender<ILoggingEvent>> iterator = asyncAppender.iteratorForAppenders(); iterator.hasNext(); ) {
                        Appender<ILoggingEvent> childAsyncAppender = iterator.next();
                        if (childAsyncAppender instanceof FileAppender) {
                            FileAppender fileAppender = (FileAppender) childAsyncAppender;
                            if (fileAppender.getFile().contains("application")) {
                                asyncAppender.addFilter(perfTestLogNameFilter);
                            } else {
                                asyncAppender.addFilter(perfTestLogDenyFilter);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure is only logged, and the flag below is still cleared. The attachment is
                // not retried on a later refresh, and appenders handled before the failure keep
                // their filters.
                LOGGER.error(e.getMessage(), e);
            }

            firstRefresh = false;
        }

        /**
         * Sorts the logger's direct appenders by type. It looks one level into an AsyncAppender
         * and keeps only its file children, so a console appender inside an async one is not
         * collected.
         */
        private void collectAppenders(ch.qos.logback.classic.Logger log) {
            for (Iterator<Appender<ILoggingEvent>> iter = log.iteratorForAppenders(); iter.hasNext(); ) {
                Appender<ILoggingEvent> appender = iter.next();
                if (appender instanceof FileAppender) {
                    fileAppenders.add((FileAppender) appender);
                }
                if (appender instanceof ConsoleAppender) {
                    consoleAppenders.add((ConsoleAppender) appender);
                }
                if (appender instanceof AsyncAppender) {
                    for (Iterator<Appender<ILoggingEvent>> iterator = ((AsyncAppender) appender).iteratorForAppenders(); iterator.hasNext(); ) {
                        Appender<ILoggingEvent> childAsyncAppender = iterator.next();
                        if (childAsyncAppender instanceof FileAppender) {
                            fileAppenders.add((FileAppender) childAsyncAppender);
                        }
                    }
                    asyncAppenders.add((AsyncAppender)appender);
                }
            }
        }
    }

}
