package lorlerix.analysis.ast;

import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Symbol;

/**
 * A function declaration; its body is a block, or an expression for an arrow function.
 */
public class FunctionDeclaration extends LorleRixASTNode {
	private static final long serialVersionUID = 1010L;

	/**
	 * id is null for an anonymous function, and getSymbol below dereferences it.
	 * FunctionExpression overrides getSymbol to return nothing, so an expression never reaches
	 * that dereference.
	 */
	Identifier id;
	List<LorleRixASTNode> params;
	LorleRixASTNode body;

	public Identifier getId() {
		return id;
	}

	public List<LorleRixASTNode> getParams() {
		return params;
	}

	public LorleRixASTNode getBody() {
		return body;
	}

	/**
	 * The function's name in the scope around it; what the function declares stays inside.
	 */
	@Override
	public List<Symbol> getSymbol() {
		return Collections.singletonList(new Symbol(Token.FUNCTION, id.getName()));
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
