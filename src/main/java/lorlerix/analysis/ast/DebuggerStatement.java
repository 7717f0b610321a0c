/*
 * Has no fields, so children() is empty and getSymbol declares no names.
 */
package lorlerix.analysis.ast;

/**
 * A debugger statement.
 */
public class DebuggerStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1040L;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
