/*
 * Keeps a shared record, keyed by thread name, of whether processing met an unresolved call and
 * which nodes made such calls.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls whose target is not in the graph, per building thread.
 */
public class CallGraphTargets {
    public static Map<String, Boolean> flagsByThread = new ConcurrentHashMap<>();
    public static Map<String, Collection<CallGraphNode>> nodesByThread = new ConcurrentHashMap<>();

    public static void setThreadFlag(String thread, boolean flag) {
        flagsByThread.put(thread, flag);
    }

    public static boolean getThreadFlag(String thread) {
        // A thread that was never flagged reads as false.
        return flagsByThread.getOrDefault(thread, false);
    }
}
