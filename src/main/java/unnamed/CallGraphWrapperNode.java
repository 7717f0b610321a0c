package unnamed;

/**
 * What a node of the graph stands for: its function (none for the synthetic root) and its target.
 */
public class CallGraphWrapperNode {
    private final LibraryMethod method;
    private final CallGraphTarget target;

    public CallGraphWrapperNode(LibraryMethod method, CallGraphTarget target) {
        this.method = method;
        this.target = target;
    }

    /**
     * Returns the same object as getLibraryMethod, typed as CodeMethod.
     */
    public CodeMethod getMethod() {
        return method;
    }

    public CallGraphTarget getTarget() {
        return target;
    }

    public LibraryMethod getLibraryMethod() {
        return method;
    }
}
