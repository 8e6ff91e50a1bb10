package com.syratec.foundation.rmq;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.rmq.disruptor.MessageEvent;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>This utility class provides guaranteed order for RMQ messages.</b>
 * <p>Purpose: a disruptor worker pool alone does not keep the order of messages with the same key.</p>
 * <p>How it works: messages are kept in 1 queue per key, and only the key is published to the ring buffer.
 * A worker that receives the key drains the whole queue for that key in order.
 * When the queue is empty it is removed from the map (to avoid memory leaks), and the next
 * message for that key creates a new queue and publishes the key again.</p>
 * <pre>
 * {@code
 *                                                                    +--------------------------------------------+
 *                                                                 +--> Disruptor worker[0] Process message Queue0 |
 *                                                                 |  +--------------------------------------------+
 * +---------------------------------------------+  +----------+   |  +--------------------------------------------+
 * |       Disruptor ringBuffer<K>               |  |  Queue0  <---+--> Disruptor worker[1] Process message Queue1 |
 * +---------------------------------------------+  +----------+   |  +--------------------------------------------+
 * |  Publisher[0] -> Add to[Queue0] & set id[0] |  |  Queue1  <---+  +--------------------------------------------+
 * |  Publisher[1] -> Add to[Queue1] & set id[1] |  +----------+   |                       ...
 * |  Publisher[0] -> Add to[Queue0] & set id[0] |       ...       +--> Disruptor worker[x] Process message Queuex |
 * |  Publisher[2] -> Add to[Queue2] & set id[2] |  +----------+   |  +--------------------------------------------+
 * |  Publisher[0] -> Add to[Queue0] & set id[0] |  |  Queuex  <---+
 * |  Publisher[x] -> Add to[Queuex] & set id[x] |  +----------+
 * +---------------------------------------------+
 * }
 * </pre>
 * <p>DisruptorMessagingService manage publishing to disruptor, create and remove queues</p>
 *
 * @param <K> message id type
 * @param <V> message value type
 */
