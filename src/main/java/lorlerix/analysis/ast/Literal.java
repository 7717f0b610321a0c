package lorlerix.analysis.ast;

/**
 * A literal; a regular expression's value is read as an empty map.
 */
public class Literal extends LorleRixASTNode {
	private static final long serialVersionUID = 1009L;

	/**
	 * Gson reads a JSON number into an Object field as a Double, and a JSON object as a
	 * LinkedTreeMap.
	 */
	Object value;
	String raw;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
