/*
 * Checks that a DisruptorMessagingService created with new, outside Spring, registers its
 * ring-buffer gauges in the MeterRegistry bean of the running context.
 */
package com.syratec.foundation.rmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

@SpringBootTest(classes = DisruptorMetricTest.Host.class)
class DisruptorMetricTest {

    @EnableAutoConfiguration
    @ComponentScan("com.syratec.foundation")
    static class Host {
        /**
         * This registry bean is the one in which the test expects the service to register its
         * gauges.
         */
        @Bean
        MeterRegistry meterRegistry() {
            return new SimpleMeterRegistry();
        }
    }

    @Autowired
    MeterRegistry meterRegistry;

    @Test
    void registersRingBufferGaugesInTheContextsRegistry() {
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(m -> m, 16, 1, m -> { });

        // The service is never initialized, yet both gauges already read the 16 passed to the
        // constructor: nothing has been published, so all of that capacity is still free.
        assertEquals(16, meterRegistry.get("queue.rmq.ringbuffer.maxcapacity").gauge().value());
        assertEquals(16, meterRegistry.get("queue.rmq.ringbuffer.remainingcapacity").gauge().value());
    }
}
