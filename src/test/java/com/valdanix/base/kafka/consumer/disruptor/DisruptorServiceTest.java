/*
 * Builds a DisruptorService by hand, with one producer, the project's exception handler and a
 * single stage that throws on "bad". Publishing "bad" and then "good" shows that the failure is
 * logged by ValueEventExceptionHandler and that the handler thread goes on to the next event
 * instead of stopping.
 */
package com.valdanix.base.kafka.consumer.disruptor;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;
import com.valdanix.base.kafka.consumer.disruptor.handler.IValueEventHandler;
import com.valdanix.base.kafka.consumer.disruptor.handler.ValueEventExceptionHandler;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class DisruptorServiceTest {

    @Test
    void aFailingStageIsLoggedAndTheNextEventsAreStillHandled() {
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        ((Logger) LoggerFactory.getLogger(ValueEventExceptionHandler.class)).addAppender(logged);
        // The Disruptor requires ring sizes to be a power of two, which 8 is.
        DisruptorService service = new DisruptorService(new ValueEventFactory(), 8, ProducerType.SINGLE,
                new BlockingWaitStrategy(), new ValueEventExceptionHandler());
        List<Object> handled = new CopyOnWriteArrayList<>();
        IValueEventHandler stage = (event, sequence, endOfBatch) -> {
            if ("bad".equals(event.getValue())) {
                throw new IllegalStateException("bad value");
            }
            handled.add(event.getValue());
        };
        // Handlers must be added before start, because the Disruptor rejects them once it is
        // running.
        service.getDisruptor().handleEventsWith(stage);
        service.start();

        service.publish("bad");
        service.publish("good");
        // A single stage takes events in sequence order, so once "good" is handled, "bad" has
        // already been tried and logged.
        await().atMost(Duration.ofSeconds(5)).until(() -> !handled.isEmpty());
        service.shutdown();

        assertThat(handled).containsExactly("good");
        assertThat(logged.list).extracting(ILoggingEvent::getFormattedMessage)
                .containsExactly("handleEventException. java.lang.IllegalStateException: bad value");
    }
}
