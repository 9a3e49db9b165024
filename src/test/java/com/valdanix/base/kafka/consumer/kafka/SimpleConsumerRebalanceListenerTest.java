/*
 * Checks where SimpleConsumerRebalanceListener places a newly assigned partition with no stored
 * offset: the boolean constructor argument chooses the end over the beginning.
 */
package com.valdanix.base.kafka.consumer.kafka;

import java.util.List;
import java.util.Set;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static com.valdanix.base.kafka.consumer.dto.TestBatches.TP;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
class SimpleConsumerRebalanceListenerTest {
    @Mock
    private KafkaConsumer<String, String> consumer;
    @Mock
    private IConsumerOffsetService offsetService;

    @Test
    void withNoStoredOffsetSeeksToTheBeginningOrWhenSetToTheEnd() {
        // A null from find means the store holds no offset for t-0.
        when(offsetService.find("group", "t", 0)).thenReturn(null);
        new SimpleConsumerRebalanceListener("group", consumer, false, offsetService).onPartitionsAssigned(List.of(TP));
        verify(consumer).seekToBeginning(Set.of(TP));
        verify(consumer, never()).seekToEnd(Set.of(TP));

        // Calls on the mock add up across both listeners, so the beginning seek is still seen
        // exactly once, from the first listener, and the second adds only the seek to the end.
        new SimpleConsumerRebalanceListener("group", consumer, true, offsetService).onPartitionsAssigned(List.of(TP));
        verify(consumer).seekToEnd(Set.of(TP));
        verify(consumer).seekToBeginning(Set.of(TP));
    }
}
