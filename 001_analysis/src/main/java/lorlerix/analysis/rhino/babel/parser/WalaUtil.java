package lorlerix.analysis.rhino.babel.parser;

import java.io.File;

import com.ibm.wala.classLoader.ModuleEntry;

public class WalaUtil {

	/**
	 * The file's source wrapped as a Node.js module function.
	 */
	public static ModuleEntry getNodejsRequiredSourceModule(File rootDir, File file) {
		throw new UnsupportedOperationException("issue 3");
	}
}
