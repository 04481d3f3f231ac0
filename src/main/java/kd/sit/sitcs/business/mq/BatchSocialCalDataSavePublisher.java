/*
 * Publishes a batch save message by logging it and calling the consumer directly, in the same
 * thread.
 */
package kd.sit.sitcs.business.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 社保计算批次保存消息的发布者；消息在进程内投递给批次保存的消费者
 */
public class BatchSocialCalDataSavePublisher {

    private static final Log log = LogFactory.getLog(BatchSocialCalDataSavePublisher.class);

    public static void publishBatchCalMsg(Map<String, Object> msg) {
        log.info("BatchSocialCalDataSavePublisher.publishBatchCalMsg: {}", msg);
        // 与消息队列一致：消费失败不影响发布方
        try {
            // The consumer gets a copy of the message, so anything it changes in the map does not
            // reach the caller's map.
            BatchSocialCalDataSaveConsumer.consume(new HashMap<>(msg));
        } catch (Exception e) {
            log.error("BatchSocialCalDataSavePublisher.publishBatchCalMsg: consume error, ", e);
        }
    }
}
