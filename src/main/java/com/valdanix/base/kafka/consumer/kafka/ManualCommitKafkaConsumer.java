/*
 * Consumer used when an IManualCommitService bean exists, while AutoCommitKafkaConsumer is
 * registered only when none does. Its commitOffset runs on the poll thread, takes the next event
 * from the shared ValueEventSemaphore and hands it to the commit service.
 */
package com.valdanix.base.kafka.consumer.kafka;

import com.valdanix.base.kafka.consumer.bean.ValueEventSemaphore;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;

/**
 * enable.auto.commit:false
 */
@Service
@ConditionalOnBean(IManualCommitService.class)
public class ManualCommitKafkaConsumer extends AbstractKafkaConsumer {
    @Autowired
    private ValueEventSemaphore valueEventSemaphore;
    @Autowired
    private IManualCommitService manualCommitService;

    @Override
    protected void commitOffset() {
        boolean autoCommit = kafkaConfiguration.getAutoCommit();
        // When the configuration reports auto-commit on, Kafka commits by itself and the semaphore
        // is left untouched.
        if (autoCommit) {
            return;
        }
        try {
            // If get throws InterruptedException, the error is logged and no commit happens for
            // this call.
            ValueEvent valueEvent = valueEventSemaphore.get();
            manualCommitService.commitOffset(valueEvent);
        } catch (InterruptedException e) {
            logger.error(e.toString(), e);
        }
    }
}
