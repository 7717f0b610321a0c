/*
 * Overrides accept so the ArrowFunctionExpression visit, not the FunctionExpression one, receives
 * arrow functions.
 */
package lorlerix.analysis.ast;

/**
 * An arrow function.
 */
public class ArrowFunctionExpression extends FunctionExpression {
	private static final long serialVersionUID = 1012L;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
