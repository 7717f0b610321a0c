package unnamed;

public class CallGraphWrapperNode {

    public CodeMethod getMethod() {
        throw new UnsupportedOperationException("issue 6");
    }

    public CallGraphTarget getTarget() {
        throw new UnsupportedOperationException("issue 6");
    }

    public LibraryMethod getLibraryMethod() {
        throw new UnsupportedOperationException("issue 6");
    }
}
