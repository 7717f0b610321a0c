package lorlerix.analysis.call.graph.ast.reachability;

import java.util.Set;

/**
 * Finds the function at a line of a file ("LINE" mode).
 */
public class NameGetter {
	private final String line;
	private final String file;
	private final String mode;
	private final String appPath;

	public NameGetter(String line, String file, String mode, String appPath) {
		this.line = line;
		this.file = file;
		this.mode = mode;
		this.appPath = appPath;
	}

	public Set<Element> find() throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
