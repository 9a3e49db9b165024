package com.valdanix.base.kafka.consumer.kafka;

import com.valdanix.base.kafka.consumer.dto.KafkaRecord;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

@ExtendWith(MockitoExtension.class)
class ManualCommitServiceImplTest {
    private static final TopicPartition TP = new TopicPartition("t", 0);

    @Mock
    private KafkaConsumer<String, String> consumer;
    @InjectMocks
    private ManualCommitServiceImpl service;

    @Test
    void aMissingOrOutOfBatchOffsetRewindsToTheBatchStartAndCommitsNothing() {
        for (Long successfulOffset : new Long[] {null, 9L, 13L}) {
            service.commitOffset(event(successfulOffset));
        }
        verify(consumer, times(3)).seek(TP, 10);
        verify(consumer, never()).commitSync(anyMap());
    }

    @Test
    void partialSuccessSeeksToAndCommitsTheFirstUnhandledRecord() {
        service.commitOffset(event(11L));
        verify(consumer).seek(TP, 12);
        verify(consumer).commitSync(Map.of(TP, new OffsetAndMetadata(12)));
    }

    private static ValueEvent event(Long successfulOffset) {
        KafkaRecord kr = new KafkaRecord(TP, List.of(
                new ConsumerRecord<>("t", 0, 10, "k", "a"),
                new ConsumerRecord<>("t", 0, 11, "k", "b"),
                new ConsumerRecord<>("t", 0, 12, "k", "c")));
        kr.setSuccessfulOffset(successfulOffset);
        ValueEvent event = new ValueEvent();
        event.setValue(kr);
        return event;
    }
}
