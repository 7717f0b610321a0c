/*
 * Two helpers: one groups the nodes of a dependency tree by sha1, the other turns a path into an
 * absolute File.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

public class Utils {

	/**
	 * Groups the dependencies and all their descendants by sha1.
	 */
	public Map<String, List<DependencyInfo>> groupDependencies(Collection dependencies) {
		Map<String, List<DependencyInfo>> groups = new HashMap<>();
		for (DependencyInfo dependency : (Collection<DependencyInfo>) dependencies) {
			// Recurses into the children and merges their groups into this map. A library found at
			// several places in the tree therefore has every occurrence listed under its sha1.
			groups.computeIfAbsent(dependency.getSha1(), sha1 -> new LinkedList<>()).add(dependency);
			groupDependencies(dependency.getChildren()).forEach((sha1, children) ->
					groups.computeIfAbsent(sha1, key -> new LinkedList<>()).addAll(children));
		}
		return groups;
	}

	public static File resolveFile(String path) {
		return new File(path).getAbsoluteFile();
	}
}
