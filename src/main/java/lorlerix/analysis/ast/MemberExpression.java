/*
 * Holds a property access; computed tells a[b] from a.b, and for a.b the property is an Identifier
 * node that children() still returns.
 */
package lorlerix.analysis.ast;

/**
 * A property access, {@code a.b} or {@code a[b]}.
 */
public class MemberExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1019L;

	LorleRixASTNode object;
	LorleRixASTNode property;
	boolean computed;

	public LorleRixASTNode getObject() {
		return object;
	}

	public LorleRixASTNode getProperty() {
		return property;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
