/*
 * Carries one batch of consumed records from a single topic-partition through the Disruptor,
 * together with the offset up to which processing succeeded. Handlers read the partition and the
 * list, and compare successfulOffset with the first and last records' offsets before saving or
 * committing.
 */
package com.valdanix.base.kafka.consumer.dto;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;

/**
 * 保存同一个kafka topic-partition下的kafka消息list
 */
public class KafkaRecord {
    private TopicPartition topicPartition;
    private List<ConsumerRecord<String, String>> recordList;
    /**
     * 成功消费的消息offset
     * 如果未成功处理任何一条消息, 该值为null
     * 只有此offset及之前的消息offset提交到kafka
     * 包括消息业务处理失败时
     */
    private Long successfulOffset;

    /**
     * Leaves all fields null; toString and the offset handlers need topicPartition and recordList
     * set first.
     */
    public KafkaRecord() {
    }

    /**
     * Keeps the given list reference, so later changes to that list are seen through
     * getRecordList.
     */
    public KafkaRecord(TopicPartition topicPartition, List<ConsumerRecord<String, String>> recordList) {
        this.topicPartition = topicPartition;
        this.recordList = recordList;
    }

    public TopicPartition getTopicPartition() {
        return topicPartition;
    }

    public void setTopicPartition(TopicPartition topicPartition) {
        this.topicPartition = topicPartition;
    }

    public List<ConsumerRecord<String, String>> getRecordList() {
        return recordList;
    }

    public void setRecordList(List<ConsumerRecord<String, String>> recordList) {
        this.recordList = recordList;
    }

    public Long getSuccessfulOffset() {
        return successfulOffset;
    }

    /**
     * Must lie between the first and last records' offsets, or the save and commit handlers reject
     * it.
     */
    public void setSuccessfulOffset(Long successfulOffset) {
        this.successfulOffset = successfulOffset;
    }

    @Override
    public String toString() {
        StringBuilder sbRet = new StringBuilder();
        sbRet.append("BatchRecord").append(", ")
                .append(topicPartition.topic()).append("-").append(topicPartition.partition()).append(", ")
                .append("size ").append(recordList.size()).append(":").append("\n");
        for (ConsumerRecord<String, String> record : recordList) {
            sbRet.append(record.offset()).append(", ").append(record.value()).append("\n");
        }
        return sbRet.toString();
    }
}
