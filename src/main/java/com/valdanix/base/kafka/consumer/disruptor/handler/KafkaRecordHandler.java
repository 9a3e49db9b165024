package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.valdanix.base.kafka.consumer.dto.KafkaRecord;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.springframework.stereotype.Service;

/**
 * The service's own stage: marks the whole batch as handled, so the offset stages after it save
 * and commit the offset after the last record.
 */
@Service
public class KafkaRecordHandler implements IValueEventHandler {

    @Override
    public void onEvent(ValueEvent event, long sequence, boolean endOfBatch) throws Exception {
        Object value = event.getValue();
        if (value instanceof KafkaRecord) {
            KafkaRecord kr = (KafkaRecord) value;
            kr.setSuccessfulOffset(kr.getRecordList().get(kr.getRecordList().size() - 1).offset());
        }
    }
}
