package unnamed;

/**
 * The ScanContext that the analysis hands to DependencyGraph.collectDependencies.
 */
public class GraphLinks extends ScanContext {
}
