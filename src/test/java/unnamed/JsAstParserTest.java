/*
 * Checks JsAstParser against files in a temporary folder: a transpiled parse must report function
 * lines from the original source and delete its intermediate file, and a script with a syntax
 * error must leave an entry in the per-thread error map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.rhino.babel.parser.ParserTest;

public class JsAstParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseTranspiledGivesTreeWithOriginalPathAndLinesAndCleansUp() throws Exception {
        File app = folder.newFile("app.js");
        Files.write(app.toPath(), ParserTest.MODERN.getBytes());
        // The transpiled output is written into the same temporary folder, so the cleanup check
        // below can see whether it was deleted.
        AstRoot root = JsAstParser.parseTranspiled(app, new File(folder.getRoot(), "app_transpiled.js"), folder.getRoot());

        Map<String, Integer> lines = ParserTest.functionLines(root, app);
        assertEquals((Integer) 5, lines.get("greet"));
        assertEquals((Integer) 11, lines.get("top"));
        // Only app.js may remain; a leftover app_transpiled.js would make the count 2.
        assertEquals(1, folder.getRoot().list().length);
    }

    @Test
    public void syntaxErrorIsRecordedUnderSourceName() throws Exception {
        File bad = folder.newFile("objs.js");
        Files.write(bad.toPath(), "var x = ;\n".getBytes());
        JsAstParser.parseScript(bad.getPath(), "objs.js");

        // The error map is keyed by thread name, and its inner key here is the source name without
        // ".js".
        assertTrue(((Map) JsAstParser.parseErrorsByThread.get(Thread.currentThread().getName())).containsKey("objs"));
    }
}
