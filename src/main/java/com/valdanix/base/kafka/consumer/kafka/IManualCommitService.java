/*
 * Commits offsets for one processed batch carried by a ValueEvent.
 */
package com.valdanix.base.kafka.consumer.kafka;

import com.valdanix.base.kafka.consumer.dto.ValueEvent;

public interface IManualCommitService {
    void commitOffset(ValueEvent valueEvent);
}
