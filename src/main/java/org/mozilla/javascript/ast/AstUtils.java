package org.mozilla.javascript.ast;

/**
 * Helpers for trees built outside Rhino's parser; in Rhino's package to reach its symbol table.
 */
public class AstUtils {

	/**
	 * Registers the symbol in the function's symbol table with the given declaration type. As in
	 * Rhino's parser, a name the table already holds (a parameter redeclared with var, say)
	 * keeps its first entry.
	 */
	public static void updateParams(FunctionNode function, Symbol symbol, int declType) {
		// Looks only in this function's own table, so a name from an enclosing scope is still
		// declared again here.
		if (function.getSymbol(symbol.getName()) != null) {
			return;
		}
		// The declaration type is set only on a symbol that is actually added.
		symbol.setDeclType(declType);
		function.putSymbol(symbol);
	}
}
