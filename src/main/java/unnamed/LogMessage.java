package unnamed;

import org.apache.commons.lang.StringUtils;

/**
 * One message of an analysis: an issue carries the code's text as its message.
 */
public class LogMessage {
	/**
	 * Read through isIssue().
	 */
	final boolean issue;
	public final String details;
	public final String message;

	public LogMessage(boolean issue, String details, String message) {
		this.issue = issue;
		this.details = details;
		this.message = message;
	}

	public boolean isIssue() {
		return issue;
	}

	/**
	 * Null, empty or whitespace-only details count as none.
	 */
	public boolean hasDetails() {
		return StringUtils.isNotBlank(details);
	}
}
