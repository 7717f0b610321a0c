package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The functions reached from a synthetic root, by their targets, out of all the functions of the
 * files it was built from.
 */
public class CallGraph implements Iterable<CallGraphNode> {
    /**
     * Insertion-ordered, so iteration and toString follow the order nodes were added. Adding a
     * second node for the same target replaces the first one but keeps its place.
     */
    private final Map<CallGraphTarget, CallGraphNode> nodes = new LinkedHashMap<>();
    /**
     * Held as given. Iterating the graph walks only the reached nodes, not these.
     */
    private final Collection<CallGraphNode> functions;

    CallGraph(Collection<CallGraphNode> functions) {
        this.functions = functions;
    }

    /**
     * Every function of the files, reached or not.
     */
    Collection<CallGraphNode> functions() {
        return functions;
    }

    void add(CallGraphNode node) {
        nodes.put(node.getNodeMethod().getTarget(), node);
    }

    /**
     * The node of a target, or null when the graph does not hold it.
     */
    public CallGraphNode getNode(CallGraphTarget target) {
        return nodes.get(target);
    }

    @Override
    public Iterator<CallGraphNode> iterator() {
        return nodes.values().iterator();
    }

    /**
     * One line a node: the node, then the targets it calls.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (CallGraphNode node : nodes.values()) {
            b.append(node).append(" ->");
            node.outgoingEdges().forEachRemaining(e -> b.append(' ').append(e.target));
            b.append(System.lineSeparator());
        }
        return b.toString();
    }
}
