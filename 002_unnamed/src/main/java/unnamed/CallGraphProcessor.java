package unnamed;

public class CallGraphProcessor {

    public CallGraphNode getRootNode() {
        throw new UnsupportedOperationException("issue 6");
    }

    public CallGraph process(CallGraphNode root, boolean deep) throws CallGraphException {
        throw new UnsupportedOperationException("issue 6");
    }
}
