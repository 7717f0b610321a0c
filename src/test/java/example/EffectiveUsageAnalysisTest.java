/*
 * Runs the analyser end to end, both on the example project and on projects built in temporary
 * folders. It then checks two things: the status each vulnerability gets on the dependency tree,
 * and the issue codes the run returns. Every test goes through analyse, which empties the shared
 * log queue first, so the returned issues belong to that run alone. Results are read back from the
 * DependencyInfo objects passed in, after the run has filled their VulnerabilityAnalysisResult
 * values. Trace file names are made relative to the project folder before they are compared.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerableElement;

import lorlerix.analysis.server.FileVulnerabilityServer;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import unnamed.JsCallGraphAnalyzer;

import static org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status.FAILURE;
import static org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE;
import static org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status.SUCCESS;

/**
 * The analysis run on the example project (the tests' working directory is example/).
 */
public class EffectiveUsageAnalysisTest {
	/**
	 * Absolute, so the trace file names reported by the analysis can be relativized against it in
	 * the assertions.
	 */
	private final File project = new File("project").getAbsoluteFile();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * dataFile may be relative, as with vulnerabilities.json, or an absolute temporary path. The
	 * returned collection holds the issue messages that assertIssue matches by their bracketed
	 * code prefix.
	 */
	private Collection<String> analyse(String projectPath, String dataFile, List<DependencyInfo> dependencies) {
		// the log keeps the issues of earlier runs in this JVM
		LoggerQueueSingleton.getInstance().getMessages().clear();
		return new JsCallGraphAnalyzer().runAnalysis(new FileVulnerabilityServer(Paths.get(dataFile)), projectPath, dependencies);
	}

	@Test
	public void reachedFunctionHasTraceFromMainFileUncalledOneNoneAndUnlistedElementsTheirStatus() throws Exception {
		// The tests read element 0 of this list as the greeter result and its first child as the
		// templater result, so the order ExampleMain builds matters here.
		List<DependencyInfo> dependencies = ExampleMain.dependencies(project);
		Collection<String> issues = analyse(project.getPath(), "vulnerabilities.json", dependencies);

		// A clean run on the example reports no issues at all; if it does, the failure message
		// prints them.
		assertTrue(issues.toString(), issues.isEmpty());
		VulnerabilityAnalysisResult greeter = dependencies.get(0).getVulnerabilityAnalysisResult();
		// EXAMPLE-3 gets NO_ELEMENTS_IN_DATABASE instead of SUCCESS, which keeps a vulnerability
		// with nothing listed apart from one that is listed but not reached.
		assertEquals(Map.of("EXAMPLE-3", NO_ELEMENTS_IN_DATABASE), greeter.getVulnerableElementsStatus());
		VulnerabilityAnalysisResult templater = dependencies.get(0).getChildren().iterator().next().getVulnerabilityAnalysisResult();
		assertEquals(Map.of("EXAMPLE-1", SUCCESS, "EXAMPLE-2", SUCCESS), templater.getVulnerableElementsStatus());
		// EXAMPLE-2 is analysed with SUCCESS yet reaches nothing, so an empty element list means
		// "not reached", not "failed".
		assertTrue(templater.getVulnerableElements().get("EXAMPLE-2").isEmpty());
		Collection<VulnerableElement> reached = templater.getVulnerableElements().get("EXAMPLE-1");
		// Exactly one element of EXAMPLE-1 is reached, named as file path inside the library, a
		// colon, then the function name.
		assertEquals(1, reached.size());
		VulnerableElement render = reached.iterator().next();
		assertEquals("lib/render.js:render", render.getElement());
		assertEquals(List.of("0 APPLICATION index index.js:0", "1 APPLICATION main index.js:3",
				"2 EXTENSION greet node_modules/greeter/index.js:3", "3 EXTENSION render node_modules/templater/lib/render.js:1"),
				render.getVulnerabilityTraces().get(0).getCodeInvocations().stream()
				.map(call -> call.getOrder() + " " + call.getInvocationType() + " " + call.getMethodName() + " "
						+ project.toPath().relativize(Paths.get(call.getFileName())) + ":" + call.getLineNumber())
				.collect(Collectors.toList()));
	}

	@Test
	public void callGraphThatCannotBeBuiltFailsTheVulnerabilities() throws Exception {
		// A copy of the example whose index.js is overwritten with code that cannot be parsed, so
		// no call graph can be built.
		File broken = temp.newFolder("broken");
		FileUtils.copyDirectory(project, broken);
		Files.writeString(broken.toPath().resolve("index.js"), "function (");
		List<DependencyInfo> dependencies = ExampleMain.dependencies(broken);

		// The run reports EUA115, and each of templater's vulnerabilities becomes FAILURE instead
		// of being left unresolved.
		assertIssue("[EUA115]", analyse(broken.getPath(), "vulnerabilities.json", dependencies));
		assertEquals(Map.of("EXAMPLE-1", FAILURE, "EXAMPLE-2", FAILURE), dependencies.get(0).getChildren().iterator().next()
				.getVulnerabilityAnalysisResult().getVulnerableElementsStatus());
	}

