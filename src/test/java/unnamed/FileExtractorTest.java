/*
 * Builds a jar with three entries under NodeJsJavaScriptAST and one outside it, each holding its
 * own name as content. It then checks that extract copies only the .js files of that folder into
 * the target, without the folder prefix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsTheToolFolderFilesThatPassTheFilter() throws Exception {
        File jar = folder.newFile("library.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[] {"NodeJsJavaScriptAST/javaScriptParser.js", "NodeJsJavaScriptAST/node_modules/x/README.md",
                    "NodeJsJavaScriptAST/node_modules/x/index.js", "unnamed/Other.js"}) {
                out.putNextEntry(new JarEntry(name));
                out.write(name.getBytes());
            }
        }
        Path to = folder.getRoot().toPath().resolve("out");
        FileExtractor.extract(jar.getPath(), name -> name.endsWith(".js"), to);

        // The content shows which entry was copied, and the path under out has the
        // NodeJsJavaScriptAST prefix removed.
        assertEquals("NodeJsJavaScriptAST/node_modules/x/index.js", new String(Files.readAllBytes(to.resolve("node_modules/x/index.js"))));
        // Two files arrive, javaScriptParser.js and x/index.js: the README fails the filter and
        // unnamed/Other.js lies outside the tool folder.
        assertEquals(2, Files.walk(to).filter(Files::isRegularFile).count());
    }
}
