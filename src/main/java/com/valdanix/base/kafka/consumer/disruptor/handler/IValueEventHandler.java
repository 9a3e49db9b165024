/*
 * Binds the Disruptor's EventHandler to ValueEvent so handlers share one type.
 */
package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.lmax.disruptor.EventHandler;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

public interface IValueEventHandler extends EventHandler<ValueEvent> {
}
