package lorlerix.analysis.ast;

/**
 * An increment or decrement; its operator, prefix and argument are those of a unary operation.
 */
public class UpdateExpression extends UnaryExpression {
	private static final long serialVersionUID = 1035L;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		// This override is needed so that the UpdateExpression overload runs; the inherited accept
		// would call UnaryExpression's.
		return v.visit(this, data);
	}
}
