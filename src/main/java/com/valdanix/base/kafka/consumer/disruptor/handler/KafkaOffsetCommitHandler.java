/*
 * Hands each Disruptor event to the shared ValueEventSemaphore, from which
 * ManualCommitKafkaConsumer takes it on the poll thread to commit offsets.
 */
package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.valdanix.base.kafka.consumer.bean.ValueEventSemaphore;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KafkaOffsetCommitHandler implements IValueEventHandler {
    @Autowired
    private ValueEventSemaphore valueEventSemaphore;
    @Override
    public void onEvent(ValueEvent event, long sequence, boolean endOfBatch) throws Exception {
        // Only stores the event; no validation or Kafka call happens here.
        valueEventSemaphore.set(event);
    }
}
