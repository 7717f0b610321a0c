package unnamed;

public class CallGraphTarget {
}
