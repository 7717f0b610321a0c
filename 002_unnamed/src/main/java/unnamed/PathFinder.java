package unnamed;

import java.util.List;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

public class PathFinder {
    private final LineNumberElement source;
    private final LineNumberElement target;
    private final CallGraph callGraph;

    public PathFinder(LineNumberElement source, LineNumberElement target, CallGraph callGraph) {
        this.source = source;
        this.target = target;
        this.callGraph = callGraph;
    }

    public List<List<CallGraphNode>> find() {
        throw new UnsupportedOperationException("issue 6");
    }
}
