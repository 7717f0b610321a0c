/*
 * Turns a JavaScript file into a Rhino AST. parseTranspiled first runs an external node parser
 * script on the source file, then reads a transpiled module and parses it with parseScript under
 * the original file's name. parseScript configures Rhino and records parse errors in a shared map,
 * keyed by thread and source name, instead of throwing. Parses are counted per file, and from the
 * third parse on the tree is cached, after which parseTranspiled returns it without running node.
 */
package unnamed;

import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.rhino.babel.parser.LinesMapping;
import lorlerix.analysis.rhino.babel.parser.Reporter;
import lorlerix.analysis.rhino.babel.parser.SourceNameChanger;
import lorlerix.analysis.rhino.babel.parser.WalaUtil;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

/**
 * The static maps are keyed by File or by thread name and persist across calls for the life of the
 * process. Several analysis threads share them.
 */
public class JsAstParser {
    /**
     * Maps a thread name to a map from source name (without .js) to a set of error entries;
     * entries only accumulate.
     */
    public static Map parseErrorsByThread = new ConcurrentHashMap();
    public static Map astCache = new ConcurrentHashMap();
    /**
     * Counts uncached parses per file to decide when a tree enters astCache.
     */
    private static Map<File, Integer> parseCounts = new ConcurrentHashMap<>();
    private static JsExtractionConfig extractionConfig = JsExtractionConfig.INSTANCE;

    public JsAstParser() {
    }

    /**
     * Lombok's SneakyThrows lets the IOException and the Exception raised on a failed node run
     * escape without a throws clause.
     */
    @SneakyThrows
    public static AstRoot parseTranspiled(File file, File transpileFile, File nodeModulesDir) {
        AstRoot ast;
        if (!astCache.containsKey(file)) {
            LoggerQueueSingleton.getInstance().infoWithDebug("      Parser work on file:" + file.getCanonicalPath(), JsAstParser.class);
            String basePath = System.getProperty("user.dir");
            String javaParserScript;
            // With extraction enabled the script comes from the extraction directory; otherwise it
            // is resolved against the JVM's working directory, one level up.
            if (JsExtractionConfig.isEnabled()) {
                javaParserScript = Paths.get(extractionConfig.extractionPath.toString(), "javaScriptParser.js").toString();
            } else {
                javaParserScript = Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
            }

            LoggerQueueSingleton.getInstance().infoWithDebug("      javaParserScript exists -> " + Files.exists(Paths.get(javaParserScript)), JsAstParser.class);
            String[] args = new String[]{"node", javaParserScript, file.getCanonicalPath(), "run"};
            LoggerQueueSingleton.getInstance().infoWithDebug("      Parser args:" + (new Gson()).toJson(args), JsAstParser.class);
            ProcessRunner runner = new ProcessRunner(Paths.get(basePath).toAbsolutePath().toString(), args);
            List processOutput = runner.execute();
            runner.getExitValue();
            String results;
            // A non-zero exit, a timeout or an interrupt in ProcessRunner ends up here and aborts
            // the parse, leaving the cache and counts untouched.
            if (runner.failed) {
                String errors = runner.errorOutput;
                LoggerQueueSingleton.getInstance().infoWithDebug("      errors -> " + errors, JsAstParser.class);
                LoggerQueueSingleton.getInstance().error(MessageCode.EUA210, "      Parser processOutput:" + processOutput.toString(), errors, JsAstParser.class);
                throw new Exception("Can not run: " + (new Gson()).toJson(args));
            } else {
                LoggerQueueSingleton.getInstance().infoWithDebug("      Parser processOutput:" + processOutput.toString(), JsAstParser.class);
                ModuleEntry tr = WalaUtil.getNodejsRequiredSourceModule(nodeModulesDir, transpileFile);
                Reader r = new InputStreamReader(tr.getInputStream());
                StringBuilder builder = new StringBuilder();
                int c;
                // Reads one char at a time until -1 so the whole transpiled module text is in
                // memory before it is written out.
                while ((c = r.read()) != -1) {
                    builder.append((char) c);
                }
                // The copy sits next to the transpiled file, and parseScript names the tree inside
                // that same directory.
                File tempFile = File.createTempFile("______", "__EUA__" + transpileFile.getName(), transpileFile.getParentFile());

                String astMapPath = null;
                try {
                    try (BufferedWriter b = Files.newBufferedWriter(tempFile.toPath())) {
                        b.write(builder.toString());
                    }
                    AstRoot outlineTopAst = parseScript(tempFile.getCanonicalPath(), file.getName());

                    results = file.getCanonicalPath();
                    // For example, /p/app.ts gives /p/app_transpiled.map, replacing the text after
                    // the last dot.
                    astMapPath = results.substring(0, results.lastIndexOf(".")) + "_transpiled.map";
                    int astSize = outlineTopAst.toSource().length();
                    LoggerQueueSingleton.getInstance().infoWithDebug("      ast line mapping ast top size:" + astSize, JsAstParser.class);
                    new LinesMapping(outlineTopAst, new File(astMapPath), lorlerix.analysis.rhino.babel.parser.Parser.DEFAULT_WALA_OFFSET, nodeModulesDir);
                    ast = outlineTopAst;
                } finally {
                    tempFile.delete();
                    transpileFile.delete();
                    if (astMapPath != null) {
                        new File(astMapPath).delete();
                    }
                }

            }
            if (!parseCounts.containsKey(file)) {
                parseCounts.putIfAbsent(file, 0);
            }

            // merge adds one atomically: the first and second parses give 1 and 2, and the third
            // gives 3 and stores the tree, so from the fourth call on the cache answers.
            if (parseCounts.merge(file, 1, Integer::sum) > 2) {
                astCache.put(file, ast);
            }
        } else {
            ast = (AstRoot)astCache.get(file);
        }

        return ast;
    }

