/*
 * A one-slot hand-off between threads: set blocks while the slot holds an event, get blocks while
 * it is empty, and each successful call wakes the other side. Both methods share one ReentrantLock
 * and a list that holds at most one event. conditionSet parks waiting setters and conditionGet
 * parks waiting getters.
 */
package com.valdanix.base.kafka.consumer.bean;

import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 单元素 ValueEvent 交换区：已有元素时 set 阻塞，为空时 get 阻塞
 *
 */
@Service
public class ValueEventSemaphore {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValueEventSemaphore.class);

    private ReentrantLock lock = new ReentrantLock();

    private Condition conditionSet = lock.newCondition();

    private Condition conditionGet = lock.newCondition();

    //最多只保存一个元素
    private List<ValueEvent> eventList = new ArrayList<>();

    public void set(ValueEvent model) throws InterruptedException {
        try {
            lock.lock();
            // The while loop rechecks the slot after every wakeup, because signalAll wakes all
            // waiting setters and only one of them can fill the slot; the rest go back to waiting.
            while (CollectionUtils.isNotEmpty(eventList)) {
                LOGGER.info("{}, set 进入等待", currentThreadName());
                conditionSet.await();
            }

            eventList.add(model);
            LOGGER.info("{}, set 成功", currentThreadName());
            conditionGet.signalAll();
            LOGGER.info("{}, 唤醒 get线程", currentThreadName());
        } finally {
            lock.unlock();
        }
    }

    public ValueEvent get() throws InterruptedException {
        try {
            lock.lock();
            while (CollectionUtils.isEmpty(eventList)) {
                LOGGER.info("{}, get 进入等待", currentThreadName());
                conditionGet.await();
            }

            LOGGER.info("{}, get 成功", currentThreadName());
            // Signalling before the slot is cleared is fine, because woken setters cannot run
            // until this thread releases the lock, and by then the list is empty.
            conditionSet.signalAll();
            LOGGER.info("{}, 唤醒 set 线程", currentThreadName());
            ValueEvent event = eventList.get(0);
            eventList.clear();
            return event;
        } finally {
            lock.unlock();
        }
    }

    private String currentThreadName() {
        return Thread.currentThread().getName();
    }
}
