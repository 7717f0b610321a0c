/*
 * Builds a Graphviz DOT digraph of JavaScript module dependencies by walking outward from a
 * project root path. buildGraph drains a work set of paths, loads each one into
 * DependencyRegistry, and resolves every named dependency either as an existing file or through
 * node_modules lookup via resolveModule and resolveFile. Edges are kept only for targets whose
 * package.json hash is allowed, and markResolved feeds new targets back into the work set. The
 * finished DOT text is left in dotGraph.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public final class DependencyGraphBuilder {
	/**
	 * Stays null until buildGraph completes, then holds the whole DOT document.
	 */
	public String dotGraph = null;

	private Set seenPaths = new HashSet();
	private Set processedPaths = new HashSet();
	/**
	 * Work set of paths still to load; being a HashSet, the order in which paths are taken is not
	 * defined.
	 */
	private Set pendingPaths = new HashSet();
	/**
	 * Every path ever queued during one build, so that markResolved queues each path at most once.
	 */
	private Set resolvedPaths = new HashSet();

	public DependencyGraphBuilder() {
		this.dotGraph = null;
	}

	public final void buildGraph(String projectRoot, Set allowedHashes) throws IOException {
		this.processedPaths.clear();
		this.seenPaths.clear();
		this.resolvedPaths.clear();

		// The root itself if it is a directory, else its parent; resolveModule uses it as the
		// upper bound when climbing for node_modules folders.
		File projectDir = toDirectory(projectRoot);

		this.pendingPaths.add(projectRoot);

		ArrayList edges = new ArrayList();
		// Keeps running until pendingPaths is empty. processedPaths makes sure each path is loaded
		// only once, even if it is queued again.
		while (this.pendingPaths.size() > 0) {
			String entryPath = (String) this.pendingPaths.iterator().next();

			File entryDir = toDirectory(entryPath);
			this.pendingPaths.remove(entryPath);

			if (!this.processedPaths.contains(entryPath)) {
				this.processedPaths.add(entryPath);
				DependencyRegistry.load(entryPath);
				// DependencyRegistry keeps its results in static fields, and the copy keeps the
				// addAll below from changing the registry's own set.
				Set dependencies = new HashSet(DependencyRegistry.dependencies);

				dependencies.addAll(DependencyRegistry.extraDependencies());

				for (String dependency : (Set<String>) dependencies) {
					// Quotes are stripped, so 'lodash' becomes lodash before lookup.
					String dependencyKey = dependency.replace("\'", "");
					File resolvedFile = new File(dependencyKey);
					// Receives the canonical path of the file actually found, which becomes the
					// edge target; on the node_modules route resolvedDependency is only that
					// file's parent directory.
					StringBuilder sb = new StringBuilder();
					String resolvedDependency;
					if (resolvedFile.exists()) {
						resolvedDependency = resolvedFile.getCanonicalPath();
						sb.append(resolvedDependency);
						dependencyKey = resolvedDependency;
					} else {
						resolvedDependency = resolveModule(projectDir, entryDir, dependencyKey, sb);
					}

					if (resolvedDependency != null) {
						// The hash is read from the nearest package.json above the resolved path,
						// not necessarily the dependency's own file.
						File depPackageDir = findPackageRoot(new File(resolvedDependency));
						File depPackageJson = new File(depPackageDir, "package.json");
						String declaredHash = null;
						if (depPackageJson.isFile()) {
							String packageJson = FileUtils.readFileToString(depPackageJson);
							JSONObject parsed = new JSONObject(packageJson);
							if (parsed.has("_shasum")) {
								declaredHash = parsed.getString("_shasum");
							}
						}

						// An edge is recorded and the target queued only when its package.json
						// declares a _shasum found in allowedHashes; a null hash passes only if
						// allowedHashes contains null. Paths already in resolvedPaths still add
						// their edges but are not queued again.
						if (allowedHashes.contains(declaredHash)) {
							if (DependencyRegistry.labels.containsKey(dependencyKey)) {
								// The edge source is the registry label of the key, so a
								// dependency without a label is still queued but draws no edge,
								// e.g. "app"->"/p/node_modules/x/index.js".
								String edge = "\"" + (String) DependencyRegistry.labels.get(dependencyKey) + "\"->" + "\""
										+ sb.toString() + "\"";
								if (!edges.contains(edge)) {
									edges.add(edge);
								}
							}

							File resolvedDependencyFile = new File(resolvedDependency);
							// If the target lies outside the entry's package root, URI.relativize
							// returns it unchanged, so its whole path is searched for
							// node_modules.
							URI relativeDependency = findPackageRoot(entryDir)
									.toURI().relativize(resolvedDependencyFile.toURI());
							boolean inNodeModules = relativeDependency.getPath().contains("node_modules");
							// Targets outside node_modules are always followed; those inside are
							// followed only when their package.json declared a hash.
							if (!inNodeModules) {
								this.markResolved(resolvedDependency);
							} else if (declaredHash != null) {
								this.markResolved(resolvedDependency);
							}
						}
					}
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("digraph \"DirectedGraph\" {\r\n" + "graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];"
						+ "center=true;"
						+ "fontsize=6;"
						+ "node [ color=blue,shape=\"box\""
						+ "fontsize=6,"
						+ "fontcolor=black,"
						+ "fontname=Arial];"
						+ "edge [ color=black,"
						+ "fontsize=6,"
						+ "fontcolor=black,"
						+ "fontname=Arial]; "
						+ "\r\n");

		// Edges come out in the order they were first found.
		edges.forEach((x) -> {
			sb.append(x + "\r\n");
		});

		sb.append("}");
		this.dotGraph = sb.toString();
	}

	private void markResolved(String resolvedDependency) {
		// Set.add returns false for a path seen before, which stops it being queued twice.
		if (this.resolvedPaths.add(resolvedDependency)) {
			this.pendingPaths.add(resolvedDependency);
		}
	}

	private static File findPackageRoot(File dependencyFile) {
		File currentDir = dependencyFile;

		// Climbs parent directories until one holds a package.json file.
		for (File packageJson = new File(currentDir, "package.json"); !packageJson.isFile(); packageJson = new File(currentDir, "package.json")) {
			currentDir = currentDir.getParentFile();
		}

		return currentDir;
	}

	/**
	 * Returns the package.json itself, or null when the start directory does not exist or the
	 * climb runs past the filesystem root.
	 */
	private static File findPackageJson(File dependencyDir) {
		File currentDir = dependencyDir;

		while (currentDir.exists()) {
			File packageJson = new File(currentDir, "package.json");
			if (packageJson.exists()) {
				return packageJson;
			}

			currentDir = currentDir.getParentFile();
			if (currentDir == null) {
				break;
			}
		}

		return null;
	}

	private static File toDirectory(String dependencyPath) {
		File dependencyFile = new File(dependencyPath);
		// A file path yields its directory, so entry paths can name either a file or a folder.
		return dependencyFile.isDirectory() ? dependencyFile : dependencyFile.getParentFile();
	}

	// Looks the dependency up relative to the entry directory and in every node_modules folder up to the project root.
	private static String resolveModule(File projectRoot, File entryDir, String dependency, StringBuilder sb)
			throws IOException {
		LinkedList nodeModulesDirs = new LinkedList();
		File currentDir = entryDir;

		String resolved;
		// The check compares path strings, so with root /p and entry /p/src/lib the candidates are
		// /p/src/lib/node_modules, /p/src/node_modules and /p/node_modules.
		for (resolved = projectRoot.getCanonicalPath(); currentDir.getCanonicalPath()
				.startsWith(resolved); currentDir = currentDir.getParentFile()) {
			// A path with no name elements is the filesystem root, where the climb has to stop.
			if (currentDir.toPath().getNameCount() <= 0) {
				break;
			}

			// A folder already named node_modules gets no nested node_modules candidate.
			if (!currentDir.getName().equals("node_modules")) {
				nodeModulesDirs.add(new File(currentDir, "node_modules"));
			}
		}

		for (File nodeModulesDir : (LinkedList<File>) nodeModulesDirs) {
			resolved = resolveFile(new File(entryDir, dependency), sb);
			if (resolved != null) {
				return resolved;
			}

			File moduleDir = new File(nodeModulesDir, dependency);
			resolved = null;
			File packageJson = findPackageJson(moduleDir);
			if (packageJson != null && packageJson.isFile()) {
				String packageJsonText = FileUtils.readFileToString(packageJson);
				JSONObject packageObj = new JSONObject(packageJsonText);
				// A package.json with no main field names index.js, as Node.js takes it.
				String mainFile = packageObj.optString("main", "index.js");
				// The main entry goes through the same extension fallback as a plain file.
				resolved = resolveFile(new File(moduleDir, mainFile), sb);
			}

			if (resolved != null) {
				return resolved;
			}
		}

		return null;
	}

	/**
	 * Tries the exact path, then .js, then .json; for /x/utils with only /x/utils.js present, sb
	 * gets /x/utils.js and /x is returned.
	 */
	private static String resolveFile(File candidate, StringBuilder sb) throws IOException {
		if (candidate.isFile()) {
			sb.append(candidate.getCanonicalPath());
			return candidate.getParent();
		} else {
			File jsFile = new File(candidate + ".js");
			if (jsFile.isFile()) {
				sb.append(jsFile.getCanonicalPath());
				return jsFile.getParent();
			} else {
				File jsonFile = new File(candidate + ".json");
				if (jsonFile.isFile()) {
					sb.append(jsonFile.getCanonicalPath());
					return jsonFile.getParent();
				} else {
					return null;
				}
			}
		}
	}
}
