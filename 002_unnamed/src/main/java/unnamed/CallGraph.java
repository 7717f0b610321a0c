package unnamed;

import java.util.Iterator;

public class CallGraph implements Iterable<CallGraphNode> {

    @Override
    public Iterator<CallGraphNode> iterator() {
        throw new UnsupportedOperationException("issue 6");
    }
}
