/*
 * Wraps one Disruptor of ValueEvent. The constructor builds it with named processor threads and a
 * default exception handler. start launches it once and caches the ring buffer. publish claims a
 * slot, writes the value into the preallocated event and publishes it. publish and
 * remainingCapacity use the ring buffer that start sets, so start must run first. shutdown clears
 * every reference, so a later start has no Disruptor to run.
 */
package com.valdanix.base.kafka.consumer.disruptor;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;
import com.valdanix.base.kafka.consumer.util.NamedThreadFactory;

import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisruptorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorService.class);

    private ThreadFactory threadFactory = new NamedThreadFactory("disruptor processor");

    private Disruptor<ValueEvent> disruptor;

    private RingBuffer<ValueEvent> ringBuffer;

    private boolean isRunning = false;

    public DisruptorService(EventFactory<ValueEvent> eventFactory, int ringBufferSize, ProducerType producerType
            , WaitStrategy waitStrategy, ExceptionHandler<ValueEvent> exceptionHandler) {
        disruptor = new Disruptor(eventFactory, ringBufferSize, threadFactory, producerType, waitStrategy);

        disruptor.setDefaultExceptionHandler(exceptionHandler);

        LOGGER.info("disruptor instance created. ringBufferSize[{}] producerType[{}] waitStrategy[{}]"
                , ringBufferSize, producerType, waitStrategy);
    }

    public Disruptor<ValueEvent> getDisruptor() {
        return disruptor;
    }

    public void start() {
        // 防止重复启动
        if (isRunning) {
            LOGGER.info("disruptor has been started");
            return;
        }

        disruptor.start();
        ringBuffer = disruptor.getRingBuffer();
        isRunning = true;
        LOGGER.info("disruptor start");
    }

    public void shutdown() {
        if (!isRunning) {
            return;
        }

        disruptor.shutdown();
        disruptor = null;
        ringBuffer = null;
        threadFactory = null;
        isRunning = false;
    }

    public void publish(Object value) {
        // next blocks while the ring is full until the slowest handler frees a slot, so a slow
        // handler chain throttles the publisher.
        long sequence = ringBuffer.next();

        try {
            ValueEvent event = ringBuffer.get(sequence);

            event.setValue(value);
        } finally {
            ringBuffer.publish(sequence);
        }
    }

    public long remainingCapacity() {
        return ringBuffer.remainingCapacity();
    }

}
