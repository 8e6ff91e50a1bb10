package com.syratec.foundation.rmq.disruptor;

/**
 * Disruptor ring buffer event that carries the key of a message queue.
 *
 * @param <K> message id type
 */
public class MessageEvent<K> {

    /**
     * The Disruptor preallocates and reuses events, so key holds the last value set on this slot.
     */
    private K key;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }
}
