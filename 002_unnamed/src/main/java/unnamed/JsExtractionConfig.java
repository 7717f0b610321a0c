package unnamed;

import java.io.File;
import java.nio.file.Path;

/**
 * Where the Node tool runs from: extracted out of the library's jar, or beside the working
 * directory when the library runs from class folders.
 */
public class JsExtractionConfig {
    public static final JsExtractionConfig INSTANCE = new JsExtractionConfig();

    public Path extractionPath;

    public static boolean isEnabled() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static File getExtractionDir() {
        throw new UnsupportedOperationException("issue 3");
    }
}
