/*
 * Holds an object literal's properties; the list is typed Property, so a node of another type
 * there fails reading.
 */
package lorlerix.analysis.ast;

import java.util.List;

/**
 * An object literal.
 */
public class ObjectExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1003L;

	List<Property> properties;

	public List<Property> getProperties() {
		return properties;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
