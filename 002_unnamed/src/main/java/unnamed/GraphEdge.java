package unnamed;

public class GraphEdge {
    public CallGraphTarget target;
}
