/*
 * Renders a call graph as Graphviz dot text and writes it as UTF-8 to the given path: a statement
 * for each node, then an edge statement for each of its outgoing calls.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes a call graph as a Graphviz dot file.
 */
public class CallGraphDumper {

    public static void dump(CallGraph callGraph, String path) throws IOException {
        StringBuilder b = new StringBuilder("digraph callgraph {\n");
        for (CallGraphNode node : callGraph) {
            b.append("  ").append(quote(node)).append(";\n");
            // Edge ends come from the target, whose text matches that of the node standing for it,
            // so edges join the declared nodes.
            node.outgoingEdges().forEachRemaining(e -> b.append("  ").append(quote(node)).append(" -> ").append(quote(e.target)).append(";\n"));
        }
        Files.write(Paths.get(path), b.append("}\n").toString().getBytes("UTF-8"));
    }

    private static String quote(Object o) {
        // Backslashes are escaped before quotes; the reverse order would double the backslashes
        // added for quotes.
        return "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
