/*
 * Runs a Kafka poll loop on one dedicated thread whose life is tied to Spring's lifecycle. start
 * sets the running flag, and init subscribes by topic pattern with a rebalance listener before
 * submitting this object to a one-thread executor. Each iteration polls, hands the records to the
 * message processor, then calls commitOffset once per partition in the poll; the base commitOffset
 * does nothing, and subclasses supply the commit. stop(callback) clears the flag, after which the
 * loop ends, the consumer is closed and the callback runs.
 */
package com.valdanix.base.kafka.consumer.kafka;

import com.google.common.base.Preconditions;
import com.valdanix.base.kafka.consumer.cfg.ConsumerCfg;
import com.valdanix.base.kafka.consumer.cfg.KafkaConfiguration;
import com.valdanix.base.kafka.consumer.processor.IKafkaMsgProcessor;
import com.valdanix.base.kafka.consumer.util.NamedThreadFactory;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;

public abstract class AbstractKafkaConsumer implements Runnable, SmartLifecycle {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected KafkaConfiguration kafkaConfiguration;
    @Autowired
    protected KafkaConsumer consumer;
    @Autowired
    private ConsumerCfg consumerCfg;
    @Autowired
    private IConsumerOffsetService consumerOffsetService;

    /**
     * Set true by start and false by stop(callback); each loop iteration reads it, so a stop takes
     * effect at the next check.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private ThreadFactory threadFactory;
    private ExecutorService executorService;
    /**
     * Written by the thread Spring stops beans on and read by the worker after the loop ends,
     * hence volatile.
     */
    private volatile Runnable stopCallback;

    @Autowired
    private IKafkaMsgProcessor msgProcessor;

    /**
     * Subscribing must happen before the worker starts, because polling a consumer with no
     * subscription throws IllegalStateException.
     */
    private void init() {
        logger.info("init ...");
        subscribe(consumer);
        threadFactory = new NamedThreadFactory("kafka consumer", (t, e) ->
                logger.error("uncaughtException, thread[{}] state[{}] Throwable: {}", t, t.getState(), e));
        // One thread and a queue of one: the only task is this object's run, which holds the
        // thread until the flag is cleared.
        executorService = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                threadFactory);
        executorService.execute(this);
    }

    private void subscribe(KafkaConsumer consumer) {
        // Fails fast with a NullPointerException naming the missing regex, before Pattern.compile
        // is reached.
        Preconditions.checkNotNull(consumerCfg.getTopicRegex(), "topic regex is null");
        Pattern pattern = Pattern.compile(consumerCfg.getTopicRegex());
        // Pattern subscription also picks up matching topics created later; the listener seeks
        // each newly assigned partition to its saved offset.
        consumer.subscribe(pattern, getConsumerRebalanceListener(consumer));
    }

    /**
     * Hook for subclasses to supply another listener; the default resumes partitions from the
     * offsets kept in consumerOffsetService.
     */
    protected ConsumerRebalanceListener getConsumerRebalanceListener(KafkaConsumer consumer) {
        return new SimpleConsumerRebalanceListener(kafkaConfiguration.getGroupId(), consumer,
                consumerCfg.isSeekToEndOnNoNextOffset(), consumerOffsetService);
    }

    /**
     * Runs on the worker itself; shutdown accepts no further tasks, and the thread ends once run
     * returns.
     */
    private void destroy() {
        logger.info("destroy ...");
        if ( consumer != null) {
            consumer.close();
        }
        threadFactory = null;
        executorService.shutdown();
    }

    @Override
    public void run() {
        logger.info("run ...");

        while (isRunning.get()) {
            long start = System.currentTimeMillis();
            try {
                Duration timeout = Duration.ofMillis(consumerCfg.getPollTimeoutMs());
                ConsumerRecords<String, String> records = consumer.poll(timeout);
                // An empty poll goes straight to the next iteration, so neither process nor
                // commitOffset runs for it.
                if (records == null || records.isEmpty()) {
                    continue;
                }
                logger.info("pulled kafka msg, count:{}, cost:{} ms",
                        records.count(), System.currentTimeMillis() - start);
                // Reset so the second log line measures processing and commit time only, not the
                // poll.
                start = System.currentTimeMillis();
                // commitOffset runs only after process returns, once for each partition that
                // process published. An exception in either is logged, the rest of this poll's
                // commits are skipped, and the loop polls again.
                msgProcessor.process(records);
                for (int i = 0; i < records.partitions().size(); i++) {
                    commitOffset();
                }
                logger.info("processed kafka msg, count:{}, cost:{} ms\n\n",
                        records.count(), System.currentTimeMillis() - start);
            } catch (Exception e) {
                // Exceptions from poll are caught here too, so a failing poll is logged and
                // retried on the next iteration rather than ending the loop.
                logger.error(e.toString(), e);
            }
        }
        // The consumer is closed on this thread, the only one that may use it, before Spring is
        // told that the stop is done.
        destroy();
        if (stopCallback != null) {
            stopCallback.run();
        }
    }

    /**
     * kafka offset提交操作
     * 子类可覆盖
     */
    protected void commitOffset() {
    }

    @Override
    public boolean isAutoStartup() {
        // Makes Spring call start when the context is refreshed, without an explicit call.
        return true;
    }

    @Override
    public int getPhase() {
        // Spring starts lifecycle beans in ascending phase order and stops them in descending
        // order; this bean sits at phase 0.
        return 0;
    }

    @Override
    public boolean isRunning() {
        return isRunning.get();
    }

    @Override
    public void start() {
        // A repeated start while running returns here, so no second worker is submitted.
        if (isRunning.get()) {
            return;
        }
        // Set before the worker starts, so run() does not see false and end at once.
        isRunning.set(true);
        init();
    }

    @Override
    public void stop() {

    }

    @Override
    public void stop(Runnable callback) {
        // Ends the poll loop within one poll timeout; run() then closes the consumer and calls back.
        stopCallback = callback;
        isRunning.set(false);
    }
}
