/*
 * Rebalance listener that keeps consumer positions in IConsumerOffsetService rather than relying
 * on Kafka's committed offsets. When partitions are revoked it saves each one's current position,
 * and when partitions are assigned it seeks to the saved offset. A partition with no saved offset
 * starts at its end or at its beginning, depending on the flag. Kafka calls both methods inside
 * poll on the polling thread, so their seeks apply to that same poll's fetches.
 */
package com.valdanix.base.kafka.consumer.kafka;

import java.util.Collection;
import java.util.Collections;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleConsumerRebalanceListener implements ConsumerRebalanceListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleConsumerRebalanceListener.class);

    private final String groupId;
    private final KafkaConsumer consumer;
    /**
     * Decides where a partition with no saved offset starts: true skips existing records, false
     * replays the whole partition.
     */
    private boolean seekToEndOnNoNextOffset;
    private final IConsumerOffsetService offsetOperateService;

    public SimpleConsumerRebalanceListener(String groupId, KafkaConsumer consumer,
                                           boolean seekToEndOnNoNextOffset, IConsumerOffsetService offsetOperateService) {
        this.groupId = groupId;
        this.consumer = consumer;
        this.seekToEndOnNoNextOffset = seekToEndOnNoNextOffset;
        this.offsetOperateService = offsetOperateService;
    }

    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
        LOGGER.info("onPartitionsRevoked. {}", partitions);
        for (TopicPartition tp : partitions) {
            // position is the offset of the next record to fetch; after a batch up to 109 has been
            // consumed it is 110, which is the value saved.
            long nextOffset = consumer.position(tp);
            offsetOperateService.save(groupId, tp.topic(), tp.partition(), nextOffset);
            LOGGER.info("onPartitionsRevoked, saved nextOffset, {}:{}-{} nextOffset[{}]", groupId, tp.topic(), tp.partition(), nextOffset);
        }
    }

    @Override
    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
        LOGGER.info("onPartitionsAssigned. {}", partitions);
        for (TopicPartition tp : partitions) {
            // Looked up with the group id this listener was built with, which is the same key
            // scheme KafkaOffsetSaveHandler writes under.
            Long nextOffset = offsetOperateService.find(groupId, tp.topic(), tp.partition());
            if (nextOffset != null) {
                // Seeking here overrides whatever position Kafka itself would have used for the
                // partition.
                consumer.seek(tp, nextOffset);
                LOGGER.info("onPartitionsAssigned. {}:{}-{}, seek nextOffset[{}]", groupId, tp.topic(), tp.partition(), nextOffset);
            } else {
                // Example: with no saved entry and the flag true, only records produced after the
                // assignment are read; with the flag false, reading starts from the earliest
                // retained record.
                if (seekToEndOnNoNextOffset) {
                    consumer.seekToEnd(Collections.singleton(tp));
                    LOGGER.info("onPartitionsAssigned. {}:{}-{}, seekToEnd", groupId, tp.topic(), tp.partition());
                } else {
                    consumer.seekToBeginning(Collections.singleton(tp));
                    LOGGER.info("onPartitionsAssigned. {}:{}-{}, seekToBeginning", groupId, tp.topic(), tp.partition());
                }
            }
        }
    }
}
