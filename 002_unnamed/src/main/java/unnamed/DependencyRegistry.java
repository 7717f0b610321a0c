package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The require() specifiers of an entry's JavaScript files.
 */
public class DependencyRegistry {
    public static Set dependencies = new HashSet();
    public static Map labels = new HashMap();

    public static void load(String entryPath) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Collection extraDependencies() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static File findRootDir(File dir) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }
}
