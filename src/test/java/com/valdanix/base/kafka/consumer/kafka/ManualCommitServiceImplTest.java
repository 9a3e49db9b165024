/*
 * Checks how ManualCommitServiceImpl turns a batch's successful offset into a seek and a commit on
 * a mocked KafkaConsumer. With no usable offset it rewinds to 10, the start of the batch, so the
 * records are read again; with 11 handled, it seeks to and commits 12.
 */
package com.valdanix.base.kafka.consumer.kafka;

import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static com.valdanix.base.kafka.consumer.dto.TestBatches.TP;
import static com.valdanix.base.kafka.consumer.dto.TestBatches.batch;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

@ExtendWith(MockitoExtension.class)
class ManualCommitServiceImplTest {
    @Mock
    private KafkaConsumer<String, String> consumer;
    @InjectMocks
    private ManualCommitServiceImpl service;

    @Test
    void aMissingOrOutOfBatchOffsetRewindsToTheBatchStartAndCommitsNothing() {
        for (Long successfulOffset : new Long[] {null, 9L, 13L}) {
            service.commitOffset(batch(successfulOffset));
        }
        // One seek per pass of the loop, each back to the first record of the batch.
        verify(consumer, times(3)).seek(TP, 10);
        // anyMap matches any commit, so this proves that no commit happened at all.
        verify(consumer, never()).commitSync(anyMap());
    }

    @Test
    void partialSuccessSeeksToAndCommitsTheFirstUnhandledRecord() {
        service.commitOffset(batch(11L));
        verify(consumer).seek(TP, 12);
        verify(consumer).commitSync(Map.of(TP, new OffsetAndMetadata(12)));
    }
}