	@Test
	public void incompleteCallGraphFailsEveryVulnerabilityOfTheLibraryAlsoFromTheCache() throws Exception {
		// A small app in which index.js requires a local util module, mini-merge and other. Of
		// mini-merge only merge is called, and other itself requires mini-merge again.
		File app = temp.newFolder("incomplete");
		Files.createDirectories(app.toPath().resolve("lib"));
		Files.createDirectories(app.toPath().resolve("node_modules/mini-merge"));
		Files.writeString(app.toPath().resolve("package.json"), "{\"main\": \"index.js\"}");
		Files.writeString(app.toPath().resolve("index.js"), "var util = require('./lib/util');\nvar merge = require('mini-merge');\n"
				+ "var other = require('other');\nutil.run();\nmerge.merge({}, {});\n");
		Files.writeString(app.toPath().resolve("lib/util.js"), "exports.run = function () {};\n");
		// The _shasum values aa and bb are what tie each package to a key of the data file written
		// below.
		Files.writeString(app.toPath().resolve("node_modules/mini-merge/package.json"), "{\"main\": \"index.js\", \"_shasum\": \"aa\"}");
		Files.writeString(app.toPath().resolve("node_modules/mini-merge/index.js"), "exports.merge = function (a, b) {};\n"
				+ "exports.unsafeEval = function (s) {};\n");
		Files.createDirectories(app.toPath().resolve("node_modules/other"));
		// other's package.json names no main file.
		Files.writeString(app.toPath().resolve("node_modules/other/package.json"), "{\"_shasum\": \"bb\"}");
		Files.writeString(app.toPath().resolve("node_modules/other/index.js"), "require('mini-merge');\n");
		File data = temp.newFile("data.json");
		// Both vulnerabilities of package aa list the same element, unsafeEval, which nothing in
		// the app calls.
		Files.writeString(data.toPath(), "{\"aa\": [{\"id\": \"V-1\", \"elements\": [\"index.js:unsafeEval\"]},"
				+ " {\"id\": \"V-2\", \"elements\": [\"index.js:unsafeEval\"]}]}");
		DependencyInfo other = new DependencyInfo("other", "bb", app + "/node_modules/other/package.json");
		other.setChildren(List.of(new DependencyInfo("mini-merge", "aa", app + "/node_modules/mini-merge/package.json")));
		// mini-merge is listed twice, as a direct dependency and as a child of other; the
		// assertions read the direct entry at index 0.
		List<DependencyInfo> dependencies = List.of(new DependencyInfo("mini-merge", "aa", app + "/node_modules/mini-merge/package.json"), other);

		Collection<String> issues = analyse(app.getPath(), data.getPath(), dependencies);
		assertIssue("[EUA115]", issues);
		// the path search finds the calls that the graph misses
		assertIssue("[EUA110]", issues);
		VulnerabilityAnalysisResult result = dependencies.get(0).getVulnerabilityAnalysisResult();
		// V-2 shares V-1's element and is FAILURE as well.
		assertEquals(Map.of("V-1", FAILURE, "V-2", FAILURE), result.getVulnerableElementsStatus());
		// each route from the project to the library is a trace of its own
		assertEquals(Set.of(List.of("node_modules/mini-merge/index.js", "index.js"),
				List.of("node_modules/mini-merge/index.js", "node_modules/other/index.js", "index.js")),
				result.getVulnerableElements().get("V-1").iterator().next().getVulnerabilityTraces().stream()
				.map(trace -> trace.getCodeInvocations().stream().map(call -> app.toPath().relativize(Paths.get(call.getFileName())).toString())
						.collect(Collectors.toList()))
				.collect(Collectors.toSet()));
	}

	@Test
	public void spacedPathFolderWithoutPackageJsonAndUnreadableServiceDataEachGiveTheirIssue() throws Exception {
		// A folder whose name contains a space and which holds only an empty package.json object.
		File spaced = temp.newFolder("my project");
		Files.writeString(spaced.toPath().resolve("package.json"), "{}");
		// Made absolute because analyse is given project folders other than the working directory.
		File data = new File("vulnerabilities.json").getAbsoluteFile();
		List<DependencyInfo> dependencies = ExampleMain.dependencies(project);

		// The same dependency list is reused for three runs, and each run breaks one input. The
		// spaced folder gives EUA180, an empty folder with no package.json gives EUA190, and a
		// data file that does not exist gives EUA020.
		assertIssue("[EUA180]", analyse(spaced.getPath(), data.getPath(), dependencies));
		assertIssue("[EUA190]", analyse(temp.newFolder("empty").getPath(), data.getPath(), dependencies));
		assertIssue("[EUA020]", analyse(project.getPath(), temp.getRoot() + "/missing.json", dependencies));
	}

	/**
	 * Passes when any issue starts with the bracketed code; the text after the code is not
	 * checked.
	 */
	private static void assertIssue(String code, Collection<String> issues) {
		assertTrue(issues.toString(), issues.stream().anyMatch(issue -> issue.startsWith(code)));
	}
}
