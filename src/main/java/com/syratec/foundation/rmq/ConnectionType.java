/*
 * Names the producer and consumer roles of a RabbitMQ client and holds shared constants for queue
 * consumers, ping, resubscribe, acknowledgement and connection and channel caching.
 */
package com.syratec.foundation.rmq;

import org.springframework.amqp.core.AcknowledgeMode;

/**
 * Common values for RabbitMQ client.
 */
public enum ConnectionType {
        PRODUCER,
        CONSUMER;

    public static final int CONSUMERS_PER_QUEUE = 1;

    public static final int PING_INTERVAL = 15;

    public static final int RESUBSCRIBE_TIMEOUT = 45;

    /**
     * With NONE, Spring AMQP sends no acknowledgements, so the broker treats a message as handled
     * once delivered.
     */
    public static final AcknowledgeMode ACKNOWLEDGE_MODE = AcknowledgeMode.NONE;

    public static final int CONN_LIMIT = 10;

    public static final int CONN_CACHE_SIZE = 10;

    public static final int CHNL_CACHE_SIZE = 20;

    public static final int CONSUMER_CHNL_CACHE_SIZE = 25;

}
