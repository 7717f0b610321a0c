package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableNodePoint;

/**
 * Reads the dependency graph's links.
 */
public class ScanContext {

    /** The label of the link's target node: the path of the file the link goes to. */
    public static String linkTarget(Link link) {
        // The cast assumes every link target is a MutableNodePoint; any other type throws
        // ClassCastException.
        return ((MutableNodePoint) link.to()).node().label().toString();
    }
}
