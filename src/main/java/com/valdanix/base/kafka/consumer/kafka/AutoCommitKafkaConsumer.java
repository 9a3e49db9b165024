package com.valdanix.base.kafka.consumer.kafka;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Service;

/**
 * enable.auto.commit:true
 */
@Service
@ConditionalOnMissingBean(IManualCommitService.class)
public class AutoCommitKafkaConsumer extends AbstractKafkaConsumer {
}
