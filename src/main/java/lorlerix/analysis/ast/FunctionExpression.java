package lorlerix.analysis.ast;

import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.ast.Symbol;

/**
 * A function expression.
 */
public class FunctionExpression extends FunctionDeclaration {
	private static final long serialVersionUID = 1011L;

	/**
	 * Nothing: an expression's name and declarations belong to the function itself.
	 */
	@Override
	public List<Symbol> getSymbol() {
		// Arrow functions extend this class, so they also declare nothing in the enclosing scope.
		return Collections.emptyList();
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
