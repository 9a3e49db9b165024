/*
 * Base for beans that run a Disruptor of ValueEvent. After injection, init builds a
 * DisruptorService from the configured ring size and wait strategy, wires handlers through
 * setGroup, then starts it; after that, publish feeds values into the ring. The log handler always
 * runs first and subclasses attach their handlers after it. Handlers must be wired before the
 * Disruptor starts, which is why setGroup comes before start.
 */
package com.valdanix.base.kafka.consumer.disruptor;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.EventHandlerGroup;
import com.lmax.disruptor.dsl.ProducerType;
import com.valdanix.base.kafka.consumer.disruptor.handler.LogHandler;
import com.valdanix.base.kafka.consumer.disruptor.handler.ValueEventExceptionHandler;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractDisruptor {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Defaults to 1024; the Disruptor rejects sizes that are not a power of two.
     */
    @Value("${disruptor.ringBufferSize:1024}")
    private int ringBufferSize;

    @Value("${disruptor.waitStrategy:Blocking}")
    private String waitStrategy;

    protected DisruptorService disruptorService;

    @Autowired
    protected LogHandler logHandler;

    @PostConstruct
    public void init() {
        logger.info("init config: ringBufferSize[{}] waitStrategy[{}]"
                , ringBufferSize, waitStrategy);

        // A single-producer ring expects only one thread to call publish at a time.
        disruptorService = new DisruptorService(getEventFactory(), ringBufferSize, ProducerType.SINGLE
                , getWaitStrategy(waitStrategy), getExceptionHandler());

        setGroup();
        start();
    }

    /**
     * 设置数据factory
     */
    protected EventFactory<ValueEvent> getEventFactory() {
        return new ValueEventFactory();
    }

    /**
     * Matching is exact and case-sensitive: "Sleeping" and "Yielding" pick those strategies, while
     * blank, "Blocking" or any other text, such as "sleeping", falls back to BlockingWaitStrategy.
     */
    private WaitStrategy getWaitStrategy(String waitStrategy) {
        if (StringUtils.isBlank(waitStrategy)) {
            return new BlockingWaitStrategy();
        }

        WaitStrategy result = null;
        switch (waitStrategy) {
            case "Blocking":
                result = new BlockingWaitStrategy();
                break;

            case "Sleeping":
                result = new SleepingWaitStrategy();
                break;

            case "Yielding":
                result = new YieldingWaitStrategy();
                break;

            default:
                result = new BlockingWaitStrategy();
                break;
        }
        return result;
    }

    /**
     * 设置异常处理器
     */
    protected  ExceptionHandler<ValueEvent> getExceptionHandler() {
        return new ValueEventExceptionHandler();
    }

    /**
     * 设置执行组
     */
    protected void setGroup() {
        // The group returned by the subclass is discarded here; AbstractKafkaDisruptor overrides
        // this method to keep chaining stages after it.
        EventHandlerGroup<ValueEvent> group = disruptorService.getDisruptor().handleEventsWith(logHandler);
        getEventHandlerGroup(group);
    }

    protected abstract EventHandlerGroup<ValueEvent> getEventHandlerGroup(EventHandlerGroup<ValueEvent> group);

    /**
     * 启动
     */
    private void start() {
        logger.info("init DisruptorProcessHandler....................................[start]");
        disruptorService.start();
        logger.info("init DisruptorProcessHandler....................................[completed]");
    }

    /**
     * 申请事件并发布事件
     */
    public void publish(Object value) {
        disruptorService.publish(value);
    }
}
