package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

/**
 * Finds the call paths of a call graph from the functions of a source element to those of a
 * target element.
 */
public class PathFinder {
    /**
     * How many paths find() gives at most: their number can grow exponentially with the graph.
     */
    private static final int MAX_PATHS = 100;

    /**
     * How many steps the search takes at most before it gives the paths found so far.
     */
    private static final int MAX_STEPS = 100000;

    private int steps;

    private final LineNumberElement source;
    private final LineNumberElement target;
    private final CallGraph callGraph;

    public PathFinder(LineNumberElement source, LineNumberElement target, CallGraph callGraph) {
        this.source = source;
        this.target = target;
        this.callGraph = callGraph;
    }

    /**
     * The paths without a cycle from a source node to a target node, at most MAX_PATHS of them
     * found in at most MAX_STEPS steps. A path starts at a source node that no other source node
     * calls and ends at the first target node it meets. The search goes to the callees nearest a
     * target first, so the first path found from a start is a shortest one from it.
     */
    public List<List<CallGraphNode>> find() {
        // Reset so that each call of find() gets the whole step budget.
        steps = 0;
        Set<CallGraphNode> sources = matching(source);
        Set<CallGraphNode> targets = matching(target);
        // Callers are the reverse of the call edges, so distances can be found backward from the
        // targets.
        Map<CallGraphNode, List<CallGraphNode>> callers = new HashMap<>();
        for (CallGraphNode node : callGraph) {
            callees(node).forEach(callee -> callers.computeIfAbsent(callee, c -> new ArrayList<>()).add(node));
        }
        // Breadth-first from the targets: each node gets the fewest calls to the nearest target,
        // as when a calls b calls t gives t 0, b 1, a 2. A node without one reaches no target and
        // is never walked.
        Map<CallGraphNode, Integer> distance = new HashMap<>();
        targets.forEach(t -> distance.put(t, 0));
        Deque<CallGraphNode> queue = new ArrayDeque<>(targets);
        while (!queue.isEmpty()) {
            CallGraphNode node = queue.poll();
            for (CallGraphNode caller : callers.getOrDefault(node, Collections.emptyList())) {
                // putIfAbsent keeps the first, smallest distance a node gets.
                if (distance.putIfAbsent(caller, distance.get(node) + 1) == null) {
                    queue.add(caller);
                }
            }
        }
        List<List<CallGraphNode>> paths = new ArrayList<>();
        for (CallGraphNode start : sources) {
            // A source called by another source is skipped, since walks from that caller already
            // pass through it; a call to itself does not count. If the sources call one another in
            // a cycle, none of them starts.
            boolean called = callers.getOrDefault(start, Collections.emptyList()).stream().anyMatch(c -> c != start && sources.contains(c));
            if (!called && distance.containsKey(start)) {
                walk(start, new ArrayList<>(), targets, distance, paths);
            }
        }
        return paths;
    }

    private void walk(CallGraphNode node, List<CallGraphNode> path, Set<CallGraphNode> targets, Map<CallGraphNode, Integer> distance, List<List<CallGraphNode>> paths) {
        steps++;
        path.add(node);
        // A path ends at the first target it meets and never passes through one.
        if (targets.contains(node)) {
            paths.add(new ArrayList<>(path));
        } else {
            // Callees already on the path are skipped, so no path has a cycle; the sort is stable,
            // so ties keep the edge order.
            List<CallGraphNode> next = callees(node).stream().filter(c -> distance.containsKey(c) && !path.contains(c))
                    .sorted(Comparator.comparing(distance::get)).collect(Collectors.toList());
            // The limits are checked before each callee, so a search stops early once either is
            // reached.
            for (int i = 0; i < next.size() && paths.size() < MAX_PATHS && steps < MAX_STEPS; i++) {
                walk(next.get(i), path, targets, distance, paths);
            }
        }
        // The path is shared by every call; removing the node here backtracks.
        path.remove(path.size() - 1);
    }

    private Set<CallGraphNode> callees(CallGraphNode node) {
        // Keeps the edge order and drops repeated callees; an edge whose target is not a node of
        // the graph is ignored.
        Set<CallGraphNode> callees = new LinkedHashSet<>();
        node.outgoingEdges().forEachRemaining(e -> {
            CallGraphNode callee = callGraph.getNode(e.target);
            if (callee != null) {
                callees.add(callee);
            }
        });
        return callees;
    }

    /**
     * The graph's nodes among the functions of an element's file: with lines, those that lie
     * within them, else the innermost that holds the first; without, those its elements name
     * ("file:name").
     */
    private Set<CallGraphNode> matching(LineNumberElement element) {
        File file;
        try {
            file = element.getFileName().getCanonicalFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<LibraryMethod> methods = new ArrayList<>();
        Map<LibraryMethod, CallGraphNode> nodes = new HashMap<>();
        for (CallGraphNode node : callGraph.functions()) {
            LibraryMethod method = node.getNodeMethod().getLibraryMethod();
            if (method.getFile().equals(file)) {
                methods.add(method);
                nodes.put(method, node);
            }
        }
        List<LibraryMethod> found;
        // An end line above 0 marks a line range; otherwise the element's names are used.
        if (element.getEndLine() > 0) {
            found = methods.stream().filter(m -> m.getLine() >= element.getStartLine() && m.getEndLine() <= element.getEndLine()).collect(Collectors.toList());
            if (found.isEmpty()) {
                methods.stream().filter(m -> m.getLine() <= element.getStartLine() && m.getEndLine() >= element.getStartLine())
                        .max((a, b) -> Integer.compare(a.getLine(), b.getLine())).ifPresent(found::add);
            }
        } else {
            // The name is the text after the last ':'; with no ':', lastIndexOf gives -1, so the
            // whole string is the name.
            Set<String> names = element.getElements().stream().map(e -> e.substring(e.lastIndexOf(':') + 1)).collect(Collectors.toSet());
            found = methods.stream().filter(m -> names.contains(m.getName())).collect(Collectors.toList());
        }
        // Only nodes whose method target is itself a node of the graph are kept, in the order
        // found.
        return found.stream().map(nodes::get).filter(n -> callGraph.getNode(n.getNodeMethod().getTarget()) != null).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
