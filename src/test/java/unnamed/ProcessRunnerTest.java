/*
 * Runs real shell commands through ProcessRunner and checks that a non-zero exit or a timeout sets
 * the public failed flag, and that a successful run returns its output lines in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class ProcessRunnerTest {

	@Test
	public void commandExitingNonZeroIsFailed() throws Exception {
		ProcessRunner failing = new ProcessRunner(".", new String[] {"sh", "-c", "exit 3"});
		failing.execute();
		assertTrue(failing.failed);

		ProcessRunner passing = new ProcessRunner(".", new String[] {"sh", "-c", "echo one; echo two"});
		assertEquals(List.of("one", "two"), passing.execute());
		assertFalse(passing.failed);
	}

	@Test
	public void commandRunningPastTheTimeoutIsFailedAndEnded() throws Exception {
		ProcessRunner slow = new ProcessRunner(".", new String[] {"sleep", "30"});
		// The private timeout is set to zero minutes by reflection, so a 30-second sleep overruns
		// it at once.
		Field timeout = ProcessRunner.class.getDeclaredField("timeoutMinutes");
		timeout.setAccessible(true);
		timeout.setLong(slow, 0);
		Field process = ProcessRunner.class.getDeclaredField("process");
		process.setAccessible(true);

		slow.execute();
		assertTrue(slow.failed);
		// waitFor returning true within 10 seconds shows that the runner ended the process instead
		// of leaving it to sleep for the full 30 seconds.
		assertTrue(((Process) process.get(slow)).waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
	}
}
