/*
 * Tests the parser that turns modern JavaScript into a Rhino AstRoot. build passes through a
 * transpiled file and must keep the original file's path and line numbers, then delete the
 * transpiled file. buildRhinoAst still returns a tree on a syntax error, and records the errors
 * under the current thread's name and the source name without its .js. run on an unparseable file
 * throws and leaves an EUA210 issue in the shared logger.
 */
package lorlerix.analysis.rhino.babel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ParserTest {
	/** Modern syntax over twenty lines: a class, arrow functions, let/const, a template string. */
	public static final String MODERN = String.join("\n", "class Greeter {", "  constructor(name) {",
			"    this.name = name;", "  }", "  greet(x) {", "    const msg = `hi ${this.name} ${x}`;", "    return msg;",
			"  }", "}", "let twice = (a) => a * 2;", "function top(q) {", "  let total = 0;",
			"  for (const i of [1, 2, 3]) {", "    total += twice(i);", "  }", "  return total + q;", "}",
			"const sum = function (a, b) {", "  return a + b;", "};", "module.exports = { Greeter, top, sum };", "");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each named function's first line, checking that every function carries the file's path. */
	public static Map<String, Integer> functionLines(AstRoot root, File file) {
		// A TreeMap keeps names sorted; two functions with the same name would keep only the later
		// line.
		Map<String, Integer> lines = new TreeMap<>();
		root.visit(node -> {
			if (node instanceof FunctionNode) {
				lines.put(((FunctionNode) node).getName(), node.getLineno());
				// Every function must carry the absolute path of the source file, not of the
				// transpiled one.
				assertEquals(file.getAbsolutePath(), ((FunctionNode) node).getSourceName());
			}
			return true;
		});
		return lines;
	}

	@Test
	public void buildGivesTreeWithOriginalPathAndLinesAndCleansUp() throws Exception {
		File app = folder.newFile("app.js");
		Files.write(app.toPath(), MODERN.getBytes());
		// Arguments are the source file, the path for the transpiled output and a working folder.
		AstRoot root = Parser.build(app, new File(folder.getRoot(), "app_transpiled.js"), folder.getRoot());

		Map<String, Integer> lines = functionLines(root, app);
		// Lines counted from 1 in MODERN: greet is on 5, the arrow assigned to twice on 10, top on
		// 11, and the function expression assigned to sum on 18. So functions are named after the
		// variable they are assigned to.
		assertEquals((Integer) 5, lines.get("greet"));
		assertEquals((Integer) 10, lines.get("twice"));
		assertEquals((Integer) 11, lines.get("top"));
		assertEquals((Integer) 18, lines.get("sum"));
		// Only app.js remains in the folder, so the transpiled file was removed.
		assertEquals(1, folder.getRoot().list().length);
	}

	@Test
	public void syntaxErrorIsRecordedUnderSourceName() throws Exception {
		File bad = folder.newFile("bad.js");
		// A shebang line followed by a syntax error; a tree is still returned instead of an
		// exception.
		Files.write(bad.toPath(), "#!/usr/bin/env node\nvar x = ;\n".getBytes());
		AstRoot root = Parser.buildRhinoAst(bad.getPath(), "bad.js");

		assertNotNull(root);
		// Errors are keyed first by thread name, then by the source name given without its .js
		// extension.
		assertTrue(Parser.errorsGet(Thread.currentThread().getName()).get("bad").size() > 0);

		File named = folder.newFile("bad-json.js");
		Files.write(named.toPath(), "var x = ;\n".getBytes());
		// The tree's source name is the file's canonical path, while the errors go under the short
		// name that was passed in.
		assertEquals(named.getCanonicalPath(), Parser.buildRhinoAst(named.getPath(), "bad-json.js").getSourceName());
		assertTrue(Parser.errorsGet(Thread.currentThread().getName()).containsKey("bad-json"));
	}

	@Test
	public void runOnUnparseableFileLogsEua210AndThrows() throws Exception {
		File bad = folder.newFile("broken.js");
		Files.write(bad.toPath(), "function (".getBytes());
		try {
			Parser.run(bad);
			fail();
		} catch (Exception expected) {
			assertTrue(LoggerQueueSingleton.getInstance().getMessages().stream()
					.anyMatch(m -> m.message.startsWith("[EUA210]")));
		}
	}
}
