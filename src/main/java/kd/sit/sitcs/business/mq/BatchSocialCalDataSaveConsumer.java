/*
 * Turns a batch save message into a social calculation data save and runs it at once, in the
 * caller's thread.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitcs.business.sinsur.save.SocialCalDataSave;

public class BatchSocialCalDataSaveConsumer {

    private static final Log log = LogFactory.getLog(BatchSocialCalDataSaveConsumer.class);

    private BatchSocialCalDataSaveConsumer() {
    }

    // 消费批次保存消息：明细已在 recordId 的缓存中，消息只带 key
    public static void consume(Map<String, Object> msg) {
        log.info("BatchSocialCalDataSaveConsumer.consume: {}", msg);
        // recordId and cacheSaveKey must be strings, and the other three keys must be numbers; a
        // missing numeric key throws NullPointerException on unboxing.
        new SocialCalDataSave((String) msg.get("recordId"), ((Number) msg.get("taskId")).longValue(),
                ((Number) msg.get("reportId")).longValue(), ((Number) msg.get("batchNum")).intValue(),
                (String) msg.get("cacheSaveKey")).save();
    }
}
