/*
 * Saves and looks up a group's next offset per topic-partition.
 */
package com.valdanix.base.kafka.consumer.kafka;

public interface IConsumerOffsetService {
    void save(String groupId, String topic, int partition, long offset);
    Long find(String groupId, String topic, int partition);
}
