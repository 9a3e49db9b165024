/*
 * Commits the offset after a batch's last successful record, and repositions the consumer so that
 * unprocessed records are fetched again. It runs on the poll thread through
 * ManualCommitKafkaConsumer, so its seek and commitSync calls take effect before the next poll. It
 * is registered only when spring.kafka.consumer.enable-auto-commit is "false".
 */
package com.valdanix.base.kafka.consumer.kafka;

import com.valdanix.base.kafka.consumer.dto.KafkaRecord;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(value = "spring.kafka.consumer.enable-auto-commit", havingValue = "false")
public class ManualCommitServiceImpl implements IManualCommitService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManualCommitServiceImpl.class);
    @Autowired
    private KafkaConsumer consumer;

    @Override
    public void commitOffset(ValueEvent valueEvent) {
        if (valueEvent == null) {
            LOGGER.error("valueEvent is null");
            return;
        }

        Object value = valueEvent.getValue();
        if (value == null) {
            LOGGER.error("value is null");
            return;
        }
        if (!(value instanceof KafkaRecord)) {
            LOGGER.error("value Class is not KafkaRecord");
            return;
        }

        KafkaRecord kr = (KafkaRecord) value;
        String topic = kr.getTopicPartition().topic();
        int partition = kr.getTopicPartition().partition();
        List<ConsumerRecord<String, String>> recordList = kr.getRecordList();
        // With no records there is no offset to seek to or commit, so the event is dropped after
        // logging.
        if (CollectionUtils.isEmpty(recordList)) {
            LOGGER.error("unbelievable, recordList is empty. {}-{}-{}", topic, partition);
            return;
        }

        ConsumerRecord<String, String> firstRecord = recordList.get(0);
        ConsumerRecord<String, String> lastRecord = kr.getRecordList().get(kr.getRecordList().size() -1);

        Long successfulOffset = kr.getSuccessfulOffset();
        if (successfulOffset == null) {
            // Nothing succeeded, so the whole batch is fetched again from its first record by the
            // next poll, and nothing is committed.
            consumer.seek(kr.getTopicPartition(), firstRecord.offset());
            LOGGER.error("successfulOffset is null. seek to first of list, {}-{}-{}", topic, partition, firstRecord.offset());
            return;
        }

        // Example: for offsets 100 to 109, a successfulOffset of 120 is rejected and the consumer
        // seeks back to 100.
        if (successfulOffset < firstRecord.offset() || successfulOffset > lastRecord.offset()) {
            consumer.seek(kr.getTopicPartition(), firstRecord.offset());
            LOGGER.error("successfulOffset is invalid. seek to first of list, {}-{}-{}", topic, partition, firstRecord.offset());
            return;
        }

        //提交offset, 加1
        long nextOffset = successfulOffset + 1;
        // Example: for offsets 100 to 109 with 104 successful, the seek to 105 makes records 105
        // to 109 arrive again; with 109 successful there is no seek, because the fetch position
        // already follows the batch.
        if (successfulOffset < lastRecord.offset()) {
            //如果successfulOffset不是最后一条, 调整消费位置
            consumer.seek(kr.getTopicPartition(), nextOffset);
            LOGGER.info("successfulOffset is not the last one. seek to next, {}-{}-{}", topic, partition, nextOffset);
        }

        try {
            // Commits the next offset to read (105 for success at 104) for this partition alone,
            // blocking until the broker answers.
            consumer.commitSync(Collections.singletonMap(kr.getTopicPartition(), new OffsetAndMetadata(nextOffset)));
            LOGGER.info("commitSync, {}-{}-{}", topic, partition, nextOffset);
        } catch (Exception e) {
            // A failed commit is logged and not rethrown, so the poll loop continues and a later
            // commit for the same partition covers this offset again.
            LOGGER.error("caught exception. commitSync, {}-{}-{}. exception: {}", topic, partition, nextOffset, e.toString());
        }
    }
}
