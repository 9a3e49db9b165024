/*
 * Logs each batch carried by a Disruptor event as one line per record, showing offset and value,
 * under a header with topic, partition and record count.
 */
package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.valdanix.base.kafka.consumer.dto.KafkaRecord;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogHandler implements IValueEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogHandler.class);

    @Override
    public void onEvent(ValueEvent event, long sequence, boolean endOfBatch) throws Exception {
        // Values that are not a KafkaRecord, null included, fail the instanceof test and produce
        // no log.
        Object value = event.getValue();
        if (value instanceof KafkaRecord) {
            KafkaRecord kr = (KafkaRecord) value;
            StringBuilder sb = new StringBuilder();
            for (ConsumerRecord<String, String> record : kr.getRecordList()) {
                // Example: records at offsets 5 and 6 with values a and b give the lines "5, a"
                // and "6, b".
                sb.append(record.offset()).append(", ").append(record.value()).append("\n");
            }

            LOGGER.info("BatchRecord, {}-{}, size {}: \n{}",
                    kr.getTopicPartition().topic(),
                    kr.getTopicPartition().partition(),
                    kr.getRecordList().size(),
                    sb.toString());
        }
    }
}
