/*
 * One shared log for the whole process. Info lines go to analysis.log under lorlerix/logs in the
 * Java temp folder, and to the console when debug is on. Errors are written to the same file and
 * also kept in a concurrent queue as issue messages, which hasErrors and getMessages read. Every
 * write passes through one synchronized method, so callers on any thread can log.
 */
package lorlerix.analysis.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.LogMessage;

/**
 * The analysis log: every line goes to the log file, with debug on to the console too, and
 * errors are kept as issue messages.
 */
public class LoggerQueueSingleton {
	private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

	private final Path lorlerixPath = Paths.get(System.getProperty("java.io.tmpdir"), "lorlerix");
	private final Path filename = lorlerixPath.resolve("logs").resolve("analysis.log");
	private final Collection<LogMessage> messages = new ConcurrentLinkedQueue<>();
	/**
	 * Declared volatile, so a setDebug call on one thread is seen by threads that log afterwards.
	 */
	private volatile boolean debug = false;

	private LoggerQueueSingleton() {
	}

	public static LoggerQueueSingleton getInstance() {
		return INSTANCE;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * The working folder; the analysis writes under its out folder.
	 */
	public Path getLorlerixPath() {
		return lorlerixPath;
	}

	public Path getFilename() {
		return filename;
	}

	public void infoWithDebug(String message, Class source) {
		String line = "INFO " + source.getSimpleName() + " " + message;
		if (debug) {
			System.out.println(line);
		}
		write(line);
	}

	public void error(MessageCode code, String details, String message, Class source) {
		messages.add(new LogMessage(true, details, code.toString()));
		write("ERROR " + source.getSimpleName() + " " + code + " " + details + " " + message);
	}

	public boolean hasErrors() {
		return messages.stream().anyMatch(LogMessage::isIssue);
	}

	public Collection<LogMessage> getMessages() {
		return messages;
	}

	/**
	 * Synchronized, so each line from concurrent callers is appended whole and in turn. The logs
	 * folder is created on every write in case it was removed. If the file cannot be written, the
	 * line goes to stderr, so an IOException never reaches the caller of infoWithDebug or error.
	 */
	private synchronized void write(String line) {
		try {
			Files.createDirectories(filename.getParent());
			Files.write(filename, (LocalDateTime.now() + " " + line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println(line);
		}
	}
}
