package lorlerix.analysis.ast;

/**
 * The running source position of a translation, with the node whose children are being visited.
 */
public class ContextWithPosition {
	/**
	 * This is fixed at construction. Only the position moves, and the translator shares one
	 * instance across its whole walk.
	 */
	private final Object parentContext;
	private int position;

	public ContextWithPosition(Object parentContext, int position) {
		this.parentContext = parentContext;
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Object getParentContext() {
		return parentContext;
	}
}
