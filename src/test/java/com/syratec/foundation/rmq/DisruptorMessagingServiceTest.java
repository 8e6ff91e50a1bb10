/*
 * Drives DisruptorMessagingService with real threads to check three guarantees. Every message is
 * consumed once and in submission order within its key. A consumer that throws does not stop later
 * messages of the same key. No message is lost while many threads submit to one key as its queue
 * is removed and recreated. Each test builds its own service, initializes it before submitting and
 * destroys it at the end.
 */
package com.syratec.foundation.rmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan;

/**
 * Runs in a context with no MeterRegistry, so the ring-buffer gauges are skipped.
 */
@SpringBootTest(classes = DisruptorMessagingServiceTest.Host.class)
class DisruptorMessagingServiceTest {

    @EnableAutoConfiguration
    @ComponentScan("com.syratec.foundation")
    static class Host {
    }

    @Test
    void consumesEveryMessageOnceInEachKeysOrder() throws Exception {
        // 6 keys times 500 messages gives 3000 consumer calls, which is the latch's starting
        // count.
        int keys = 6;
        int perKey = 500;
        Map<String, List<Integer>> consumed = new ConcurrentHashMap<>();
        CountDownLatch done = new CountDownLatch(keys * perKey);
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(
                message -> message.substring(0, message.indexOf(':')), 64, 4, message -> {
                    String[] parts = message.split(":");
                    consumed.computeIfAbsent(parts[0], key -> Collections.synchronizedList(new ArrayList<>()))
                            .add(Integer.valueOf(parts[1]));
                    done.countDown();
                });
        service.initialize();
        // Three submitting threads, each owning two keys.
        List<Thread> submitters = IntStream.range(0, 3).mapToObj(thread -> new Thread(() -> {
            for (int i = 0; i < perKey; i++) {
                // Thread t submits keys k(2t) and k(2t+1) in turn, so thread 2 owns k4 and k5;
                // with a single submitting thread per key, each key's submission order is fixed.
                service.submit("k" + (2 * thread) + ":" + i);
                service.submit("k" + (2 * thread + 1) + ":" + i);
            }
        })).collect(Collectors.toList());
        submitters.forEach(Thread::start);
        for (Thread submitter : submitters) {
            submitter.join();
        }
        // The latch, waited on for at most 30 seconds, confirms all 3000 messages were consumed
        // before the lists are read.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        service.destroy();

        List<Integer> expected = IntStream.range(0, perKey).boxed().collect(Collectors.toList());
        assertEquals(keys, consumed.size());
        // Equality with the list 0 to 499 checks in one step that nothing in a key was lost,
        // duplicated or reordered.
        consumed.values().forEach(values -> assertEquals(expected, values));
    }

    @Test
    void goesOnWithAKeysQueuedAndLaterMessagesAfterTheConsumerThrows() throws Exception {
        CountDownLatch firstTaken = new CountDownLatch(1);
        CountDownLatch secondQueued = new CountDownLatch(1);
        List<String> consumed = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(2);
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(
                message -> message.substring(0, 1), 16, 1, message -> {
                    if (message.equals("a0")) {
                        firstTaken.countDown();
                        // a0 stays in the consumer until a1 has been submitted, so a1 is already
                        // queued behind it when a0 throws.
                        while (secondQueued.getCount() > 0) {
                            Thread.onSpinWait();
                        }
                        throw new IllegalStateException("consumer failed");
                    }
                    consumed.add(message);
                    done.countDown();
                });
        service.initialize();
        service.submit("a0");
        assertTrue(firstTaken.await(5, TimeUnit.SECONDS));
        service.submit("a1");
        secondQueued.countDown();
        // a2 is submitted once a0 has been released to throw, so the test also covers a message
        // that arrives around or after the failure.
        service.submit("a2");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        service.destroy();
        // a0 never appears because its consumer throws before adding it, and a1 and a2 arrive in
        // submission order.
        assertEquals(List.of("a1", "a2"), consumed);
    }

    @Test
    void losesNoMessageWhileThreadsSubmitOneKeyAndWorkersRemoveItsQueue() throws Exception {
        // A submit that holds the key's queue while a worker removes it and another submit puts a
        // new one is a narrow race, so it is given many chances.
        for (int round = 0; round < 20; round++) {
            AtomicInteger consumed = new AtomicInteger();
            DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(
                    message -> "k", 1024, 2, message -> consumed.incrementAndGet());
            service.initialize();
            List<Thread> submitters = IntStream.range(0, 3).mapToObj(thread -> new Thread(() ->
                    IntStream.range(0, 100000).forEach(i -> service.submit("m")))).collect(Collectors.toList());
            submitters.forEach(Thread::start);
            for (Thread submitter : submitters) {
                submitter.join();
            }
            // destroy returns once every published key is processed.
            service.destroy();
            // Three threads times 100000 submits each.
            assertEquals(300000, consumed.get());
        }
    }
}
