package unnamed;

import guru.nidi.graphviz.model.Link;

/**
 * Reads the dependency graph's links.
 */
public class ScanContext {

    public static String linkTarget(Link link) {
        throw new UnsupportedOperationException("issue 5");
    }
}
