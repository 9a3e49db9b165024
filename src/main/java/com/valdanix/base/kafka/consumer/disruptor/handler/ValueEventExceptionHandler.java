/*
 * Disruptor exception handler that logs every failure, with its stack trace, and never rethrows.
 */
package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.lmax.disruptor.ExceptionHandler;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueEventExceptionHandler implements ExceptionHandler<ValueEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValueEventExceptionHandler.class);

    @Override
    public void handleEventException(Throwable ex, long sequence, ValueEvent event) {
        LOGGER.error("handleEventException. " + ex.toString(), ex);
    }

    @Override
    public void handleOnStartException(Throwable ex) {
        LOGGER.error("handleOnStartException. " + ex.toString(), ex);

    }

    @Override
    public void handleOnShutdownException(Throwable ex) {
        LOGGER.error("handleOnShutdownException. " + ex.toString(), ex);
    }
}
