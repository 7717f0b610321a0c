/*
 * Holds a label and its statement; children() returns the label Identifier before the body.
 */
package lorlerix.analysis.ast;

/**
 * A labelled statement.
 */
public class LabeledStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1027L;

	Identifier label;
	LorleRixASTNode body;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
