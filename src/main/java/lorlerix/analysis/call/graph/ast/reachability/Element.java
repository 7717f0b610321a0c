package lorlerix.analysis.call.graph.ast.reachability;

/**
 * A function found in a file.
 */
public class Element {
	/**
	 * The name from CallGraphBuilder.nameOf, or the file's top-level class name when no function
	 * matched.
	 */
	public String Name;

	public Element(String name) {
		this.Name = name;
	}
}
