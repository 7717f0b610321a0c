package unnamed;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Counts the stages of an analysis; with debug on, each stage is logged.
 */
public class ProgressTracker {
    public int stage = 0;

    /**
     * The first call makes stage 1, and the count is never reset here.
     */
    public void track(boolean debug, int mode) {
        stage++;
        if (debug) {
            LoggerQueueSingleton.getInstance().infoWithDebug("analysis mode " + mode + ", stage " + stage, ProgressTracker.class);
        }
    }
}
