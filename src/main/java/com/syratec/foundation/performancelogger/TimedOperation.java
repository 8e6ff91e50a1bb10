package com.syratec.foundation.performancelogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.StopWatch;

/**
 * One sampled flow: its StopWatch and the sub-operations executed during it.
 */
public class TimedOperation {

    private final String message;
    /**
     * Not final, and null until setStopWatch is called.
     */
    private StopWatch stopWatch;
    /**
     * A LinkedHashMap, so iteration follows the order in which each name was first recorded.
     */
    private final Map<String, Operation> subOperationMap = new LinkedHashMap<>();
    private int numSubOperations;
    private long subOperationTime;

    public TimedOperation(String message) {
        this.message = message;
    }

    /**
     * Records one execution of the named sub-operation.
     *
     * @param name               operation name
     * @param millis             execution time in ms
     * @param addToAggregateTime whether the execution counts in the flow's totals
     */
    public void addNewSubOperation(String name, long millis, boolean addToAggregateTime) {
        // Every execution is counted under its name, including those left out of the flow totals.
        subOperationMap.computeIfAbsent(name, Operation::new).addExecution(millis);
        // A 4 ms call with true and a 1 ms call with false under one name give that Operation 2
        // executions, but numSubOperations 1 and subOperationTime 4.
        if (addToAggregateTime) {
            numSubOperations++;
            subOperationTime += millis;
        }
    }

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    public void setStopWatch(StopWatch stopWatch) {
        this.stopWatch = stopWatch;
    }

    public Map<String, Operation> getSubOperationMap() {
        return subOperationMap;
    }

    public int getNumSubOperations() {
        return numSubOperations;
    }

    public long getSubOperationTime() {
        return subOperationTime;
    }
}
