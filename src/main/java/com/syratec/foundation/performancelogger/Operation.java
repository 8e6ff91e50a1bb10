package com.syratec.foundation.performancelogger;

/**
 * The executions of one operation within a TimedOperation.
 */
public class Operation {

    private final String operationName;
    private int numExecutions;
    private long aggregateTime;

    public Operation(String operationName) {
        this.operationName = operationName;
    }

    /**
     * Records one execution that took the given time.
     *
     * @param millis execution time in ms
     */
    public void addExecution(long millis) {
        // Calls of 2, 3 and 5 ms leave numExecutions at 3 and aggregateTime at 10.
        numExecutions++;
        aggregateTime += millis;
    }

    public String getOperationName() {
        return operationName;
    }

    public int getNumExecutions() {
        return numExecutions;
    }

    public long getAggregateTime() {
        return aggregateTime;
    }
}
