/*
 * Turns a JavaScript file into a Rhino AST. run starts the external node parser script on the
 * file. build then reads newFile as a WALA module, copies its text to a temporary file, parses
 * that with buildRhinoAst, and hands the AST and a "_transpiled.map" path beside the original file
 * to LinesMapping. Rhino parse errors build up in the static errors map, keyed by thread name and
 * then by source name. ASTs enter fileToAst only from a file's third build onward; until then each
 * call repeats the whole pipeline.
 */
package lorlerix.analysis.rhino.babel.parser;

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

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;

import unnamed.JsExtractionConfig;
import unnamed.ProcessRunner;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class Parser {
	public static final int DEFAULT_WALA_OFFSET = 7;

	/**
	 * Nested as thread name, then source name without ".js", then the set of Rhino error messages
	 * for that source.
	 */
	public static Map<String, Map<String, Set<String>>> errors = new ConcurrentHashMap<String, Map<String, Set<String>>>();
	public static Map<File, AstRoot> fileToAst = new ConcurrentHashMap<File, AstRoot>();
	/**
	 * Number of completed builds per file; it decides when fileToAst starts caching a result.
	 */
	public static Map<File, Integer> fileToAstCount = new ConcurrentHashMap<File, Integer>();
	private static JsExtractionConfig extractionConfig = JsExtractionConfig.INSTANCE;

	public static synchronized void errorsPut(String key, Map<String, Set<String>> value) {
		errors.put(key, value);
	}
	
	public static synchronized Map<String, Set<String>> errorsGet(String key) {
		return errors.get(key);
	}
	
	/**
	 * Runs the external node parser on file, reads newFile as a module, writes its text to a
	 * temporary file, builds a Rhino AST from it and deletes the temporary files. The shared maps
	 * are concurrent, so several threads may call it at once.
	 */
	public static AstRoot build(File file, File newFile, File rootDir)
			throws Exception {
		AstRoot build = null;
		// A cached AST skips the node run, the module read and the temporary files entirely.
		if (!fileToAst.containsKey(file)) {
			Parser.run(file);

			ModuleEntry newSource = WalaUtil.getNodejsRequiredSourceModule(rootDir, newFile);

			/* 
			 * load source to with any import to Reader */
			Reader newsourceReader = new InputStreamReader(newSource.getInputStream());
	
			
			/* put reader to buffer  */
			int intValueOfChar;
			StringBuilder buffer = new StringBuilder();
			while ((intValueOfChar = newsourceReader.read()) != -1) {
				buffer.append((char) intValueOfChar);
			}
			newsourceReader.close();
			
			// The temporary copy is created in newFile's directory, and its name ends with
			// newFile's name, so it keeps the .js suffix.
			File f = File.createTempFile("______", "__EUA__" + newFile.getName(),
					newFile.getParentFile());

			String outmapping = null;
			int astSize = 0;
			
			try {
				
				 /* write buffer to file  */
				try (BufferedWriter writer = Files.newBufferedWriter(f.toPath())) {
					writer.write(buffer.toString());
				}

				/* 
				 * build Rhino Ast 
				 */
				build = Parser.buildRhinoAst(f.getCanonicalPath(),
						file.getName());
				
				// The AST is parsed from the temporary copy but named after file, so its source
				// name is the original file name placed in the copy's directory.
				String canonicalPath = file.getCanonicalPath();
				
				// Replaces the last extension of the original path, e.g. /src/app.js gives
				// /src/app_transpiled.map; a path with no dot makes substring throw.
				outmapping = canonicalPath.substring(0, canonicalPath.lastIndexOf("."))+"_transpiled.map";
				
				astSize = build.toSource().length();
				
				LoggerQueueSingleton.getInstance().infoWithDebug("      ast line mapping ast top size:"+astSize, Parser.class);
				
				// The LinesMapping instance is not kept; only its construction runs here, and it
				// must happen before the finally block deletes the mapping file.
				new LinesMapping(build, new File(outmapping), DEFAULT_WALA_OFFSET, rootDir);
				
			} finally {
				/* delete temp files  */
				f.delete();
				// The temporary copy and newFile are both removed even when parsing fails, so
				// newFile cannot be reused after this call.
				newFile.delete();
				// The mapping is deleted only once its path is known, so an earlier exception is
				// not replaced.
				if (outmapping != null) {
					new File(outmapping).delete();
				}
			}
			// The counter starts at zero and merge adds one per completed build. Calls one and two
			// leave counts 1 and 2 and cache nothing; the third reaches 3 and stores the AST, and
			// later calls return it from the cache.
			if (!fileToAstCount.containsKey(file)) {
				fileToAstCount.putIfAbsent(file, 0);
			}
			if (fileToAstCount.merge(file, 1, Integer::sum) > 2) {
				fileToAst.put(file, build);
			}
		} else {
			build = fileToAst.get(file);
		}

		/* 
		 * return Rhino ast
		 */
		return build;
	}

	public static AstRoot buildRhinoAst(String file, String sourceName)
			throws IOException {
		// Lines are rejoined with the platform separator. Shebang lines are commented out rather
		// than removed, so line numbers in the AST still match the file.
		String fileContent = String.join(System.lineSeparator(),
				Parser.getFileLines(file));
		
		
		AstRoot top = null;
		Reporter reporter = new Reporter();
		
		CompilerEnvirons compilerEnv = new CompilerEnvirons();
		compilerEnv.setErrorReporter(reporter);
		// Reserved words are accepted as identifiers, and IDE mode lets Rhino recover from syntax
		// errors, so a faulty file still yields an AST while the reporter collects the messages.
		compilerEnv.setReservedKeywordAsIdentifier(true);
		compilerEnv.setIdeMode(true);

		org.mozilla.javascript.Parser p = new org.mozilla.javascript.Parser(
				compilerEnv, compilerEnv.getErrorReporter());
		top = p.parse(fileContent, file, 1);
		// For example, "app.js" becomes "app", and the AST is renamed to the canonical path of
		// "app.js" in the parsed file's directory; a name without ".js" simply gets ".js"
		// appended.
		if (sourceName.endsWith(".js")) {
			// Only the ".js" extension is dropped.
			sourceName = sourceName.substring(0, sourceName.length() - 3);
		}
		top.setSourceName(new File(new File(file).getParent(), sourceName
				+ ".js").getCanonicalPath());

		new SourceNameChanger(top, sourceName);
		
		// Only non-empty error lists are recorded. The inner map and set are created on first use
		// for this thread and source name, and later parses of the same source add to the same
		// set.
		if (reporter.getErrors().size()>0) {

			if (!Parser.errors.containsKey(Thread.currentThread().getName())) {
				Parser.errors.put(Thread.currentThread().getName(), new HashMap<String, Set<String>>());
			}

			if (! Parser.errors.get(Thread.currentThread().getName()).containsKey(sourceName)) {
				Parser.errors.get(Thread.currentThread().getName()).put(sourceName, new HashSet<String>());
			}

			Parser.errors.get(Thread.currentThread().getName()).get(sourceName).addAll(reporter.getErrors());
		}
		

		return top;
	}

	public static File run(File file) throws Exception {

		LoggerQueueSingleton.getInstance().infoWithDebug("      Parser work on file:"+file.getCanonicalPath(), Parser.class);

		// The node process runs in the JVM's working directory, and the fallback script path is
		// resolved relative to it as well.
		String appdir = System.getProperty("user.dir");
		String javascriptParser;
		
		if (JsExtractionConfig.isEnabled()) {
			javascriptParser = Paths.get(extractionConfig.extractionPath.toString(), "javaScriptParser.js").toString();
		} else {
			javascriptParser=Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
		}

		LoggerQueueSingleton.getInstance().infoWithDebug("      javaParserScript exists -> "+Files.exists(Paths.get(javascriptParser)), Parser.class);
		
		String[] args = new String[] {"node", javascriptParser, file.getCanonicalPath(), "run"};
		
		LoggerQueueSingleton.getInstance().infoWithDebug("      Parser args:"+new Gson().toJson(args), Parser.class);
		ProcessRunner buildProcess = new ProcessRunner(Paths.get(appdir).toAbsolutePath().toString(), args);

		/* 
		 * execute javaScriptParser
		 */
		List<String> processOutput = buildProcess.execute();

		buildProcess.getExitValue();
		// On failure the error output is logged, and again under EUA210 with the process output,
		// and the exception names the full command line; otherwise the same File is returned.
		if (buildProcess.failed) {
			String error = buildProcess.errorOutput;
			LoggerQueueSingleton.getInstance().infoWithDebug("      errors -> "+error, Parser.class);
			LoggerQueueSingleton.getInstance().error(MessageCode.EUA210, "      Parser processOutput:"+processOutput.toString(), error, Parser.class);
			throw new Exception("Can not run: " + new Gson().toJson(args));
		}
		LoggerQueueSingleton.getInstance().infoWithDebug("      Parser processOutput:"+processOutput.toString(), Parser.class);

		return file;
	}

	private static List<String> getFileLines(String file) throws IOException {

		return Files.readAllLines(Paths.get(file)).stream()
				.map(x -> Parser.commentShebangs(x))
				.collect(Collectors.toList());
	}

	// Turn a shebang line into a comment so the parser accepts it
	private static String commentShebangs(String line) {
		if (line.startsWith("#!"))
			return "//" + line;
		else
			return line;
	}
}
