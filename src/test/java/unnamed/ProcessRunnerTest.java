package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProcessRunnerTest {

	@Test
	public void commandExitingNonZeroIsFailed() throws Exception {
		ProcessRunner failing = new ProcessRunner(".", new String[] {"sh", "-c", "exit 3"});
		failing.execute();
		assertTrue(failing.failed);

		ProcessRunner passing = new ProcessRunner(".", new String[] {"true"});
		passing.execute();
		assertFalse(passing.failed);
	}
}
