package unnamed;

import java.io.File;

/**
 * The folder of the project under analysis, set when its analysis starts.
 */
public class AppDirHolder {
    /**
     * A mutable static shared by every thread. It is null until something sets it.
     */
    public static File appDir;
}
