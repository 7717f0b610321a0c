/*
 * Wraps one expression; getSymbol looks through it, but a function expression inside contributes
 * no names.
 */
package lorlerix.analysis.ast;

/**
 * An expression used as a statement.
 */
public class ExpressionStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1014L;

	LorleRixASTNode expression;

	public LorleRixASTNode getExpression() {
		return expression;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
