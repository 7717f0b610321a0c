/*
 * Builds one call graph for a small app and its node_modules library, once for the whole class.
 * The tests check printed edges, paths from the entry to a library function, naming of the
 * function on a line, dot output, and the per-thread flag for calls through require bindings.
 * Nodes print as a module name, or module.function:line. A module's name is its path without
 * extension, with slashes turned into underscores, as in node_modules_lib_merge. Tests that need
 * other sources rewrite files in the shared app folder and build separate graphs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

public class CallGraphBuilderTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once in buildApp and shared by every test; later tests add files to the same app folder.
     */
    private static File app;
    private static File index;
    private static File lib;
    private static CallGraph graph;

    /**
     * Files.write truncates an existing file, so calls.js can be rewritten between builds in one
     * test.
     */
    private static File write(String path, String... lines) throws Exception {
        File file = new File(app, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /**
     * main is the entry, and files is the set of sources the builder may read; processing starts
     * from the processor's root node.
     */
    private static CallGraph build(File main, File... files) throws Exception {
        CallGraphProcessor processor = CallGraphBuilder.build(app, Collections.singleton(main), new HashSet<>(Arrays.asList(files)));
        return processor.process(processor.getRootNode(), true);
    }

    @BeforeClass
    public static void buildApp() throws Exception {
        app = tmp.newFolder("app");
        index = write("index.js",
                "import { run } from './helper';",
                "run({ a: 1 });");
        File helper = write("helper.js",
                "const { merge } = require('lib');",
                "exports.run = (x) => merge({}, x);");
        write("node_modules/lib/package.json", "{\"name\": \"lib\", \"main\": \"merge.js\"}");
        lib = write("node_modules/lib/merge.js",
                "function inner(t, s) { return Object.assign(t, s); }",
                "function unused() { return inner(); }",
                "module.exports = {",
                "  merge: function (t, s) {",
                "    return inner(t, s);",
                "  }",
                "};");
        graph = build(index, index, helper, lib);
    }

    private List<List<String>> paths(LineNumberElement target) {
        // The source is index.js with no named elements; each found path becomes the list of
        // library method names of its nodes.
        List<List<CallGraphNode>> paths = new PathFinder(new LineNumberElement(app, index, new HashSet<>(), 0, Integer.MAX_VALUE), target, graph).find();
        return paths.stream().map(p -> p.stream().map(n -> n.getNodeMethod().getLibraryMethod().getName()).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    public void graphHoldsTheCallsFromTheMain() {
        String text = graph.toString();
        assertTrue(text, text.contains("FakeRoot -> index"));
        assertTrue(text, text.contains("index -> helper helper.run:2"));
        assertTrue(text, text.contains("helper.run:2 -> node_modules_lib_merge.merge:4"));
        assertTrue(text, text.contains("node_modules_lib_merge.merge:4 -> node_modules_lib_merge.inner:1"));
        // unused calls inner but is never reached from the entry, so it does not appear in the
        // graph.
        assertFalse(text, text.contains("unused"));
    }

    @Test
    public void pathsRunFromTheSourceToTheTarget() {
        List<String> expected = Arrays.asList("index", "run", "merge", "inner");
        // Two different last-argument pairs give the same single path to inner, while unused has
        // no path because it is not in the graph.
        assertEquals(Collections.singletonList(expected), paths(new LineNumberElement(app, lib, Collections.singleton("merge.js:inner"), 0, 0)));
        assertEquals(Collections.singletonList(expected), paths(new LineNumberElement(app, lib, Collections.singleton("merge.js:inner"), 1, 1)));
        assertEquals(Collections.emptyList(), paths(new LineNumberElement(app, lib, Collections.singleton("merge.js:unused"), 2, 2)));
    }

    @Test
    public void nameGetterNamesTheFunctionOnTheLine() throws Exception {
        Set<Element> merge = new NameGetter("4", lib.getPath(), "LINE", app.toURI().toString()).find();
        assertEquals("merge", merge.iterator().next().Name);
        Set<Element> top = new NameGetter("0", lib.getPath(), "LINE", app.toURI().toString()).find();
        assertEquals("node_modules_lib_merge", top.iterator().next().Name);
    }

    @Test
    public void dumpWritesTheNodes() throws Exception {
        File dot = tmp.newFile("graph.dot");
        CallGraphDumper.dump(graph, dot.getPath());
        String text = new String(Files.readAllBytes(dot.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("digraph"));
        // Node names are quoted and each edge ends with a semicolon.
        assertTrue(text, text.contains("\"helper.run:2\" -> \"node_modules_lib_merge.merge:4\";"));
    }

    @Test
    public void classMethodsAndCallbacksGivenToBuiltinsAreCalled() throws Exception {
        File main = write("classes.js",
                "import { merge } from 'lib';",
                "class S { run(a) { return merge({}, a); } }",
                "[1].forEach(() => new S().run({}));");
        String text = build(main, main, lib).toString();
        assertTrue(text, text.matches("(?s).*classes.anonymous:3 -> .*classes.run:2.*"));
        assertTrue(text, text.contains("classes.run:2 -> node_modules_lib_merge.merge:4"));
    }

    @Test
    public void onlyCallsThroughRequireBindingsWithoutTargetAreRecorded() throws Exception {
        write("node_modules/other/index.js", "exports.go = function () {};");
        // calls.js requires both libraries but calls neither; x.y() goes through a parameter, not
        // a require binding.
        File main = write("calls.js",
                "const other = require('other');",
                "const lib = require('lib');",
                "console.log(JSON.parse('1'));",
                "function unknown(x) { x.y(); }",
                "unknown({});");
        String thread = Thread.currentThread().getName();
        // The flag and node map are static and keyed by thread, so they are reset before each
        // build that is checked.
        CallGraphTargets.setThreadFlag(thread, false);
        CallGraphTargets.nodesByThread.clear();
        build(main, main, lib);
        assertFalse(CallGraphTargets.getThreadFlag(thread));

        // Rewrites calls.js to call other.go; other's index.js is not among the files given to the
        // builder.
        write("calls.js", "const other = require('other');", "other.go();");
        CallGraph missing = build(main, main, lib);
        assertTrue(CallGraphTargets.getThreadFlag(thread));
        assertEquals("[calls]", CallGraphTargets.nodesByThread.get(thread).toString());
        assertTrue(missing.toString(), missing.toString().contains("calls -> node_modules_other_index.go:0"));

        CallGraphTargets.setThreadFlag(thread, false);
        CallGraphTargets.nodesByThread.clear();
        write("calls.js", "const lib = require('lib');", "lib.merge({}, {});", "lib.nothere();");
        assertTrue(build(main, main, lib).toString().contains("node_modules_lib_merge.nothere:0"));
        assertTrue(CallGraphTargets.getThreadFlag(thread));
    }
}
