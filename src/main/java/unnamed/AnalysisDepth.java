package unnamed;

/**
 * How far an analysis follows the project's code.
 */
public enum AnalysisDepth {
    /**
     * The only constant, so valueOf with any other name throws IllegalArgumentException.
     */
    DeepAnalysis
}
