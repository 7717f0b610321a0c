/*
 * Writes a small node project before each test and checks how it is turned into a dependency
 * graph. index.js requires library a, a's main requires library b, and b names no main file.
 * DependencyGraphBuilder writes dot edges between files, following only libraries whose _shasum is
 * in the allowed set. collectDependencies returns the files and entry-first routes that reach a
 * target. DependencyRegistry.load and findMainFile read the entry's requires and imports and
 * choose a package's main file. DependencyRegistry and DependencyGraph keep their results in
 * static fields that the tests read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyGraphTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private String index;
    private String aMain;
    private String bMain;

    /**
     * Returns the path under the canonical root, the form the edges and labels are compared in.
     */
    private String write(String path, String text) throws Exception {
        File f = new File(root, path);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f.getPath();
    }

    // index.js requires library a, whose main requires library b, which names no main file.
    @Before
    public void project() throws Exception {
        // Canonical so that written paths compare equal to paths resolved by the code under test.
        root = tmp.getRoot().getCanonicalFile();
        write("package.json", "{\"name\":\"p\"}");
        // The content mixes cases: a commented-out require, a URL string, a relative require with
        // double quotes, and an import spread over two lines.
        index = write("index.js", "var a = require('a');\n// require('c')\nvar g = 'http://x'; var u = require(\"./lib/util\");\n"
                + "import { x,\n y } from 'd';\n");
        write("lib/util.js", "");
        // a's main names lib/main without an extension; the edges expect it to resolve to
        // lib/main.js.
        write("node_modules/a/package.json", "{\"main\":\"lib/main\",\"_shasum\":\"ha\"}");
        aMain = write("node_modules/a/lib/main.js", "module.exports = require('b');");
        write("node_modules/b/package.json", "{\"_shasum\":\"hb\"}");
        bMain = write("node_modules/b/index.js", "");
    }

    private String edge(String from, String to) {
        // Dot edge form: both endpoints quoted, joined by -> with no spaces.
        return "\"" + from + "\"->\"" + to + "\"";
    }

    @Test
    public void buildGraphFollowsRequiresOfAllowedLibraries() throws Exception {
        DependencyGraphBuilder builder = new DependencyGraphBuilder();
        builder.buildGraph(root.getPath(), new HashSet(Arrays.asList("ha", "hb")));
        assertTrue(builder.dotGraph.contains(edge(index, aMain)));
        assertTrue(builder.dotGraph.contains(edge(aMain, bMain)));
        String first = builder.dotGraph;
        builder.buildGraph(root.getPath(), new HashSet(Arrays.asList("ha", "hb")));
        // A second build on the same builder gives identical text, so repeated builds do not add
        // duplicate edges.
        assertEquals(first, builder.dotGraph);

        builder = new DependencyGraphBuilder();
        builder.buildGraph(root.getPath(), Collections.singleton("hb"));
        // With only hb allowed, library a is not followed and its main file never appears.
        assertFalse(builder.dotGraph.contains(aMain));

        // a library that a second file requires too keeps the edges of both
        String other = write("other.js", "require('b');");
        builder = new DependencyGraphBuilder();
        builder.buildGraph(root.getPath(), new HashSet(Arrays.asList("ha", "hb")));
        assertTrue(builder.dotGraph.contains(edge(other, bMain)));
        assertTrue(builder.dotGraph.contains(edge(aMain, bMain)));
    }

    @Test
    public void collectDependenciesGivesRoutesToTheFiles() throws Exception {
        // Starting from b's index.js, every file on a route from the project entry is returned,
        // here index, a's main and b's index.
        Set files = DependencyGraph.collectDependencies(root.getPath(), Collections.singleton(new File(bMain)),
                new GraphLinks(), null, false, new HashSet(Arrays.asList("ha", "hb")));
        assertEquals(new HashSet(Arrays.asList(new File(index), new File(aMain), new File(bMain))), files);
        // Each route is a list of paths in order from the entry down to the target.
        assertEquals(Collections.singleton(Arrays.asList(index, aMain, bMain)), DependencyGraph.getDependents());
    }

    // Comments and nested node_modules files are not read, a URL string hides no require, and a
    // relative specifier names its file.
    @Test
    public void loadReadsRequiresAndImportsOfTheEntry() throws Exception {
        // dependencies holds bare package names and the resolved paths of relative requires, while
        // the import from d goes to extraDependencies. labels maps a required file to the file
        // that requires it.
        DependencyRegistry.load(root.getPath());
        String util = new File(root, "lib/util.js").getPath();
        assertEquals(new HashSet(Arrays.asList("a", util)), DependencyRegistry.dependencies);
        assertEquals(Collections.singleton("d"), new HashSet(DependencyRegistry.extraDependencies()));
        assertEquals(index, DependencyRegistry.labels.get(util));
    }

    @Test
    public void findMainFileFallsBackToIndexJs() throws Exception {
        // The project root's package.json names no main, so index.js is chosen; a's main lib/main
        // resolves to lib/main.js.
        assertEquals(new File(index), DependencyRegistry.findMainFile(root));
        assertEquals(new File(aMain), DependencyRegistry.findMainFile(new File(root, "node_modules/a")));
    }
}
