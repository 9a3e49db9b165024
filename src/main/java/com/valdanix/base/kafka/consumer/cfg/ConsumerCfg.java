/*
 * Holds the settings bound from properties under the "consumer" prefix, which other beans read
 * through the getters. AbstractKafkaDisruptor reads offsetSaveMode: a blank value or "default"
 * adds the offset-save stage.
 */
package com.valdanix.base.kafka.consumer.cfg;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "consumer")
public class ConsumerCfg {

    /**
     * topic名称，支持正则
     */
    private String topicRegex;

    /**
     * A primitive long, so it stays 0 when the property is not set.
     */
    private long pollTimeoutMs;

    private String offsetSaveMode;

    private boolean seekToEndOnNoNextOffset;

    public String getTopicRegex() {
        return topicRegex;
    }

    public void setTopicRegex(String topicRegex) {
        this.topicRegex = topicRegex;
    }

    public long getPollTimeoutMs() {
        return pollTimeoutMs;
    }

    public void setPollTimeoutMs(long pollTimeoutMs) {
        this.pollTimeoutMs = pollTimeoutMs;
    }

    public String getOffsetSaveMode() {
        return offsetSaveMode;
    }

    public void setOffsetSaveMode(String offsetSaveMode) {
        this.offsetSaveMode = offsetSaveMode;
    }

    public boolean isSeekToEndOnNoNextOffset() {
        return seekToEndOnNoNextOffset;
    }

    public void setSeekToEndOnNoNextOffset(boolean seekToEndOnNoNextOffset) {
        this.seekToEndOnNoNextOffset = seekToEndOnNoNextOffset;
    }
}
