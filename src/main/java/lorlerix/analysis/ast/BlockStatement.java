package lorlerix.analysis.ast;

import java.util.List;

/**
 * A block; a class body is read as one too.
 */
public class BlockStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1013L;

	/**
	 * A ClassBody's members land here too, because the reader reads ClassBody as this class.
	 */
	List<LorleRixASTNode> body;

	public List<LorleRixASTNode> getBody() {
		return body;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
