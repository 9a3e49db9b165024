/*
 * Starts the whole application twice against the embedded broker, once per commit mode, and checks
 * the batch log lines, the Redis hash of next offsets and the group offsets the broker has
 * committed. Records are produced before startup, so the consumer finds them waiting, and the
 * topic regex decides which topics it subscribes to. Each test uses a fresh group id, so offsets
 * stored or committed by earlier runs don't interfere. Shutdown is checked too: closing the
 * context must finish quickly and leave the right offsets stored.
 */
package com.valdanix.base.kafka.consumer;

import com.valdanix.base.kafka.consumer.disruptor.DisruptorService;
import com.valdanix.base.kafka.consumer.disruptor.KafkaDisruptor;
import com.valdanix.base.kafka.consumer.kafka.AbstractKafkaConsumer;
import com.valdanix.base.kafka.consumer.kafka.AutoCommitKafkaConsumer;
import com.valdanix.base.kafka.consumer.kafka.ManualCommitKafkaConsumer;

import java.time.Duration;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Runs the program as its main class joins it, against the embedded Kafka broker and the Redis
 * server on 127.0.0.1:6379.
 */
@EmbeddedKafka(partitions = 2, topics = {"manual-a", "auto-a"})
@ExtendWith(OutputCaptureExtension.class)
class KafkaConsumerApplicationTest {
    // Prefix of the Redis hash of offsets: the group id is appended, and each field maps
    // topic-partition to the next offset to read.
    private static final String OFFSET_KEY = "base:kafka:consumer:offset:";

    // Shared client used to seed and read the offset hash directly, outside the application's own
    // beans.
    private static final StringRedisTemplate REDIS = redis();

    @Test
    void manualCommitModeLogsSavesAndCommitsEveryPartitionThenStopsQuickly(EmbeddedKafkaBroker broker,
                                                                           CapturedOutput output) throws Exception {
        // nanoTime makes the group new on every run, so neither Redis nor the broker holds offsets
        // for it yet.
        String group = "manual-" + System.nanoTime();
        send(broker, "manual-a", 0, "a", "b", "c");
        send(broker, "manual-a", 1, "d", "e");
        // With auto-commit off, the AbstractKafkaConsumer bean must be the manual-commit one, as
        // the next assertion checks.
        ConfigurableApplicationContext context = start(broker, "manual-.*", group,
                "--spring.kafka.consumer.enable-auto-commit=false");
        assertThat(context.getBean(AbstractKafkaConsumer.class)).isInstanceOf(ManualCommitKafkaConsumer.class);
        assertThat(context.getBean(AbstractKafkaConsumer.class).isRunning()).isTrue();

        // These are next offsets, not handled ones: partition 0 holds offsets 0 to 2, so 3 is
        // stored, and partition 1 holds 0 and 1, so 2.
        Map<Object, Object> nextOffsets = Map.of("manual-a-0", "3", "manual-a-1", "2");
        // Processing is asynchronous, so Redis and the broker commits are polled until they match
        // or 30 seconds pass.
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> {
            assertThat(REDIS.opsForHash().entries(OFFSET_KEY + group)).isEqualTo(nextOffsets);
            assertThat(KafkaTestUtils.getCurrentOffset(broker.getBrokersAsString(), group, "manual-a", 0)).isEqualTo(new OffsetAndMetadata(3));
            assertThat(KafkaTestUtils.getCurrentOffset(broker.getBrokersAsString(), group, "manual-a", 1)).isEqualTo(new OffsetAndMetadata(2));
        });
        // Each partition arrives as one batch, logged with the offset and value of each record in
        // order.
        assertThat(output).contains("BatchRecord, manual-a-0, size 3: \n0, a\n1, b\n2, c\n",
                "BatchRecord, manual-a-1, size 2: \n0, d\n1, e\n");

        // The hash is deleted before close, so finding it again afterwards proves that shutdown
        // writes the offsets once more.
        REDIS.delete(OFFSET_KEY + group);
        long begin = System.nanoTime();
        context.close();
        // Closing must finish within ten seconds, so stopping the consumer must not block.
        assertThat(Duration.ofNanos(System.nanoTime() - begin)).isLessThan(Duration.ofSeconds(10));
        assertThat(REDIS.opsForHash().entries(OFFSET_KEY + group)).isEqualTo(nextOffsets);
        // Spring's lifecycle processor logs this phrase when stopping a bean fails, so it must not
        // appear.
        assertThat(output).doesNotContain("Failed to stop bean");
    }

    @Test
    void autoCommitModeResumesFromTheStoredOffsetAndSavesNothingInAnotherSaveMode(EmbeddedKafkaBroker broker,
                                                                                  CapturedOutput output) throws Exception {
        String group = "auto-" + System.nanoTime();
        // Seeding auto-a-0 with 2 makes the consumer resume there, so only c and d, at offsets 2
        // and 3, arrive.
        REDIS.opsForHash().put(OFFSET_KEY + group, "auto-a-0", "2");
        send(broker, "auto-a", 0, "a", "b", "c", "d");
        // Auto-commit is not switched off, so the auto-commit consumer is expected; save mode none
        // keeps processing from writing the hash.
        ConfigurableApplicationContext context = start(broker, "auto-.*", group, "--consumer.offsetSaveMode=none");
        assertThat(context.getBean(AbstractKafkaConsumer.class)).isInstanceOf(AutoCommitKafkaConsumer.class);

        await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                assertThat(output).contains("BatchRecord, auto-a-0, size 2: \n2, c\n3, d\n"));
        DisruptorService disruptorService = (DisruptorService) ReflectionTestUtils.getField(
                context.getBean(KafkaDisruptor.class), "disruptorService");
        // 1024 is taken as the capacity of the empty ring: once every slot is free, each published
        // batch has passed every stage, so the check below cannot see a save that is merely late.
        await().atMost(Duration.ofSeconds(10)).until(() -> disruptorService.remainingCapacity() == 1024);
        // Still 2: in save mode none, no stage wrote the handled offset.
        assertThat(REDIS.opsForHash().get(OFFSET_KEY + group, "auto-a-0")).isEqualTo("2");

        context.close();
        // Close writes 4, the offset after record d at 3, even in this save mode.
        assertThat(REDIS.opsForHash().get(OFFSET_KEY + group, "auto-a-0")).isEqualTo("4");
    }

    private static ConfigurableApplicationContext start(EmbeddedKafkaBroker broker, String topicRegex, String group,
                                                        String... args) {
        // Every run needs the broker address, the group and the topic regex; the test's own
        // arguments are appended after these.
        String[] common = {"--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
                "--spring.kafka.consumer.group-id=" + group, "--consumer.topicRegex=" + topicRegex};
        return SpringApplication.run(KafkaConsumerApplication.class, ArrayUtils.addAll(common, args));
    }

    private static void send(EmbeddedKafkaBroker broker, String topic, int partition, String... values) {
        // try-with-resources closes the producer, and close waits for pending sends, so the
        // records are on the broker before the application starts.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker),
                new StringSerializer(), new StringSerializer())) {
            for (String value : values) {
                // A null key with an explicit partition puts each value on the partition the
                // assertions expect.
                producer.send(new ProducerRecord<>(topic, partition, null, value));
            }
        }
    }

    private static StringRedisTemplate redis() {
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory("127.0.0.1", 6379);
        // Outside a Spring context nothing calls afterPropertiesSet, so it is called here to
        // initialise the factory before the template uses it.
        connectionFactory.afterPropertiesSet();
        return new StringRedisTemplate(connectionFactory);
    }
}
