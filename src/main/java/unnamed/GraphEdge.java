package unnamed;

/**
 * A call from a node of the graph to the function it reaches.
 */
public class GraphEdge {
    public CallGraphTarget target;

    /**
     * Stores the given target as is; a null target is not rejected.
     */
    public GraphEdge(CallGraphTarget target) {
        this.target = target;
    }
}
