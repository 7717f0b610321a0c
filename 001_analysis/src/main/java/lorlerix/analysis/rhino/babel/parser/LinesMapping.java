package lorlerix.analysis.rhino.babel.parser;

import java.io.File;

import org.mozilla.javascript.ast.AstRoot;

/**
 * Gives each node of a transpiled tree its line in the original file, from the transpiler's map.
 */
public class LinesMapping {

	public LinesMapping(AstRoot root, File map, int offset, File rootDir) {
		throw new UnsupportedOperationException("issue 3");
	}
}
