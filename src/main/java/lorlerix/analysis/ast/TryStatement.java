/*
 * Holds a try statement's block, its catch clause and its finalizer, either of the last two
 * possibly null; children() returns those present, in that order.
 */
package lorlerix.analysis.ast;

/**
 * A try statement.
 */
public class TryStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1029L;

	BlockStatement block;
	CatchClause handler;
	BlockStatement finalizer;

	public BlockStatement getBlock() {
		return block;
	}

	public CatchClause getHandler() {
		return handler;
	}

	public BlockStatement getFinalizer() {
		return finalizer;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
