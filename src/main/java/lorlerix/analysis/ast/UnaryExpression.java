/*
 * Holds a unary operation; UpdateExpression inherits these fields, so both are read and stored the
 * same way.
 */
package lorlerix.analysis.ast;

/**
 * A unary operation.
 */
public class UnaryExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1034L;

	String operator;
	boolean prefix;
	LorleRixASTNode argument;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
