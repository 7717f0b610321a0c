/*
 * Holds a node's wrapper and its outgoing call edges in insertion order; only code in this package
 * can add edges, and toString prints the node's target.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A function in the call graph with the calls it makes.
 */
public class CallGraphNode {
    private final CallGraphWrapperNode nodeMethod;
    private final List<GraphEdge> edges = new ArrayList<>();

    public CallGraphNode(CallGraphWrapperNode nodeMethod) {
        this.nodeMethod = nodeMethod;
    }

    public CallGraphWrapperNode getNodeMethod() {
        return nodeMethod;
    }

    /**
     * The iterator reads the live list, so adding an edge while iterating fails with
     * ConcurrentModificationException.
     */
    public Iterator<GraphEdge> outgoingEdges() {
        return edges.iterator();
    }

    void addEdge(CallGraphTarget target) {
        edges.add(new GraphEdge(target));
    }

    @Override
    public String toString() {
        return nodeMethod.getTarget().toString();
    }
}
