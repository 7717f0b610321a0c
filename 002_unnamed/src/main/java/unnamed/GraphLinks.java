package unnamed;

public class GraphLinks extends ScanContext {
}
