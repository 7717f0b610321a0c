package unnamed;

import java.io.File;
import java.util.Set;

public class CallGraphBuilder {

    public static CallGraphProcessor build(File rootDir, Set<File> mains, Set<File> files) throws CallGraphException {
        throw new UnsupportedOperationException("issue 6");
    }
}
