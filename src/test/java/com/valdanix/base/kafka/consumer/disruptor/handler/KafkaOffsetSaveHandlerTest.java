/*
 * Drives KafkaOffsetSaveHandler with a mocked configuration and offset store over the batch of
 * offsets 10 to 12. A successful offset that is null or outside the batch saves nothing, while 10
 * saves 11, the next record to read.
 */
package com.valdanix.base.kafka.consumer.disruptor.handler;

import com.valdanix.base.kafka.consumer.cfg.KafkaConfiguration;
import com.valdanix.base.kafka.consumer.kafka.IConsumerOffsetService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static com.valdanix.base.kafka.consumer.dto.TestBatches.batch;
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
        // 9 lies just below and 13 just above the batch range of 10 to 12.
        for (Long successfulOffset : new Long[] {null, 9L, 13L}) {
            handler.onEvent(batch(successfulOffset), 0, true);
        }
        verifyNoInteractions(offsetService);
    }

    @Test
    void savesTheOffsetAfterTheFirstRecordWhenOnlyItSucceeded() throws Exception {
        // Stubbed only in this test: strict stubs fail a test that leaves a stub unused.
        when(kafkaConfiguration.getGroupId()).thenReturn("group");
        handler.onEvent(batch(10L), 0, true);
        verify(offsetService).save("group", "t", 0, 11);
    }
}
