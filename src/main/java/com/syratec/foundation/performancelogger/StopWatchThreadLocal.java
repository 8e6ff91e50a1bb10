package com.syratec.foundation.performancelogger;

import com.syratec.foundation.SccAppContextUtil;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * <p>
 * Wraps standard thread local storage for the purpose of storing timing under a ThreadLocal.
 * Associated helper methods provide simple management of the timed operation when starting
 * and stopping the StopWatch.
 * </p>
 */
public class StopWatchThreadLocal {

    /**
     * Holds only static state and is never instantiated.
     */
    private StopWatchThreadLocal() {
    }

    private static final ThreadLocal<TimedOperation> timedOperationThreadLocal = new ThreadLocal<>();

    /**
     * Logs under AopLoggerConfiguration's logger name, so this output follows the same log-level
     * setting.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AopLoggerConfiguration.class);

    /**
     * Returns the thread local data to access it in another class (such as the AopLoggerConfiguration).
     *
     * @return the thread local context.
     */
    public static TimedOperation getTimedOperation() {
        return timedOperationThreadLocal.get();
    }

    public static void setTimedOperation(TimedOperation timedOperation) {
        timedOperationThreadLocal.set(timedOperation);
    }

    /**
     * Stop and log the timing data in the stopwatch, then remove the thread local data.
     */
    public static void stopAndLog() {
        TimedOperation timedOperation = timedOperationThreadLocal.get();

        // If the timedOperation was never established, ignore the  call to stop and log.
        if (timedOperation == null) {
            // Unsampled threads call this too, and for them it does nothing.
            return;
        }

        StopWatch stopWatch = timedOperation.getStopWatch();

        // a timed operation without a stopwatch is reported as an error instead of being logged
        if (stopWatch != null ) {
            stopWatch.stop();

            StringBuilder sb = new StringBuilder();
            // The DB totals reported here include only sub-operations with addToAggregateTime
            // true.
            LOGGER.info("ET: {}  Capture complete: Total DB operations:[{}] Total DB ET [{}]",
                    stopWatch.getTotalTimeMillis(),
                    timedOperation.getNumSubOperations(),
                    timedOperation.getSubOperationTime());

            for (Map.Entry<String, Operation> entry : timedOperation.getSubOperationMap().entrySet()) {
                Operation operation = entry.getValue();
                // An operation is reported only when it ran at least the duplicate threshold times
                // or took more than the slow threshold in total; with the defaults 2 and 1000, one
                // run of 1000 ms is skipped and one run of 1001 ms is listed.
                if (operation.getNumExecutions() < SccAppContextUtil.getService(AopLoggerConfiguration.class).getReportDuplicateOperationThreshold() &&
                        operation.getAggregateTime() <= SccAppContextUtil.getService(AopLoggerConfiguration.class).getReportSlowOperationThreshold()) {
                    continue;
                }

                sb.append("   [").append(operation.getNumExecutions()).append("] executions (").
                        append(operation.getAggregateTime()).append("ms) of ").append(operation.getOperationName())
                        .append("\n");
            }

            // if the exceptional output has been created, print it to the log
            if (sb.length() > 0) {
                LOGGER.debug("Timing Exceptions found: operations that execute at least {} times or exceed {}ms:\n{}",
                        SccAppContextUtil.getService(AopLoggerConfiguration.class).getReportDuplicateOperationThreshold(),
                        SccAppContextUtil.getService(AopLoggerConfiguration.class).getReportSlowOperationThreshold(), sb.toString());
            }

        } else {
            LOGGER.error("Null stopwatch found");
        }

        // Cleared on both branches so a pooled thread does not carry a finished flow into its next
        // task.
        timedOperationThreadLocal.remove();
    }

    /**
     * Starts a timed operation for this thread with a probability given by the configured flow percentage.
     *
     * @param msg     string message to display with timing output
     */
    public static void startAndLog(String msg) {
        // The integer percentage is divided by the double 100.D so that 5 becomes 0.05 rather than
        // 0 from integer division.
        double share = SccAppContextUtil.getService(AopLoggerConfiguration.class).getFlowPercentage()/100.D;
        double rando = ThreadLocalRandom.current().nextDouble();

        // nextDouble is in [0,1), so 0 never samples and 100 always does.
        if (rando < share) {
            StopWatch stopWatch = new StopWatch(msg);
            stopWatch.start(msg);

            TimedOperation timedOperation = new TimedOperation(msg);
            timedOperation.setStopWatch(stopWatch);
            // Replaces any TimedOperation already bound to this thread without stopping or logging
            // it.
            timedOperationThreadLocal.set(timedOperation);

            LOGGER.info("Capture started for MSG flow");
        }
    }
}
