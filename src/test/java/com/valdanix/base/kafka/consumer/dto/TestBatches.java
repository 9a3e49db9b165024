/*
 * Builds one ValueEvent around a KafkaRecord for tests, in which only the successful offset
 * varies, so tests can pass null, in-range or out-of-range values.
 */
package com.valdanix.base.kafka.consumer.dto;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;

/**
 * The batch the offset stages are tested with: records 10, 11 and 12 of partition t-0.
 */
public final class TestBatches {
    /**
     * Tests that check seeks and commits compare against this same partition.
     */
    public static final TopicPartition TP = new TopicPartition("t", 0);

    private TestBatches() {
    }

    public static ValueEvent batch(Long successfulOffset) {
        KafkaRecord kr = new KafkaRecord(TP, List.of(
                new ConsumerRecord<>("t", 0, 10, "k", "a"),
                new ConsumerRecord<>("t", 0, 11, "k", "b"),
                new ConsumerRecord<>("t", 0, 12, "k", "c")));
        // null leaves the batch as if no stage had marked any record handled.
        kr.setSuccessfulOffset(successfulOffset);
        ValueEvent event = new ValueEvent();
        event.setValue(kr);
        return event;
    }
}
