package lorlerix.analysis.rhino.babel.parser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

/**
 * Gives the tree's functions the original file's source name instead of the temporary copy's:
 * sourceName (without ".js") in the copy's folder.
 */
public class SourceNameChanger {

	public SourceNameChanger(AstRoot root, String sourceName) {
		root.visit(node -> {
			if (node instanceof FunctionNode) {
				FunctionNode function = (FunctionNode) node;
				// The function's current name gives only the folder; the file name is replaced.
				File copy = new File(function.getSourceName());
				try {
					function.setSourceName(new File(copy.getParentFile(), sourceName + ".js").getCanonicalPath());
				} catch (IOException e) {
					// The visitor lambda cannot throw IOException, so it is wrapped unchecked.
					throw new UncheckedIOException(e);
				}
			}
			return true;
		});
	}
}
