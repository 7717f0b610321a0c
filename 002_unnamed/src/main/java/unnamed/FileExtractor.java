package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Copies the Node tool's files out of the jar the library runs from.
 */
public class FileExtractor {

    public static Path extract(String from, Predicate<String> filter, Path to) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
