/*
 * Holds one key-value pair of an object literal; kind and computed are plain fields, and
 * children() returns key then value.
 */
package lorlerix.analysis.ast;

/**
 * A property of an object literal.
 */
public class Property extends LorleRixASTNode {
	private static final long serialVersionUID = 1002L;

	LorleRixASTNode key;
	LorleRixASTNode value;
	String kind;
	boolean computed;

	public LorleRixASTNode getKey() {
		return key;
	}

	public LorleRixASTNode getValue() {
		return value;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
