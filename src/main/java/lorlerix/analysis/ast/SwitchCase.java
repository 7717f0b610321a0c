package lorlerix.analysis.ast;

import java.util.List;

/**
 * A case of a switch statement; a default case has no test.
 */
public class SwitchCase extends LorleRixASTNode {
	private static final long serialVersionUID = 1037L;

	/**
	 * A default case has no test; the class rule depends on this.
	 */
	LorleRixASTNode test;
	/**
	 * The statements that run when this case matches, in source order.
	 */
	List<LorleRixASTNode> consequent;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
