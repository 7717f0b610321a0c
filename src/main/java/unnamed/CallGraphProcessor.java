package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Every function of the built files, with its calls, and the synthetic root that calls the mains'
 * top levels. It turns what a node reaches into a call graph.
 */
public class CallGraphProcessor {
    private final CallGraphNode root;
    private final Map<CallGraphTarget, CallGraphNode> nodes;

    CallGraphProcessor(CallGraphNode root, Map<CallGraphTarget, CallGraphNode> nodes) {
        this.root = root;
        this.nodes = nodes;
    }

    public CallGraphNode getRootNode() {
        return root;
    }

    /**
     * The graph of the nodes that root reaches: all of them when deep, else root and its callees.
     * Each reached node that calls a target no function of the files stands for is recorded, and
     * flagged, for this thread in CallGraphTargets.
     */
    public CallGraph process(CallGraphNode root, boolean deep) throws CallGraphException {
        // Records are keyed by thread name, so threads that share a name share one flag and one
        // node set.
        String thread = Thread.currentThread().getName();
        CallGraph graph = new CallGraph(nodes.values());
        graph.add(root);
        Deque<CallGraphNode> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            CallGraphNode node = queue.poll();
            for (Iterator<GraphEdge> i = node.outgoingEdges(); i.hasNext(); ) {
                // A target missing from nodes counts as unresolved, and the calling node is
                // recorded, not the target.
                CallGraphNode callee = nodes.get(i.next().target);
                if (callee == null) {
                    // Only true is ever written here, so the flag stays set for later runs on the
                    // same thread name.
                    CallGraphTargets.setThreadFlag(thread, true);
                    CallGraphTargets.nodesByThread.computeIfAbsent(thread, t -> new LinkedHashSet<>()).add(node);
                } else if (graph.getNode(callee.getNodeMethod().getTarget()) == null) {
                    graph.add(callee);
                    // root is the parameter here, not the field. When not deep, only root's
                    // callees are queued, so nodes two calls away are still added, but their calls
                    // are never scanned.
                    if (deep || node == root) {
                        queue.add(callee);
                    }
                }
            }
        }
        return graph;
    }
}