public class DisruptorMessagingService<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorMessagingService.class);

    private final Disruptor<MessageEvent<K>> disruptor;
    private final Function<V, K> keyMapper;
    private final Map<K, Queue<V>> messageQueues;
    private final int workerCount;
    private final Consumer<V> consumer;
    private MeterRegistry meterRegistry;

    /**
     * Creates the service with a ring buffer of the given size.
     *
     * @param keyMapper   mapper to extract key from message
     * @param bufferSize  size of the disruptor ring buffer
     * @param workerCount count of worker handlers
     * @param consumer    message consumer
     */
    public DisruptorMessagingService(final Function<V, K> keyMapper, final int bufferSize, final int workerCount,
                                     final Consumer<V> consumer) {
        this.keyMapper = keyMapper;
        this.workerCount = workerCount;
        // MULTI producer type, because submit is called from many threads; ring buffer size rules
        // come from the Disruptor library.
        this.disruptor = new Disruptor<>(MessageEvent<K>::new,
                bufferSize,
                DaemonThreadFactory.INSTANCE,
                ProducerType.MULTI,
                new BlockingWaitStrategy());
        initDisruptorMetric(disruptor.getRingBuffer());
        // The concurrency level equals the worker count, matching the expected number of
        // concurrent writers.
        this.messageQueues = new ConcurrentHashMap<>(workerCount, 0.75f, workerCount);
        this.consumer = consumer;
    }

    /**
     * Initializes the metrics and registers them in the metrics registry. special for disruptor ring buffer
     *
     * @param ringBuffer disruptor ring buffer
     */
    public void initDisruptorMetric(RingBuffer<?> ringBuffer) {
        try {
            // A missing MeterRegistry is logged and skipped, so the service still runs without
            // metrics.
            meterRegistry = SccAppContextUtil.getService(MeterRegistry.class);

            Gauge.builder("queue.rmq.ringbuffer.remainingcapacity", ringBuffer, RingBuffer::remainingCapacity).
                    description("The current available buffer size of the disruptor Buffer ring")
                    .register(meterRegistry);

            Gauge.builder("queue.rmq.ringbuffer.maxcapacity", ringBuffer, RingBuffer::getBufferSize).
                    description("The max buffer size of the disruptor Buffer ring")
                    .register(meterRegistry);
        } catch (Exception e) {
            LOGGER.error("Foundation ring buffer metric initialization exception", e);
        }
    }

    public void initialize() {
        // A worker pool gives each key event to exactly one worker; ordering per key comes from
        // the queue, not the pool.
        disruptor.handleEventsWithWorkerPool(getMessageEventWorkers());
        disruptor.start();
    }

    public void destroy() {
        disruptor.shutdown();
    }

    /**
     * publishes in disruptor queue id
     */
    private void enqueue(K key) {
        RingBuffer<MessageEvent<K>> ringBuffer = disruptor.getRingBuffer();
        // next() blocks while the ring is full, so submit applies back-pressure to callers.
        long sequence = ringBuffer.next();  // Grab the next sequence
        try {
            MessageEvent<K> messageEvent = ringBuffer.get(sequence); // Get the entry in the Disruptor
            messageEvent.setKey(key);
        } finally {
            // Published in finally, because a claimed sequence that is never published would stall
            // every worker behind it.
            ringBuffer.publish(sequence);
        }
    }

    @SuppressWarnings("unchecked")
    private WorkHandler<MessageEvent<K>>[] getMessageEventWorkers() {
        // workerCount identical handlers that all drain the shared queue map.
        return IntStream.range(0, workerCount).mapToObj(unused -> (WorkHandler<MessageEvent<K>>) this::processMessages)
                .toArray(WorkHandler[]::new);
    }

    private void processMessages(MessageEvent<K> messageEvent) {
        K key = messageEvent.getKey();
        LOGGER.debug("Disruptor worker processing begins {}",key);
        try {
            // A null queue means an earlier worker already drained and removed it, so this key
            // event is a no-op.
            Queue<V> queue = this.messageQueues.get(key);
            if (queue != null) {
                while (true) {
                    V value = null;
                    synchronized (queue) {
                        if (!queue.isEmpty()) {
                            value = queue.poll();
                        } else {
                            // Removed under the queue lock, so submit cannot add to this queue
                            // unseen; a later submit sees the removal and publishes the key again.
                            this.messageQueues.remove(key);
                            break;
                        }
                    }
                    // Consumed outside the lock, so producers can keep adding while a slow message
                    // is processed; order is kept because only this worker polls the queue.
                    try {
                        this.consumer.accept(value);
                    } catch (Exception e) {
                        // A consumer exception loses only this message: draining goes on, since the
                        // queue stays in the map and no later submit publishes the key again.
                        LOGGER.error("Disruptor worker processing error {}: {}",key,e);
                    }
                }
            }
            LOGGER.debug("Disruptor worker processing ends {}",key);
        } catch (Exception e) {
            LOGGER.error("Disruptor worker processing error {}: {}",key,e);
        }
    }

    /**
     * Submits message to disruptor queue with id.
     *
     * @param value message
     */
    public void submit(V value) {
        K key = this.keyMapper.apply(value);
        boolean hasToEnqueue = false;
        Queue<V> queue = this.messageQueues.get(key);
        if (queue == null) {
            queue = new LinkedList<>();
            // putIfAbsent decides which racing submitter owns the new queue; only the winner
            // publishes the key.
            Queue<V> existingQueue = this.messageQueues.putIfAbsent(key, queue);
            if (existingQueue != null) {
                queue = existingQueue;
            } else {
                //we have to enqueue key again whenever the queue entry was removed from the queue map
                //"message" is kept in the queue variable outside of queue map
                hasToEnqueue = true;
            }
        }
        boolean queueReplaced;
        synchronized (queue) {
            //this is a safety check , trying to reput the queue if was removed before add was done
            Queue<V> mappedQueue = this.messageQueues.putIfAbsent(key, queue);
            // A worker removed this queue and another submit put a new one in its place: this
            // queue is read no more, so the message is submitted again to the new one.
            queueReplaced = mappedQueue != null && mappedQueue != queue;
            if (!queueReplaced) {
                queue.add(value);
            }
            hasToEnqueue = hasToEnqueue || mappedQueue == null;
        }
        if (queueReplaced) {
            submit(value);
            return;
        }
        if (hasToEnqueue) {
            enqueue(key);
        }
        LOGGER.debug("Disruptor publish  successful {}",key);
    }
}
