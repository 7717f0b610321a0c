package lorlerix.analysis.rhino.babel.parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.ibm.wala.classLoader.ModuleEntry;
import com.ibm.wala.classLoader.SourceFileModule;

import lorlerix.analysis.ast.RhinoTranslator;

public class WalaUtil {

	/**
	 * The file's source wrapped as a Node.js module function named after the file's path under
	 * rootDir. The wrapper's first seven lines, the function's name and one parameter a line, put
	 * the source's first line on line 8 (Parser.DEFAULT_WALA_OFFSET).
	 */
	public static ModuleEntry getNodejsRequiredSourceModule(File rootDir, File file) {
		// The class name is computed once, when the module is created.
		String className = RhinoTranslator.convertFileToClassName(rootDir, file);
		return new SourceFileModule(file, file.getName(), null) {
			@Override
			public InputStream getInputStream() {
				try {
					// The file is read again as UTF-8 on every getInputStream call.
					String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					// One parameter per line keeps the offset at seven lines, so joining them
					// would shift every mapped line. The closing brace has its own line, so a
					// trailing line comment in the source cannot hide it.
					String module = "function " + className + "(\nexports,\nrequire,\nmodule,\n__filename,\n__dirname\n) {\n"
							+ source + "\n}\n";
					return new ByteArrayInputStream(module.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}
}
