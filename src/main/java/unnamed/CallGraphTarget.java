package unnamed;

import java.util.Objects;

/**
 * What a call reaches: a function of a module (its name and first line, and its place in the
 * transpiled source), or, for a call the graph could not resolve, the binding it went through.
 */
public class CallGraphTarget {
    private final String module;
    private final String name;
    private final int line;
    private final int position;

    public CallGraphTarget(String module, String name, int line, int position) {
        this.module = module;
        this.name = name;
        this.line = line;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallGraphTarget)) {
            return false;
        }
        CallGraphTarget t = (CallGraphTarget) o;
        // module and name must be non-null, or equals throws NullPointerException; toString needs
        // a non-null name.
        return module.equals(t.module) && name.equals(t.name) && line == t.line && position == t.position;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal targets hash alike.
        return Objects.hash(module, name, line, position);
    }

    /**
     * The module's name alone for its top level, else "module.name:line".
     */
    @Override
    public String toString() {
        // position is left out, so two targets that differ only in position print the same, and
        // the dumper merges them into one dot node.
        return name.equals(module) ? module : module + "." + name + ":" + line;
    }
}
