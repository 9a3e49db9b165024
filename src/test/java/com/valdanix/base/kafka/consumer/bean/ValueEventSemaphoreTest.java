/*
 * Checks the one-slot handoff of ValueEventSemaphore: a second set blocks while an event is held,
 * and get releases it, returning the events in the order they were set.
 */
package com.valdanix.base.kafka.consumer.bean;

import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ValueEventSemaphoreTest {

    @Test
    void setWaitsUntilTheHeldEventIsTakenAndGetHandsThemOverInOrder() throws Exception {
        ValueEventSemaphore semaphore = new ValueEventSemaphore();
        ValueEvent first = new ValueEvent();
        ValueEvent second = new ValueEvent();
        semaphore.set(first);
        Thread setter = new Thread(() -> {
            try {
                semaphore.set(second);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        setter.start();
        setter.join(300);
        // 300 ms is long enough to show that set is blocked, not merely slow.
        assertThat(setter.isAlive()).isTrue();

        assertThat(semaphore.get()).isSameAs(first);
        // Taking the first event frees the slot, so the blocked set can now finish.
        setter.join(5000);
        assertThat(setter.isAlive()).isFalse();
        assertThat(semaphore.get()).isSameAs(second);
    }
}
