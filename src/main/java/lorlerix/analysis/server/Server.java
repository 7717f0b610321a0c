package lorlerix.analysis.server;

import java.io.IOException;
import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import unnamed.ServerException;

/**
 * The vulnerability service; the library's caller hands it in.
 */
public interface Server {

	/**
	 * The vulnerable elements of those of the dependencies that the service knows, by sha1.
	 */
	AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencies) throws IOException, ServerException;
}
