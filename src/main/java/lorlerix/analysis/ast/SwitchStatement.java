/*
 * Holds the switch's discriminant and its cases; children() returns the discriminant first, then
 * each case.
 */
package lorlerix.analysis.ast;

import java.util.List;

/**
 * A switch statement.
 */
public class SwitchStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1036L;

	LorleRixASTNode discriminant;
	List<LorleRixASTNode> cases;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
