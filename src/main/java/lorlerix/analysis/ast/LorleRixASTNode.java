package lorlerix.analysis.ast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.mozilla.javascript.ast.Symbol;

/**
 * Base of the ESTree nodes read from a program's JSON. Every node has a location; its children
 * are the nodes held in its fields.
 */
public abstract class LorleRixASTNode implements Serializable {
	private static final long serialVersionUID = 1000L;

	/**
	 * This is read from the JSON "loc" key. The translator dereferences it for line numbers, so
	 * every node must carry one.
	 */
	Location loc;

	public Location getLoc() {
		return loc;
	}

	/**
	 * The nodes held in this node's fields, in declaration order, from the superclass down.
	 */
	protected List<LorleRixASTNode> children() {
		List<LorleRixASTNode> children = new LinkedList<>();
		collectChildren(getClass(), children);
		return children;
	}

	private void collectChildren(Class<?> klass, List<LorleRixASTNode> children) {
		// Superclass fields are collected first, so a NewExpression lists its inherited callee and
		// arguments before anything it declares itself.
		if (klass.getSuperclass() != null) {
			collectChildren(klass.getSuperclass(), children);
		}
		for (Field field : klass.getDeclaredFields()) {
			try {
				// Static and non-node fields, such as serialVersionUID or Program.file, are read
				// too, but the type checks below skip them.
				field.setAccessible(true);
				Object value = field.get(this);
				if (value instanceof LorleRixASTNode) {
					children.add((LorleRixASTNode) value);
				} else if (value instanceof Collection) {
					// Null items, and any null field, are skipped because instanceof is false for
					// null.
					for (Object item : (Collection<?>) value) {
						if (item instanceof LorleRixASTNode) {
							children.add((LorleRixASTNode) item);
						}
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The names this node declares in the scope it stands in: a declaration's names and a
	 * function declaration's name. Nested functions keep their own names to themselves.
	 */
	public List<Symbol> getSymbol() {
		List<Symbol> symbols = new LinkedList<>();
		for (LorleRixASTNode child : children()) {
			// This recurses through all descendants. Only the function classes override getSymbol
			// and stop the descent.
			symbols.addAll(child.getSymbol());
		}
		return symbols;
	}

	abstract Object accept(Visitor v, Object data) throws NodeJsAstException;

	public static class Location implements Serializable {
		private static final long serialVersionUID = 1L;

		Position start;
		Position end;

		public Position getStart() {
			return start;
		}

		public Position getEnd() {
			return end;
		}
	}

	public static class Position implements Serializable {
		private static final long serialVersionUID = 1L;

		int line;
		int column;

		public int getLine() {
			return line;
		}
	}
}
