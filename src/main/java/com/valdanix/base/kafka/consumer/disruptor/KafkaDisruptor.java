/*
 * Supplies the record-handling stage that the inherited Disruptor setup adds to its handler chain.
 */
package com.valdanix.base.kafka.consumer.disruptor;

import com.lmax.disruptor.dsl.EventHandlerGroup;
import com.valdanix.base.kafka.consumer.disruptor.handler.KafkaRecordHandler;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 业务处理链：logHandler -> kafkaRecordHandler -> offset 保存/提交
 */
@Service
public class KafkaDisruptor extends AbstractKafkaDisruptor {

    @Autowired
    private KafkaRecordHandler kafkaRecordHandler;

    @Override
    protected EventHandlerGroup<ValueEvent> getEventHandlerGroup(EventHandlerGroup<ValueEvent> group) {
        // then() makes kafkaRecordHandler see each event only after every handler in the given
        // group has processed it.
        return group.then(kafkaRecordHandler);
    }
}
