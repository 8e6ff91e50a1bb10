/*
 * Checks the PerformanceLogger aspect against a live context: how flowPercentage decides whether a
 * flow is sampled, how top-level and nested calls on a timed bean are counted in a flow, and that
 * settings changed in the environment take effect after a context refresh. Each test sets the flow
 * percentage itself first, because all tests share the one configuration bean in the context.
 */
package com.syratec.foundation.performancelogger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.foundation.SccAppContextUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

@SpringBootTest(classes = PerformanceLoggerTest.Host.class,
        properties = "logging.level.com.syratec.foundation.performancelogger=debug")
@ExtendWith(OutputCaptureExtension.class)
class PerformanceLoggerTest {

    /**
     * The scan registers SccAppContextUtil, which configuration() needs in order to find the
     * configuration bean from a static method.
     */
    @EnableAutoConfiguration
    @ComponentScan("com.syratec.foundation")
    static class Host {
        @Bean
        Timed timed() {
            return new Timed();
        }
    }

    @PerformanceLogger
    static class Timed {
        public void run(Runnable work) {
            work.run();
        }
    }

    @Autowired
    Timed timed;

    @Autowired
    ContextRefresher contextRefresher;

    @Autowired
    ConfigurableApplicationContext context;

    /**
     * Looked up in the context on every call instead of kept in a field, so the checks after a
     * refresh read whatever bean the context holds at that moment.
     */
    private static AopLoggerConfiguration configuration() {
        return SccAppContextUtil.getService(AopLoggerConfiguration.class);
    }

    @Test
    void samplesFlowsByFlowPercentage() {
        configuration().setFlowPercentage(0);
        StopWatchThreadLocal.startAndLog("unsampled");
        // At 0 percent startAndLog sets up no flow on this thread.
        assertNull(StopWatchThreadLocal.getTimedOperation());

        configuration().setFlowPercentage(100);
        StopWatchThreadLocal.startAndLog("sampled");
        assertNotNull(StopWatchThreadLocal.getTimedOperation());
        StopWatchThreadLocal.stopAndLog();
        // stopAndLog clears the thread's flow, which is why the next test keeps a reference to it
        // taken before stopping.
        assertNull(StopWatchThreadLocal.getTimedOperation());
    }

    @Test
    void timesCallsIntoTheFlowAndLeavesNestedCallsOutOfTheTotals(CapturedOutput output) {
        configuration().setFlowPercentage(100);
        StopWatchThreadLocal.startAndLog("flow");
        timed.run(() -> { });
        // The outer run counts toward the flow totals, while the inner run, nested in it, is
        // recorded as an execution but left out of the totals. Trace: one counted call per line
        // gives 2 in the totals, and all three calls share the one map entry, which gives 3
        // executions.
        timed.run(() -> timed.run(() -> { }));
        TimedOperation flow = StopWatchThreadLocal.getTimedOperation();
        StopWatchThreadLocal.stopAndLog();

        assertEquals(2, flow.getNumSubOperations());
        assertEquals(3, flow.getSubOperationMap().values().iterator().next().getNumExecutions());
        assertThat(output).contains("Nested db operation found", "Total DB operations:[2]",
                "Timing Exceptions found", "[3] executions");
    }

    @Test
    void readsChangedSettingsAfterRefresh(CapturedOutput output) {
        configuration().setFlowPercentage(0);
        TestPropertyValues.of("performancelogger.flowPercentage=100", "performancelogger.showNonFlow=true",
                "performancelogger.logSlowOperationThreshold=0").applyTo(context);
        // The refresh rebinds the settings from the environment, so the 0 set just above gives way
        // to 100, as the next assertion checks.
        contextRefresher.refresh();

        assertEquals(100, configuration().getFlowPercentage());
        // Outside a flow, a call is logged only once showNonFlow is on.
        timed.run(() -> { });
        assertThat(output).contains("for task");
        // Inside a flow after the refresh, the single top-level call makes a flow total of 1.
        StopWatchThreadLocal.startAndLog("after refresh");
        timed.run(() -> { });
        StopWatchThreadLocal.stopAndLog();
        assertThat(output).contains("Total DB operations:[1]");
    }
}
