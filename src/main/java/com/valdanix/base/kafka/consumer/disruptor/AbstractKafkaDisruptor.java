/*
 * Extends the base handler chain with Kafka offset stages. After the log handler and the subclass
 * handlers come the offset-save handler and the offset-commit handler, each added only when
 * configuration calls for it. Each stage added with then handles an event only after the previous
 * group has finished with it.
 */
package com.valdanix.base.kafka.consumer.disruptor;

import com.lmax.disruptor.dsl.EventHandlerGroup;
import com.valdanix.base.kafka.consumer.cfg.ConsumerCfg;
import com.valdanix.base.kafka.consumer.cfg.KafkaConfiguration;
import com.valdanix.base.kafka.consumer.disruptor.handler.KafkaOffsetCommitHandler;
import com.valdanix.base.kafka.consumer.disruptor.handler.KafkaOffsetSaveHandler;
import com.valdanix.base.kafka.consumer.dto.ValueEvent;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractKafkaDisruptor extends AbstractDisruptor {

    private static final String OFFSET_SAVE_MODE_DEFAULT = "default";

    @Autowired
    private ConsumerCfg consumerCfg;

    @Autowired
    private KafkaOffsetSaveHandler kafkaOffsetSaveHandler;

    @Autowired
    protected KafkaConfiguration kafkaConfiguration;

    @Autowired
    private KafkaOffsetCommitHandler kafkaOffsetCommitHandler;

    @Override
    protected void setGroup() {
        EventHandlerGroup<ValueEvent> group = disruptorService.getDisruptor().handleEventsWith(logHandler);

        group = getEventHandlerGroup(group);

        String offsetSaveMode = consumerCfg.getOffsetSaveMode();

        // offsetSaveMode 为空或为 default 时，追加 offset 保存处理
        if (StringUtils.isBlank(offsetSaveMode)
                || OFFSET_SAVE_MODE_DEFAULT.equalsIgnoreCase(offsetSaveMode.trim())) {
            group = group.then(kafkaOffsetSaveHandler);
        }

        // 未开启自动提交时，追加 offset 提交处理
        boolean autoCommit = kafkaConfiguration.getAutoCommit();
        // When both stages are added, the commit handler runs after the save handler for each
        // event.
        if (!autoCommit) {
            group = group.then(kafkaOffsetCommitHandler);
        }
    }
}
