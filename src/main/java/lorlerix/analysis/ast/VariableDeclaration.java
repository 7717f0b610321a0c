package lorlerix.analysis.ast;

import java.util.LinkedList;
import java.util.List;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Symbol;

/**
 * A {@code var}, {@code let} or {@code const} declaration.
 */
public class VariableDeclaration extends LorleRixASTNode {
	private static final long serialVersionUID = 1004L;

	List<VariableDeclarator> declarations;
	String kind;

	public List<VariableDeclarator> getDeclarations() {
		return declarations;
	}

	public String getKind() {
		return kind;
	}

	/**
	 * The declared names, typed by the kind; initializers declare nothing outside their functions.
	 */
	@Override
	public List<Symbol> getSymbol() {
		// Any kind other than const or let, null included, is typed as VAR.
		int declType = "const".equals(kind) ? Token.CONST : "let".equals(kind) ? Token.LET : Token.VAR;
		// The symbols follow the order of the declarations.
		List<Symbol> symbols = new LinkedList<>();
		for (VariableDeclarator declarator : declarations) {
			// Precondition: every declarator's id is an Identifier, or the cast throws
			// ClassCastException.
			symbols.add(new Symbol(declType, ((Identifier) declarator.getId()).getName()));
		}
		return symbols;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
