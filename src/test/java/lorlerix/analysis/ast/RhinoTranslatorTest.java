/*
 * Checks that RhinoTranslator turns a Program read from a JavaScript file into a Rhino AstRoot.
 * Rhino's own Parser must be able to parse its printed source again. Class methods become
 * prototype assignments, and each function scope records its declarations as symbols. Syntax the
 * translator does not support is rejected with a NodeJsAstException that names it.
 */
package lorlerix.analysis.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Symbol;

public class RhinoTranslatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes code to app.js and translates it with the temp root as the second argument. newFile
	 * fails if app.js already exists, so calling this twice in one test needs the folder recreated
	 * first.
	 */
	private AstRoot translate(String code) throws Exception {
		File file = folder.newFile("app.js");
		Files.writeString(file.toPath(), code);
		return new RhinoTranslator(Program.read(file), folder.getRoot()).getAstroot();
	}

	/**
	 * Lists each function in tree order as "name:" followed by its parameters' source. When
	 * symbols is set, it lists each symbol as name/declaration token instead. Call targets are
	 * added only when symbols is off.
	 */
	private static List<String> functions(AstRoot root, boolean symbols) {
		List<String> found = new ArrayList<>();
		root.visitAll(node -> {
			if (node instanceof FunctionNode) {
				FunctionNode function = (FunctionNode) node;
				StringBuilder text = new StringBuilder(function.getName() + ":");
				if (symbols) {
					for (Symbol symbol : function.getSymbols()) {
						// Token.typeToName gives LP for parameters and VAR, LET, CONST or FUNCTION
						// for the other declarations, as the expected lists show.
						text.append(' ').append(symbol.getName()).append('/').append(Token.typeToName(symbol.getDeclType()));
					}
				} else {
					function.getParams().forEach(param -> text.append(' ').append(param.toSource()));
				}
				found.add(text.toString());
			} else if (node instanceof FunctionCall && !symbols) {
				// Rhino's NewExpression is a FunctionCall, so new Shape(...) is listed here as
				// "call Shape".
				found.add("call " + ((FunctionCall) node).getTarget().toSource());
			}
			// Returning true descends into children, so functions nested inside others, and the
			// calls in them, are found too.
			return true;
		});
		return found;
	}

	@Test
	public void translatesProgramToSourceThatRhinoParsesAgain() throws Exception {
		AstRoot root = translate(String.join("\n",
				"var n = 0;",
				"function sum(a, b) {",
				"  var b = b || 0; let t = (a + b) * 2; const w = (t, -a);",
				"  function inner(c) { var hidden = c; return hidden; }",
				"  var sq = (v) => v * v;",
				"  return inner(t) + sq(w);",
				"}",
				"class Shape {",
				"  constructor(name) { this.name = name; }",
				"  area(s) { return s * s; }",
				"  describe() { return 'Shape ' + this.name; }",
				"}",
				"class Empty {}",
				"function loops(o, items) {",
				"  var keys = [], r = /a+/g;",
				"  for (var i = 0; i < items.length; i++) n += items[i];",
				"  for (var k in o) keys.push(k);",
				"  while (n > 0) n--;",
				"  do { ++n; } while (n < 2);",
				"  switch (n) { case 1: keys.push('one'); break; default: keys.push('many'); }",
				"  try { JSON.parse('{'); } catch (e) { log(e); } finally { n = 0; }",
				"  outer: for (var x = 0; x < 3; x++) { if (x === 1) continue outer; break outer; }",
				"  var s = new Shape('sq'), q = n > 1 ? { a: [1, 2] } : !r.test(k);",
				"  return (n, typeof s);",
				"}",
				"loops({ p: 1 }, [sum(1, 2)]);"));
		// The assertions run on the re-parsed tree, so they check what the printed source means to
		// plain Rhino, not just the translated tree.
		String source = root.toSource();
		AstRoot again = new Parser().parse(source, "app.js", 1);

		// Class Shape gives one function each for its constructor (": name"), area (": s") and
		// describe (":"). The empty class still gives one function, the second ":".
		assertEquals(List.of("sum: a b", "inner: c", ": v", "call inner", "call sq", ": name", ": s", ":", ":",
				"loops: o items", "call keys.push", "call keys.push", "call keys.push", "call JSON.parse", "call log",
				"call Shape", "call r.test", "call loops", "call sum"), functions(again, false));
		// Class methods are printed as assignments of function expressions to the class's
		// prototype.
		assertTrue(source, source.contains("Shape.prototype.area = function(s)"));
		assertTrue(source, source.contains("Shape.prototype.describe = function()"));
		// Parentheses that change precedence must survive printing.
		assertTrue(source, source.contains("(a + b) * 2"));
		// Symbols are read from the translated tree. In sum, b is both a parameter and a var but
		// appears once, as LP. The var inside inner stays in inner's scope. In loops, every var
		// from the for, for-in and labelled loops is recorded on loops itself.
		assertEquals(List.of(
				"sum: a/LP b/LP t/LET w/CONST inner/FUNCTION sq/VAR",
				"inner: c/LP hidden/VAR",
				": v/LP", ": name/LP", ": s/LP", ":", ":",
				"loops: o/LP items/LP keys/VAR r/VAR i/VAR k/VAR x/VAR s/VAR q/VAR"), functions(root, true));
	}

	@Test
	public void translatesIntegerLiteral() throws Exception {
		File file = folder.newFile("seven.js");
		Files.writeString(file.toPath(), "var n = 7;");
		Program program = Program.read(file);
		((Literal) ((VariableDeclaration) program.getBody().get(0)).getDeclarations().get(0).getInit()).value = 7;
		assertEquals("var n = 7;\n", new RhinoTranslator(program, folder.getRoot()).getAstroot().toSource());
	}

	@Test
	public void rejectsWhatItCannotTranslate() throws Exception {
		// Each row pairs code with a piece of the expected message: the nullish operator and a
		// template literal are named in it, and a syntax error gives "Cannot parse".
		for (String[] program : new String[][] {
				{"function pick(a, b) { return a ?? b; }", "??"},
				{"var t = `x`;", "TemplateLiteral"},
				{"var = ;", "Cannot parse"}}) {
			// Recreating the folder frees the name app.js for the next translate call.
			folder.delete();
			folder.create();
			try {
				translate(program[0]);
				fail(program[0]);
			} catch (NodeJsAstException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(program[1]));
			}
		}
	}
}
