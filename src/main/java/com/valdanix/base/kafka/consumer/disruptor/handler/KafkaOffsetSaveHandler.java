/*
 * Saves, per consumer group and topic-partition, the offset that follows the last successfully
 * processed record of a batch, through IConsumerOffsetService, which is Redis-backed by default.
 * Each guard logs an error and returns without saving, so a malformed event leaves the stored
 * offset as it was. The saved value is the one SimpleConsumerRebalanceListener looks up and seeks
 * to when the partition is assigned again.
 */
package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.valdanix.base.kafka.consumer.cfg.KafkaConfiguration;
import com.valdanix.base.kafka.consumer.dto.KafkaRecord;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;
import com.valdanix.base.kafka.consumer.kafka.IConsumerOffsetService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KafkaOffsetSaveHandler implements IValueEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaOffsetSaveHandler.class);

    @Autowired
    protected KafkaConfiguration kafkaConfiguration;
    @Autowired
    private IConsumerOffsetService offsetService;

    @Override
    public void onEvent(ValueEvent event, long sequence, boolean endOfBatch) throws Exception {
        if (event == null) {
            LOGGER.error("save offset. event is null");
            return;
        }

        Object value = event.getValue();
        if (value == null) {
            LOGGER.error("save offset. value is null");
            return;
        }
        if (!(value instanceof KafkaRecord)) {
            LOGGER.error("save offset. value Class is not KafkaRecord");
            return;
        }

        KafkaRecord kr = (KafkaRecord) value;
        String topic = kr.getTopicPartition().topic();
        int partition = kr.getTopicPartition().partition();
        List<ConsumerRecord<String, String>> recordList = kr.getRecordList();
        // An empty or null list has no bounds to check successfulOffset against, so nothing is
        // saved.
        if (CollectionUtils.isEmpty(recordList)) {
            LOGGER.error("save offset. unbelievable, recordList is empty. {}-{}-{}", topic, partition);
            return;
        }

        // The first and last records are treated as the batch's lower and upper offset bounds.
        ConsumerRecord<String, String> firstRecord = recordList.get(0);
        ConsumerRecord<String, String> lastRecord = kr.getRecordList().get(kr.getRecordList().size() -1);

        Long successfulOffset = kr.getSuccessfulOffset();
        // Null means no record of the batch succeeded, so the previously stored offset is kept.
        if (successfulOffset == null) {
            LOGGER.error("save offset. {}-{} successfulOffset is null. return", topic, partition);
            return;
        }

        // Example: for a batch with offsets 100 to 109, 104 passes, while 99 or 110 is rejected.
        if (successfulOffset < firstRecord.offset() || successfulOffset > lastRecord.offset()) {
            LOGGER.error("save offset. {}-{} successfulOffset is invalid. return", topic, partition);
            return;
        }

        //持久化offset, 加1, nextOffset
        String groupId = kafkaConfiguration.getGroupId();
        // The store holds the next offset to read: a successfulOffset of 104 saves 105, so
        // resuming does not repeat the last successful record.
        long nextOffset = successfulOffset + 1;
        offsetService.save(groupId, topic, partition, nextOffset);
        LOGGER.info("save offset. successful, {}:{}-{} nextOffset[{}]", groupId, topic, partition, nextOffset);
    }
}
