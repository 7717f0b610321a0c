/*
 * An immutable step of a vulnerability trace. It records whether the code is the project's or a
 * library's, plus the method, file, line and the step's position. All five fields are final and
 * set only by the constructor.
 */
package org.lorlerix.agent.via.api;

/**
 * One call of a trace; order is its place from the project's side, starting at 0.
 */
public class CodeInvocation {
	private final InvocationType invocationType;
	private final String methodName;
	private final String fileName;
	private final int lineNumber;
	private final int order;

	public CodeInvocation(InvocationType invocationType, String methodName, String fileName, int lineNumber, int order) {
		this.invocationType = invocationType;
		this.methodName = methodName;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.order = order;
	}

	public InvocationType getInvocationType() {
		return invocationType;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getOrder() {
		return order;
	}
}
