package com.valdanix.base.kafka.consumer.processor;

import org.apache.kafka.clients.consumer.ConsumerRecords;

/**
 * 功能描述：每次轮询数据处理
 */
public interface IKafkaMsgProcessor {

    /**
     * 处理方法
     */
    void process(ConsumerRecords<String, String> records);

}