    public static AstRoot parseScript(String path, String sourceName) throws IOException {
        String contents = String.join(System.lineSeparator(), Files.readAllLines(Paths.get(path)).stream().map((s) -> {
            // a shebang line would break the parser, so it becomes a comment
            if (s.startsWith("#!")) {
                s = "//" + s;
            }

            return s;
        }).collect(Collectors.toList()));
        Reporter errors = new Reporter();
        CompilerEnvirons compilerEnv = new CompilerEnvirons();
        compilerEnv.setErrorReporter(errors);
        compilerEnv.setReservedKeywordAsIdentifier(true);
        // IDE mode lets Rhino keep building the tree after syntax errors, which go to the Reporter
        // and are copied into parseErrorsByThread below.
        compilerEnv.setIdeMode(true);
        Parser parser = new Parser(compilerEnv, compilerEnv.getErrorReporter());
        // Line numbering starts at 1, and the temp path serves as the provisional source name.
        AstRoot ast = parser.parse(contents, path, 1);
        if (sourceName.endsWith(".js")) {
            sourceName = sourceName.substring(0, sourceName.length() - 3);
        }

        // For example, path /p/x__EUA__a.js with sourceName a.js gives /p/a.js: the tree is named
        // after the original file but placed in the temp file's directory.
        ast.setSourceName((new File((new File(path)).getParent(), sourceName + ".js")).getCanonicalPath());
        new SourceNameChanger(ast, sourceName).toString();
        // Errors do not stop the parse; the tree is still returned and the messages are kept under
        // the calling thread's name and the stripped source name.
        if (errors.errors.size() > 0) {
            if (!parseErrorsByThread.containsKey(Thread.currentThread().getName())) {
                parseErrorsByThread.put(Thread.currentThread().getName(), new HashMap());
            }
            if (!((Map)parseErrorsByThread.get(Thread.currentThread().getName())).containsKey(sourceName)) {
                ((Map)parseErrorsByThread.get(Thread.currentThread().getName())).put(sourceName, new HashSet());
            }

            ((Set)((Map)parseErrorsByThread.get(Thread.currentThread().getName())).get(sourceName)).addAll(errors.errors);
        }

        return ast;
    }
}
