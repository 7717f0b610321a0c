package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.mozilla.javascript.ast.FunctionNode;

import lorlerix.analysis.ast.RhinoTranslator;
import unnamed.CallGraphBuilder;

/**
 * Finds the function at a line of a file ("LINE" mode, the only one): the outermost function that
 * starts on that line, named as the call graph names it, else (as for line 0, where the call graph
 * puts a module's top level) the file's top level, named by RhinoTranslator.convertFileToClassName
 * from the app folder.
 */
public class NameGetter {
	private final String line;
	private final String file;
	private final String mode;
	private final String appPath;

	/**
	 * @param appPath the app folder, as a path or a file: URI
	 */
	public NameGetter(String line, String file, String mode, String appPath) {
		this.line = line;
		this.file = file;
		this.mode = mode;
		this.appPath = appPath;
	}

	public Set<Element> find() throws Exception {
		File source = new File(file).getCanonicalFile();
		// A file: URI is turned into a path first, so both forms resolve to the same canonical
		// folder.
		File appDir = (appPath.startsWith("file:") ? new File(URI.create(appPath)) : new File(appPath)).getCanonicalFile();
		FunctionNode top = CallGraphBuilder.parse(appDir, source);
		// A line that is not a whole number throws NumberFormatException.
		int at = Integer.parseInt(line);
		// This default is kept when no function starts on the line.
		String[] name = {RhinoTranslator.convertFileToClassName(appDir, source)};
		boolean[] found = {false};
		top.visit(node -> {
			// The file's own node is skipped. Rhino visits parents before children, so the first
			// match is the outermost function that starts on the line.
			if (!found[0] && node != top && node instanceof FunctionNode && node.getLineno() == at) {
				name[0] = CallGraphBuilder.nameOf((FunctionNode) node);
				found[0] = true;
			}
			// Returning false stops descent into children. Siblings are still visited, but the
			// found flag ignores them.
			return !found[0];
		});
		return Collections.singleton(new Element(name[0]));
	}
}
