package unnamed;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A function of a file of the program: its name, the file, and its first and last lines there
 * (a module's top level starts at line 0, before any of its lines).
 */
public class LibraryMethod implements CodeMethod {
    private final String name;
    /**
     * PathFinder matches this file by equals() against a canonical file, so a file in any other
     * form is never matched.
     */
    private final File file;
    private final int line;
    private final int endLine;

    public LibraryMethod(String name, File file, int line, int endLine) {
        this.name = name;
        this.file = file;
        this.line = line;
        this.endLine = endLine;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public int getEndLine() {
        return endLine;
    }

    /**
     * A MalformedURLException is rethrown unchecked, so callers need not handle it.
     */
    public URL getSourceUrl() {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
