/*
 * Checks that logging an error with a message code has three effects. It marks the shared logger
 * as having errors and queues an issue message holding only the code's fixed text. It also writes
 * both the code and the passed detail text to the logger's log file.
 */
package lorlerix.analysis.utils;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import unnamed.LogMessage;

public class LoggerQueueSingletonTest {

	@Test
	public void errorBecomesIssueMessageWithCodeTextAndGoesToLogFile() throws Exception {
		LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
		logger.error(MessageCode.EUA210, "", "node exited with 1", LoggerQueueSingletonTest.class);

		assertTrue(logger.hasErrors());
		assertTrue(logger.getMessages().stream().anyMatch(m -> m.isIssue() && !m.hasDetails()
				&& m.message.equals("[EUA210]: Effective Usage Analysis will not run if node.js is unavailable.")));
		String log = new String(Files.readAllBytes(logger.getFilename()));
		assertTrue(log.contains("[EUA210]") && log.contains("node exited with 1"));
	}
}
