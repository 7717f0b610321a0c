/*
 * Starts one command with ProcessBuilder in a given directory, drains its standard output on a
 * single-thread executor and waits up to 15 minutes. failed is set on a timeout, an interrupt or a
 * non-zero exit, and errorOutput receives the stderr file's text once execute returns.
 * getExitValue only answers once the process has finished.
 */
package unnamed;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

/**
 * Runs one command synchronously, returns the lines of its stdout and writes its stderr to
 * error.log in the JVM's working directory.
 */
public class ProcessRunner {

	private String workingDir;
	private String[] command;
	private long timeoutMinutes;
	/**
	 * Read by callers after execute; it becomes true after a timeout, an interrupt or a non-zero
	 * exit.
	 */
	public boolean failed;
	private Process process;
	private File errorLog;
	/**
	 * Stays null when no error log existed after the run.
	 */
	public String errorOutput;

	public ProcessRunner(String dir, String[] args) {
		this(dir, args, (byte) 0);
	}
	
	/**
	 * The minutes argument is not used; the timeout is fixed at 15 minutes.
	 */
	private ProcessRunner(String dir, String[] args, byte minutes) {
		this.failed = false;
		this.process = null;
        this.errorLog = new File("error.log");
		this.workingDir = dir;
		this.command = args;
		this.timeoutMinutes = 15L;
    }

	public final List execute() throws IOException {
		LinkedList outLines = new LinkedList();
		ProcessBuilder processBuilder = new ProcessBuilder(this.command);
		// On Windows the working directory goes through toShortPath, which only changes paths of
		// 256 characters or more.
		if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
			this.workingDir = toShortPath(this.workingDir);
		}

		processBuilder.directory(new File(this.workingDir));
		// Redirecting to a file replaces any earlier contents, so errorOutput reflects only this
		// run.
		processBuilder.redirectError(errorLog);


		this.process = processBuilder.start();
		ExecutorService outGobbler = Executors.newFixedThreadPool(1);
		InputStreamReader outReader = new InputStreamReader(this.process.getInputStream());
		BufferedReader input = new BufferedReader(outReader);
		// The child's standard output is read while it runs, so a full pipe cannot stall it.
		outGobbler.submit(() -> input.lines().forEach(outLines::add));
		outGobbler.shutdown();

		try {
			// A command still running at the timeout is failed and destroyed below.
			if (!this.process.waitFor(this.timeoutMinutes, TimeUnit.MINUTES)) {
				this.failed = true;
			} else {
				// After the process exits, the reader thread gets up to another 15 minutes to
				// finish collecting output.
				outGobbler.awaitTermination(this.timeoutMinutes, TimeUnit.MINUTES);
			}
		} catch (InterruptedException e) {
			this.failed = true;
			LoggerQueueSingleton.getInstance().error(MessageCode.EUA230, "",
					"Command Line Process Error InterruptedException",
					ProcessRunner.class);
		}
		if (this.errorLog.exists()) {
			this.errorOutput = String.join(System.lineSeparator(), Files.readAllLines(this.errorLog.toPath()));
		}

		// A timed-out process still alive is destroyed and its error log kept; the other branch
		// deletes the log after errorOutput has been read.
		if (this.process.isAlive() && this.failed) {
			LoggerQueueSingleton.getInstance().error(MessageCode.EUA230, "",
					"Command Line Process Error this.processStart.isAlive()",
					ProcessRunner.class);
			this.process.destroy();
			return outLines;
		} else {
			// Reached after a normal exit, or after a timeout or interrupt once the process is
			// gone; exit code 0 leaves failed as it was.
			if (this.getExitValue() != 0) {
				this.failed = true;
			}

			this.deleteErrorLog();
			return outLines;
		}
	}

	private void deleteErrorLog() {
		if (this.errorLog.isFile()) {
			try {
				FileReader fr = new FileReader(this.errorLog);
				BufferedReader br = new BufferedReader(fr);

				while(br.readLine() != null) {
				}

				fr.close();
			} catch (Exception e) {
			} finally {
				try {
					FileUtils.forceDelete(this.errorLog);
				} catch (IOException ignored) {
				}

			}

		}
	}

	// Shortens a path that is too long for Windows, walking up to the nearest ancestor that can be shortened
	private static String toShortPath(String longPath) {
		File file = new File(longPath);
		String shortPath = null;
		if (StringUtils.isNotEmpty(getShortPathName(file.getAbsolutePath()))) {
			return getShortPathName(file.getAbsolutePath());
		} else {
			// Each pass moves one level up and prepends the last path component to shortPath: if
			// P\x\y cannot be shortened but its ancestor P shortens to S, the result is S\x\y. At
			// the latest the loop stops at an ancestor shorter than 256 characters, which
			// getShortPathName returns unchanged.
			for(; StringUtils.isEmpty(getShortPathName(file.getAbsolutePath())); file = file.getParentFile()) {
				String absolutePath = file.getAbsolutePath();
				if (StringUtils.isNotEmpty(shortPath)) {
					shortPath = absolutePath.substring(absolutePath.lastIndexOf("\\")) + shortPath;
				} else {
					shortPath = absolutePath.substring(absolutePath.lastIndexOf("\\"));
				}
			}

			return getShortPathName(file.getAbsolutePath()) + shortPath;
		}
	}

	private static String getShortPathName(String longPath) {
		if (longPath.length() >= 256) {
			char[] shortPathChars = new char[256];
			// If the Windows call writes nothing, the zero-filled buffer yields an empty string,
			// which toShortPath treats as failure.
			Kernel32.INSTANCE.GetShortPathName(longPath, shortPathChars, 256);
			return Native.toString(shortPathChars);
		} else {
			return longPath;
		}
	}

	public final int getExitValue() {
		// Returns 0 before any process has started; Process.exitValue throws
		// IllegalThreadStateException while the process is still running.
		return this.process != null ? this.process.exitValue() : 0;
	}
}
