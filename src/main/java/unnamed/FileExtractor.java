package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Copies the Node tool's files out of the jar the library runs from.
 */
public class FileExtractor {
    /**
     * Jar entry names always use '/', so the prefix needs it whatever the platform.
     */
    private static final String TOOL_FOLDER = "NodeJsJavaScriptAST/";

    /**
     * Copies each file of the jar's NodeJsJavaScriptAST folder whose name passes the filter into
     * the folder to, keeping its place under NodeJsJavaScriptAST, and returns that folder.
     */
    public static Path extract(String from, Predicate<String> filter, Path to) throws IOException {
        try (JarFile jar = new JarFile(from)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // The filter sees the full entry name, folder prefix included.
                if (entry.isDirectory() || !name.startsWith(TOOL_FOLDER) || !filter.test(name)) {
                    continue;
                }
                // For example, NodeJsJavaScriptAST/lib/a.js is written to lib/a.js under to.
                Path target = to.resolve(name.substring(TOOL_FOLDER.length()));
                // Parent folders are created per file because directory entries are skipped.
                Files.createDirectories(target.getParent());
                try (InputStream in = jar.getInputStream(entry)) {
                    // Existing files are overwritten, so a repeated extraction replaces earlier
                    // copies.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Returned even when no entry matched and nothing was written.
        return to;
    }
}
