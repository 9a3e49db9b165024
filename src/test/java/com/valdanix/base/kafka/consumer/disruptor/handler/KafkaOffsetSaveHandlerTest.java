package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.valdanix.base.kafka.consumer.cfg.KafkaConfiguration;
import com.valdanix.base.kafka.consumer.dto.KafkaRecord;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;
import com.valdanix.base.kafka.consumer.kafka.IConsumerOffsetService;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
class KafkaOffsetSaveHandlerTest {
    @Mock
    private KafkaConfiguration kafkaConfiguration;
    @Mock
    private IConsumerOffsetService offsetService;
    @InjectMocks
    private KafkaOffsetSaveHandler handler;

    @Test
    void savesNothingForAMissingOrOutOfBatchOffset() throws Exception {
        for (Long successfulOffset : new Long[] {null, 9L, 13L}) {
            handler.onEvent(event(successfulOffset), 0, true);
        }
        verifyNoInteractions(offsetService);
    }

    @Test
    void savesTheOffsetAfterTheFirstRecordWhenOnlyItSucceeded() throws Exception {
        when(kafkaConfiguration.getGroupId()).thenReturn("group");
        handler.onEvent(event(10L), 0, true);
        verify(offsetService).save("group", "t", 0, 11);
    }

    private static ValueEvent event(Long successfulOffset) {
        KafkaRecord kr = new KafkaRecord(new TopicPartition("t", 0), List.of(
                new ConsumerRecord<>("t", 0, 10, "k", "a"),
                new ConsumerRecord<>("t", 0, 11, "k", "b"),
                new ConsumerRecord<>("t", 0, 12, "k", "c")));
        kr.setSuccessfulOffset(successfulOffset);
        ValueEvent event = new ValueEvent();
        event.setValue(kr);
        return event;
    }
}
