/*
 * Builds the KafkaConsumer bean from Spring Boot's Kafka consumer properties and exposes the group
 * id and the auto-commit flag. AbstractKafkaDisruptor calls getAutoCommit to decide whether to add
 * the offset-commit stage.
 */
package com.valdanix.base.kafka.consumer.cfg;

import com.google.common.base.Preconditions;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * kafka 配置
 *
 */
@Configuration
@EnableConfigurationProperties(KafkaProperties.class)
public class KafkaConfiguration {

    @Autowired
    private KafkaProperties kafkaProperties;

    @PostConstruct
    private void init() {
        Preconditions.checkNotNull(kafkaProperties, "kafkaProperties can not be null");
    }

    @Bean
    public KafkaConsumer kafkaConsumer() {
        return new KafkaConsumer(kafkaProperties.buildConsumerProperties());
    }

    public String getGroupId() {
        return kafkaProperties.getConsumer()
                .getGroupId();
    }

    /**
     * An unset enable-auto-commit property gives null here and is treated as true, so the commit
     * stage is added only when the property is explicitly false.
     */
    public boolean getAutoCommit() {
        Boolean autoCommit = kafkaProperties.getConsumer().getEnableAutoCommit();
        if (autoCommit == null) {
            autoCommit = true;
        }
        return autoCommit;
    }
}
