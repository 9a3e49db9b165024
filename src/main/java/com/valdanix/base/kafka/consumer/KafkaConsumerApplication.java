/*
 * Boots the Spring Boot application; auto-configuration and the component scan of this package and
 * its subpackages wire up the consumer, the Disruptor and the handler beans.
 */
package com.valdanix.base.kafka.consumer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class KafkaConsumerApplication {

    public static void main(String[] args) {
        SpringApplication.run(KafkaConsumerApplication.class, args);
    }
}
