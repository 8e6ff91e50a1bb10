package com.syratec.foundation.performancelogger;

import com.syratec.foundation.SccAppContextUtil;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.validation.constraints.Max;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.interceptor.AbstractMonitoringInterceptor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.util.StopWatch;

/**
 * <p>
 * Configuration for AOP PerformanceLogger.
 * </p>
 */
@Configuration
@EnableAspectJAutoProxy
@Aspect
@RefreshScope(proxyMode = ScopedProxyMode.NO)
@ConfigurationProperties("performancelogger")
public class AopLoggerConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(AopLoggerConfiguration.class);
    /**
     * Not read anywhere in this class.
     */
    private static final boolean SHOW_STACK_TRACE = true;

    private boolean showNonFlow = false;
    private int reportSlowOperationThreshold = 1000;
    private int logSlowOperationThreshold = 1000;

    /**
     * 0 by default, so no flow is sampled until a value is configured; 100 samples every flow.
     */
    @Max(100)
    private int flowPercentage = 0;
    /**
     * An operation run at least this many times in one flow is reported even when it is fast.
     */
    private int reportDuplicateOperationThreshold = 2;


    public int getReportSlowOperationThreshold() {
        return reportSlowOperationThreshold;
    }

    public int getFlowPercentage() {
        return flowPercentage;
    }

    public int getReportDuplicateOperationThreshold() {
        return reportDuplicateOperationThreshold;
    }

    public int getLogSlowOperationThreshold() { return logSlowOperationThreshold; }

    public void setShowNonFlow(boolean showNonFlow) {
        this.showNonFlow = showNonFlow;
    }

    public void setReportSlowOperationThreshold(int reportSlowOperationThreshold) {
        this.reportSlowOperationThreshold = reportSlowOperationThreshold;
    }

    public void setLogSlowOperationThreshold(int logSlowOperationThreshold) { this.logSlowOperationThreshold = logSlowOperationThreshold; }

    public void setFlowPercentage(int flowPercentage) {
        this.flowPercentage = flowPercentage;
    }

    public void setReportDuplicateOperationThreshold(int reportDuplicateOperationThreshold) {
        this.reportDuplicateOperationThreshold = reportDuplicateOperationThreshold;
    }

    /**
     * Wraps each public method of a PerformanceLogger-annotated bean in a StopWatch and, when the
     * thread is in a sampled flow, records the call as a sub-operation of the thread's
     * TimedOperation.
     */
    final class PerformanceInterceptor extends AbstractMonitoringInterceptor {

        private static final long serialVersionUID = -8268222953931887708L;

        @Override
        protected boolean isInterceptorEnabled(MethodInvocation invocation, Log logger) {
            // Always enabled, so every matched call is timed; whether anything is logged or
            // recorded is decided afterwards in invokeUnderTrace.
            return true;
        }

        /**
         * Returns the prefix plus the declaring class name, which processStackTrace matches as a
         * substring against each stack frame's class name.
         */
        private String getInvocationClassName(MethodInvocation invocation) {
            StringBuilder sb = new StringBuilder(getPrefix());
            Method method = invocation.getMethod();
            Class<?> clazz = method.getDeclaringClass();
            sb.append(clazz.getName());

            return sb.toString();
        }

        @Override
        protected Object invokeUnderTrace(MethodInvocation invocation, Log logger) throws Throwable {

            // Access the timed operation of this thread, if any, from the thread local.
            TimedOperation timedOperation = StopWatchThreadLocal.getTimedOperation();
            // The current configuration bean, which a refresh replaces.
            AopLoggerConfiguration configuration = SccAppContextUtil.getService(AopLoggerConfiguration.class);

            // construct the DB operation string for later inspection
            String name = createInvocationTraceName(invocation);
            String className = getInvocationClassName(invocation);

            // A fresh StopWatch per call, so nested and concurrent invocations never share timing
            // state.
            StopWatch stopWatchDB = new StopWatch(name);
            stopWatchDB.start(name);

            try {
                // The result or exception of the target passes through unchanged; timing runs in
                // the finally block so failed calls are timed too.
                return invocation.proceed();
            } finally {

                stopWatchDB.stop();

                // Process only if nonflow logging is turned on (showNonFlow==true) OR if the
                // current threadlocal indicates this thread is in a TimedOperation
                if (configuration.showNonFlow || timedOperation != null) {

                    // log when inside a TimedOperation or when the operation exceeds the slow operation threshold
                    if (timedOperation != null || stopWatchDB.getTotalTimeMillis() >= configuration.getLogSlowOperationThreshold()) {
                        // A call with no TimedOperation is logged only when it takes at least
                        // logSlowOperationThreshold ms; with the default 1000, a 999 ms call stays
                        // silent.
                        LOGGER.debug("ET: {} for task '{}'",
                                stopWatchDB.getTotalTimeMillis(), stopWatchDB.getId());
                    }

                    // The stack is walked only when showNonFlow is on or the thread is in a flow,
                    // so unsampled calls skip the cost of Thread.getStackTrace.
                    boolean addToAggregateTime = processStackTrace(className);

                    if (timedOperation != null) {
                        // A nested call is still counted as a sub-operation, but with
                        // addToAggregateTime false so its time is not added twice to the enclosing
                        // call's total.
                        timedOperation.addNewSubOperation(name, stopWatchDB.getTotalTimeMillis(), addToAggregateTime);
                        // Writes the same instance back to the thread local; the thread keeps its
                        // binding.
                        StopWatchThreadLocal.setTimedOperation(timedOperation);
                    }
                }
            }
        }
    }

    /**
     * Process the stack trace for nested calls and exclusion.
     *
     * Any operation whose stack contains two or more frames of the same service class indicates that
     * we are "more than one spring proxy methods deep".
     *
     * The stack trace excludes the performance logger from any part of the stack.  This is because the
     * expectation for the performance logger is to be invisible.
     *
     * The current state of the current thread stacktrace will be written to the logger based on the following rules:
     *   - Log with WARN level when nested calls are discovered, including the full stack trace
     *   - Log with TRACE level otherwise.
     *
     * Any nested calls found in the stack cause this operation to be excluded from the aggregate execution time log.
     */
    private boolean processStackTrace(String className) {

        Thread thread = Thread.currentThread();
        StackTraceElement[] stackTraceElements = thread.getStackTrace();
        StringBuilder fullMethod;
        StringBuilder stackString = new StringBuilder();
        int methodCount = 0;
        // The last frame, usually the thread entry point, is never examined.
        for (int i = 0; i < stackTraceElements.length - 1; i++) {

            fullMethod = new StringBuilder();
            fullMethod.append(stackTraceElements[i].getClassName())
                    .append(".")
                    .append(stackTraceElements[i].getMethodName())
                    .append(" (line: ")
                    .append(stackTraceElements[i].getLineNumber())
                    .append(")");

            // exclude from tracking and logging:
            //    - frames outside the application packages
            //    - AopLoggerConfiguration (this class is avoided because we want to remain invisible)
            if (! fullMethod.toString().startsWith("com.syratec") ||
                    fullMethod.toString().contains("AopLoggerConfiguration")) {
                // Skipped frames are neither printed nor counted, so the logger's own frames never
                // raise methodCount.
                continue;
            }

            stackString.append("    ").append(fullMethod).append("\n");

            // Counts frames whose class name contains the intercepted class name; because this is
            // a substring match, a class whose name contains another class's name can add to the
            // count.
            if (stackTraceElements[i].getClassName().contains(className) && stackTraceElements[i].getClassName().startsWith("com.syratec.")) {
                // One frame is the intercepted method itself, so a count of 2 or more means
                // another proxied method of the same class is still running further up the stack.
                methodCount++;
            }
        }


        // write intermediate results to the logger
        if (methodCount > 1) {
            LOGGER.warn("Nested db operation found for service {}.  Stacktrace: \n{}", className, stackString);
        } else {
            LOGGER.trace("StackTrace: \n{}", stackString);
        }

        // True for 0 or 1 matching frames, so the call counts toward the aggregate; false for 2 or
        // more.
        return methodCount < 2;     // return true if method count is one or less
    }

    /**
     * Pointcut that matches all types annotated with the PerformanceLogger annotation.
     */
    @Pointcut("within(@com.syratec.foundation.performancelogger.PerformanceLogger *)")
    public void beanAnnotatedWithPerformanceLogger() {}

    /**
     * Any public method.
     */
    @Pointcut("execution(public * *(..))")
    public void publicMethod() {}

    /**
     * Pointcut that matches all public methods of types annotated with PerformanceLogger.
     */
    @Pointcut("publicMethod() && beanAnnotatedWithPerformanceLogger()")
    public void monitor() {}

    /**
     * Bean to instantiate PerformanceInterceptor.
     *
     * @return <code>PerformanceInterceptor</code>
     */
    @Bean
    public MethodInterceptor performanceMonitorInterceptor() {
        // A new inner-class instance; it reads showNonFlow and thresholds from the current
        // configuration bean at call time, so refreshed values apply.
        return new PerformanceInterceptor();
    }

    /**
     * Bean to define advisor to be applied to the application.
     *
     * @return Advisor
     */
    @Bean
    public Advisor performanceMonitorAdvisor() {

        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Names the monitor() pointcut by its fully qualified method name; renaming the class,
        // package or method breaks the advisor.
        pointcut.setExpression("com.syratec.foundation.performancelogger.AopLoggerConfiguration.monitor()");

        return new DefaultPointcutAdvisor(pointcut, performanceMonitorInterceptor());
    }

    @PostConstruct
    public void initialize() {
        // Logs every configuration value once, after the properties have been bound.
        LOGGER.info("Performance logger configuration settings loading completed: {}", toString());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append("performancelogger.showNonFlow:").append(this.showNonFlow);
        sb.append(", performancelogger.flowPercentage:").append(this.flowPercentage);
        sb.append(", performancelogger.reportSlowOperationThreshold:").append(this.reportSlowOperationThreshold);
        sb.append(", performancelogger.logSlowOperationThreshold:").append(this.logSlowOperationThreshold);
        sb.append(", performancelogger.reportDuplicateOperationThreshold:").append(this.reportDuplicateOperationThreshold);
        sb.append("]");

        return sb.toString();
    }

}
