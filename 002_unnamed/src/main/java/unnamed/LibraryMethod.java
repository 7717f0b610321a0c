package unnamed;

import java.net.URL;

public class LibraryMethod implements CodeMethod {

    public int getLine() {
        throw new UnsupportedOperationException("issue 6");
    }

    public URL getSourceUrl() {
        throw new UnsupportedOperationException("issue 6");
    }
}
