package lorlerix.analysis.vulnerabilities;

import java.util.Collection;

import lorlerix.analysis.server.Server;

/**
 * An effective usage analysis: sets on each dependency its vulnerability analysis result and
 * returns the issue messages.
 */
public interface VulnerabilitiesAnalysis {

	/**
	 * debug is a boxed Boolean, so an implementation has to allow for null.
	 */
	Collection runAnalysis(Server server, String targetFilePath, Collection dependencies, Boolean debug);

	Collection runAnalysis(Server server, String targetFilePath, Collection dependencies);
}
