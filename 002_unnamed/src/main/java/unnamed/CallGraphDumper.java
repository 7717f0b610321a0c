package unnamed;

import java.io.IOException;

public class CallGraphDumper {

    public static void dump(CallGraph callGraph, String path) throws IOException {
        throw new UnsupportedOperationException("issue 6");
    }
}
