/*
 * Splits each polled Kafka batch by topic partition and publishes every non-empty partition's
 * record list as one KafkaRecord to the injected disruptor.
 */
package com.valdanix.base.kafka.consumer.processor;

import com.valdanix.base.kafka.consumer.disruptor.AbstractDisruptor;
import com.valdanix.base.kafka.consumer.dto.KafkaRecord;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 功能描述：按分区将轮询到的记录发布到 disruptor
 */
@Service
public class KafkaMsgProcessor implements IKafkaMsgProcessor {

    @Autowired
    private AbstractDisruptor disruptor;

    @Override
    public void process(ConsumerRecords<String, String> records) {
        // Grouping by partition keeps each partition's records together in a single published
        // event, in the order the poll returned them.
        for (TopicPartition tp : records.partitions()) {
            List<ConsumerRecord<String, String>> recordList = records.records(tp);
            // Partitions with no records are skipped so no empty event is published.
            if (CollectionUtils.isEmpty(recordList)) {
                continue;
            }
            // 处理数据
            disruptor.publish(new KafkaRecord(tp, recordList));
        }
    }
}
