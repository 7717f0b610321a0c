/*
 * Rhino calls this reporter while it parses. Warnings are dropped. Each error is kept as one text
 * line built from its message, source name and line. Runtime errors are returned to Rhino as an
 * EvaluatorException for it to throw.
 */
package lorlerix.analysis.rhino.babel.parser;

import java.util.LinkedList;
import java.util.List;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Collects the syntax errors of a parse.
 */
public class Reporter implements ErrorReporter {
	public final List<String> errors = new LinkedList<>();

	public List<String> getErrors() {
		return errors;
	}

	@Override
	public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
	}

	@Override
	public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		// An error reads, for example, "missing ; before statement (a.js:3)". getErrors hands out
		// this same list, not a copy.
		errors.add(message + " (" + sourceName + ":" + line + ")");
	}

	@Override
	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
		return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
	}
}
