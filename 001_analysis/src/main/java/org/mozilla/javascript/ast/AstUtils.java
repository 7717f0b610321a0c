package org.mozilla.javascript.ast;

/**
 * Helpers for trees built outside Rhino's parser; in Rhino's package to reach its symbol table.
 */
public class AstUtils {

	/**
	 * Registers the symbol in the function's symbol table with the given declaration type.
	 */
	public static void updateParams(FunctionNode function, Symbol symbol, int declType) {
		throw new UnsupportedOperationException("issue 4");
	}
}
