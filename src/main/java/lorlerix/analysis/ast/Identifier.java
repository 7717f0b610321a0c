/*
 * Holds one name as a string, so getSymbol finds no child nodes and adds no symbols.
 */
package lorlerix.analysis.ast;

/**
 * A name.
 */
public class Identifier extends LorleRixASTNode {
	private static final long serialVersionUID = 1005L;

	String name;

	public String getName() {
		return name;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
