/*
 * Holds a call's callee and argument nodes; NewExpression inherits both, and children() returns
 * the callee first, then each argument.
 */
package lorlerix.analysis.ast;

import java.util.List;

/**
 * A call.
 */
public class CallExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1006L;

	LorleRixASTNode callee;
	List<LorleRixASTNode> arguments;

	public LorleRixASTNode getCallee() {
		return callee;
	}

	public List<LorleRixASTNode> getArguments() {
		return arguments;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
