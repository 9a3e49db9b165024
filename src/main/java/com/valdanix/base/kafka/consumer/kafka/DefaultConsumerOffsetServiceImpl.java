/*
 * Stores consumer offsets in Redis, using one hash per consumer group with a field for each
 * topic-partition. It is registered when consumer.offsetSaveMedia is "default" or unset.
 */
package com.valdanix.base.kafka.consumer.kafka;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * offset保存媒介为默认(基于redis)
 */
@Service
@ConditionalOnProperty(value = "consumer.offsetSaveMedia", havingValue = "default", matchIfMissing = true)
public class DefaultConsumerOffsetServiceImpl implements IConsumerOffsetService {
    private static final String REDIS_KEY = "base:kafka:consumer:offset";
    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public void save(String groupId, String topic, int partition, long offset) {
        // Example: group g1, topic orders, partition 3 and offset 42 store field "orders-3" with
        // value "42" in hash "base:kafka:consumer:offset:g1".
        BoundHashOperations<String, String, String> ops = mapOps(getRedisKey(groupId));
        ops.put(getTopicPartition(topic, partition), Long.toString(offset));
    }

    @Override
    public Long find(String groupId, String topic, int partition) {
        BoundHashOperations<String, String, String> ops = mapOps(getRedisKey(groupId));
        String value = ops.get(getTopicPartition(topic, partition));
        // An absent field returns null, which the rebalance listener treats as "no saved offset";
        // a stored value that is not a number makes parseLong throw NumberFormatException.
        return value == null ? null : Long.parseLong(value);
    }

    private BoundHashOperations<String, String, String> mapOps(String key) {
        return stringRedisTemplate.boundHashOps(key);
    }

    private String getRedisKey(String groupId) {
        return REDIS_KEY + ":" + groupId;
    }

    private String getTopicPartition(String topic, int partition) {
        return topic + "-" + partition;
    }
}
