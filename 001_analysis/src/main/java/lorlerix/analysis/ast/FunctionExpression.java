package lorlerix.analysis.ast;

/**
 * A function expression.
 */
public class FunctionExpression extends FunctionDeclaration {
	private static final long serialVersionUID = 1011L;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
