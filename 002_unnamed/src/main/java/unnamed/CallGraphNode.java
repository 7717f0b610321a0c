package unnamed;

import java.util.Iterator;

public class CallGraphNode {

    public CallGraphWrapperNode getNodeMethod() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Iterator<GraphEdge> outgoingEdges() {
        throw new UnsupportedOperationException("issue 6");
    }
}
