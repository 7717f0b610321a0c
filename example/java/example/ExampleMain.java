/*
 * Builds a two-level dependency tree for the Node project under project/ and runs the call-graph
 * analysis over it, with vulnerabilities read from vulnerabilities.json. It then prints the
 * returned issue collection and whatever result each dependency holds. The analysis gets the same
 * DependencyInfo objects that print walks afterwards, so per-library results are read back from
 * those objects rather than from the return value.
 */
package example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerabilityTrace;
import org.lorlerix.agent.via.api.VulnerableElement;

import lorlerix.analysis.server.FileVulnerabilityServer;
import unnamed.JsCallGraphAnalyzer;

/**
 * Runs the analysis on the Node project in project/ (its main file calls greeter, which calls
 * templater) with the service stand-in reading vulnerabilities.json, and prints each library's
 * result. Run from example/.
 */
public class ExampleMain {

    public static void main(String[] args) throws IOException {
        // Resolved against the working directory, so the project path and every package.json path
        // built from it are absolute.
        File project = new File("project").getAbsoluteFile();
        List<DependencyInfo> dependencies = dependencies(project);
        // The returned collection is a raw type and is only printed through its toString.
        Collection messages = new JsCallGraphAnalyzer().runAnalysis(
                new FileVulnerabilityServer(Paths.get("vulnerabilities.json")), project.getPath(), dependencies);
        print(dependencies);
        System.out.println("Issues: " + messages);
    }

    /**
     * The project's dependency tree: greeter, and below it templater.
     */
    static List<DependencyInfo> dependencies(File project) throws IOException {
        DependencyInfo greeter = library(project, "greeter");
        // Only greeter is at the top level; templater is reached solely as its child, which is why
        // print recurses.
        greeter.setChildren(List.of(library(project, "templater")));
        return List.of(greeter);
    }

    private static DependencyInfo library(File project, String name) throws IOException {
        File packageJson = new File(project, "node_modules/" + name + "/package.json");
        // The SHA-1 comes from the installed package.json's _shasum key; a missing file raises an
        // IOException and a missing key a JSONException.
        String sha1 = new JSONObject(Files.readString(packageJson.toPath())).getString("_shasum");
        return new DependencyInfo(name, sha1, packageJson.getPath());
    }

    private static void print(Collection<DependencyInfo> dependencies) {
        for (DependencyInfo dependency : dependencies) {
            System.out.println(dependency.getArtifactId() + " (" + dependency.getSha1() + ")");
            VulnerabilityAnalysisResult result = dependency.getVulnerabilityAnalysisResult();
            if (result == null) {
                System.out.println("  not analysed");
            } else {
                // The elements for each vulnerability are looked up in the second map under the
                // same key.
                result.getVulnerableElementsStatus().forEach((vulnerability, status) -> {
                    System.out.println("  " + vulnerability + ": " + status);
                    for (VulnerableElement element : result.getVulnerableElements().get(vulnerability)) {
                        System.out.println("    reached " + element.getElement());
                        for (VulnerabilityTrace trace : element.getVulnerabilityTraces()) {
                            System.out.println("      trace:");
                            for (CodeInvocation call : trace.getCodeInvocations()) {
                                System.out.println("        " + call.getOrder() + " " + call.getInvocationType() + " "
                                        + call.getMethodName() + " " + call.getFileName() + ":" + call.getLineNumber());
                            }
                        }
                    }
                });
            }
            // Children print after all of the parent's results, depth first, at the same
            // indentation as the parent.
            print(dependency.getChildren());
        }
    }
}
