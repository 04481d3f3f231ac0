// Stand-in for the host platform's background-task feedback: records progress and status per task id.
package kd.hr.hbp.business.bgtask;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private final Map<String, List<String>> feedback = new ConcurrentHashMap<>(8);

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int percent, String desc, Map<String, Object> params) {
        record(taskId, "progress " + percent);
    }

    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> params) {
        record(taskId, "status " + status);
    }

    public List<String> getFeedback(String taskId) {
        return feedback.getOrDefault(String.valueOf(taskId), new ArrayList<>(0));
    }

    private void record(String taskId, String entry) {
        feedback.computeIfAbsent(String.valueOf(taskId), key -> new CopyOnWriteArrayList<>()).add(entry);
    }
}
