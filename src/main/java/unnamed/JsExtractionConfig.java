package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Where the Node tool runs from. When the library runs from its jar, the tool's files are
 * extracted from the jar into extractionPath (the analysis's out folder by default) and run
 * there; when it runs from class folders, extraction is off and the tool is taken from
 * ../NodeJsJavaScriptAST beside the working directory.
 */
public class JsExtractionConfig {
    public static final JsExtractionConfig INSTANCE = new JsExtractionConfig();

    /**
     * Resolved once, when INSTANCE is built; the field is public and can be set to another path.
     */
    public Path extractionPath = LoggerQueueSingleton.getInstance().getLorlerixPath().resolve("out").resolve("NodeJsJavaScriptAST");

    /**
     * On only when the classes load from a jar: a class folder is a directory, so isFile() is
     * false there.
     */
    public static boolean isEnabled() {
        return getExtractionDir().isFile();
    }

    /**
     * The jar, or the class folder, that the library's classes are loaded from.
     */
    public static File getExtractionDir() {
        try {
            return new File(JsExtractionConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            // The URISyntaxException is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
