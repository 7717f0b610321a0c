package lorlerix.analysis.rhino.babel.parser;

import org.mozilla.javascript.ast.AstRoot;

/**
 * Gives the tree's functions the original file's source name instead of the temporary copy's.
 */
public class SourceNameChanger {

	public SourceNameChanger(AstRoot root, String sourceName) {
		throw new UnsupportedOperationException("issue 3");
	}
}
