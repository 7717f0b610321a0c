package unnamed;

/**
 * A function of the call graph.
 */
public interface CodeMethod {
}
