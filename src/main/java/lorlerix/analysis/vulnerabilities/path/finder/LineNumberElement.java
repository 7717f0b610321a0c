package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * A place in the code that a call path starts or ends at: the functions of a file on the given
 * lines, or those the elements name.
 */
public class LineNumberElement {
	private final File rootDir;
	private final File fileName;
	private final Set<String> elements;
	private final int startLine;
	private final int endLine;

	/**
	 * The element set is kept as given, not copied, so later changes by the caller show through
	 * getElements. Nothing checks that startLine is at most endLine.
	 */
	public LineNumberElement(File rootDir, File fileName, Set<String> elements, int startLine, int endLine) {
		this.rootDir = rootDir;
		this.fileName = fileName;
		this.elements = elements;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	public File getRootDir() {
		return rootDir;
	}

	public File getFileName() {
		return fileName;
	}

	public Set<String> getElements() {
		return elements;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getEndLine() {
		return endLine;
	}
}
