/*
 * Holds one published object as an untyped value, so handlers must check its runtime type before
 * casting it.
 */
package com.valdanix.base.kafka.consumer.dto;

/**
 * Disruptor 环形队列中的事件槽，保存一次发布的数据
 */
public class ValueEvent {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
