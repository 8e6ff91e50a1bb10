/*
 * Starts a Spring Boot context with every flow sampled and debug logging for the performance
 * logger, then runs one timed flow of three calls on an annotated bean. It then feeds twelve keyed
 * messages through a DisruptorMessagingService, prints its two ring-buffer gauges from the
 * context's MeterRegistry, and shuts the service down before the context. The service is built
 * with new, outside Spring, yet the gauge lookups expect to find its gauges in the registry bean
 * declared here, as DisruptorMetricTest also checks.
 */
package com.syratec.foundation.example;

import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.foundation.performancelogger.StopWatchThreadLocal;
import com.syratec.foundation.rmq.DisruptorMessagingService;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * A Spring Boot service that uses the library: one sampled flow over a PerformanceLogger bean, and
 * one DisruptorMessagingService with its ring-buffer gauges.
 */
@EnableAutoConfiguration
@ComponentScan("com.syratec.foundation")
public class ExampleApplication {

    /**
     * Without this registry bean the meterRegistry.get lookups further down would find no gauges
     * to read.
     */
    @Bean
    MeterRegistry meterRegistry() {
        return new SimpleMeterRegistry();
    }

    /**
     * Declared as a bean so its calls go through the context, where the PerformanceLogger
     * annotation has its public methods timed.
     */
    @Bean
    OrderRepository orderRepository() {
        return new OrderRepository();
    }

    @PerformanceLogger
    public static class OrderRepository {
        public String find(int id) {
            return "order-" + id;
        }
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("performancelogger.flowPercentage=100",
                        "logging.level.com.syratec.foundation.performancelogger=debug")
                .run(args);

        // Taken from the context rather than built with new, so each find call below reaches the
        // timed bean.
        OrderRepository repository = context.getBean(OrderRepository.class);
        // With flowPercentage at 100 this flow is always sampled, so the three find calls are
        // recorded under it and stopAndLog writes its summary at the debug level set above.
        StopWatchThreadLocal.startAndLog("example flow");
        for (int id = 1; id <= 3; id++) {
            repository.find(id);
        }
        StopWatchThreadLocal.stopAndLog();

        // The key is the text before the first colon, so "b:3" goes to key b; the loops below
        // submit twelve messages, four for each of the keys a, b and c.
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(
                message -> message.substring(0, message.indexOf(':')), 16, 2,
                message -> System.out.println("consumed " + message));
        service.initialize();
        for (int i = 1; i <= 4; i++) {
            for (String key : new String[] {"a", "b", "c"}) {
                service.submit(key + ":" + i);
            }
        }
        MeterRegistry meterRegistry = context.getBean(MeterRegistry.class);
        for (String gauge : new String[] {"maxcapacity", "remainingcapacity"}) {
            System.out.println("queue.rmq.ringbuffer." + gauge + " = "
                    + meterRegistry.get("queue.rmq.ringbuffer." + gauge).gauge().value());
        }
        // The service is destroyed while the context is still open, and only then is the context
        // closed.
        service.destroy();
        context.close();
    }
}
