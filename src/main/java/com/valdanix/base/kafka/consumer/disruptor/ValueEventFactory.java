/*
 * Supplies empty ValueEvent objects that the Disruptor preallocates into each ring slot and
 * publish later fills.
 */
package com.valdanix.base.kafka.consumer.disruptor;

import com.lmax.disruptor.EventFactory;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

public class ValueEventFactory implements EventFactory<ValueEvent> {
    @Override
    public ValueEvent newInstance() {
        return new ValueEvent();
    }
}
