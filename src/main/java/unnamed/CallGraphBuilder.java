/*
 * The static build method loads each main and file into a Module, binding module and exports in
 * its top scope. It then calls pass repeatedly: pass visits every module's tree with step, and
 * step merges value sets through add, which raises changed whenever a set grows. When a whole pass
 * adds nothing, one last pass with record set lists every function and stores caller-to-target
 * edges in calls. Finally, nodes turns those edges into CallGraphNodes. The state in vars,
 * interned, missing and bindings is shared by all files and only ever grows.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ConditionalExpression;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

import lorlerix.analysis.ast.RhinoTranslator;
import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Builds the call graph of a program's files, each read as a Node.js module. The values that flow
 * through variables, properties, prototypes, Babel's class methods, parameters, `this`, returns
 * and require() (functions, objects, bindings of modules outside the files) are followed over all
 * files until nothing changes. Then a call becomes an edge to each function its callee may hold;
 * a call of no such function, to each function it hands over; require() of a file, to that
 * module's top level; and a call through a require() binding that holds no function of the files,
 * to a target that no node stands for.
 */
public class CallGraphBuilder {
    /**
     * An immutable empty result shared by eval, get and call. It may only be read, never passed to
     * add as the set to grow.
     */
    private static final Set<Value> NONE = Collections.emptySet();

    /**
     * A value the analysis follows: a function, an object, or (missing set) a binding of a module
     * outside the files, or of a property of one.
     */
    private static final class Value {
        /**
         * Set only for a function value. props, returns and self then belong to that function.
         */
        final FunctionNode function;
        /**
         * A dotted name made by get: for a binding M, M.a gives "M.a", and M.a.b gives "M.b",
         * because get keeps only the part before the first dot.
         */
        final String missing;
        /**
         * Maps a property name to the values it may hold. Like every set here, these sets only
         * grow.
         */
        final Map<String, Set<Value>> props = new HashMap<>();
        /**
         * The values the function's return statements may give. result reads them for every call
         * the callee may reach.
         */
        final Set<Value> returns = new HashSet<>();
        // what `this` may be in the function
        final Set<Value> self = new HashSet<>();
        // the prototypes an instance made by `new` looks its properties up in
        final Set<Value> protos = new HashSet<>();

        Value(FunctionNode function, String missing) {
            this.function = function;
            this.missing = missing;
        }
    }

    /**
     * A file of the program: its top level, and the `module` and `exports` objects it starts with.
     */
    private static final class Module {
        final File file;
        /**
         * The file's class name from RhinoTranslator. It is the module part of every target and
         * binding the file produces.
         */
        final String name;
        final FunctionNode top;
        /**
         * New objects for each file. load makes module.exports hold exports, so both exports.f =
         * ... and module.exports = ... reach what result returns for require().
         */
        final Value module = new Value(null, null);
        final Value exports = new Value(null, null);

        Module(File file, String name, FunctionNode top) {
            this.file = file;
            this.name = name;
            this.top = top;
        }
    }

    private final File rootDir;
    /**
     * Maps a canonical file to its module, in load order. pass walks modules in this order, and
     * resolved require paths are looked up here.
     */
    private final Map<File, Module> modules = new LinkedHashMap<>();
    /**
     * Keyed by scope identity, so distinct scopes never share a variable. Each name in a scope has
     * its own growing value set.
     */
    private final Map<Scope, Map<String, Set<Value>>> vars = new IdentityHashMap<>();
    /**
     * One Value per function node, object literal or new expression. Every pass reuses the same
     * value, which lets the sets reach a fixed point.
     */
    private final Map<AstNode, Value> interned = new IdentityHashMap<>();
    /**
     * One Value per dotted binding name, shared by all files.
     */
    private final Map<String, Value> missing = new HashMap<>();
    /**
     * Maps a value to the module that exported it, keeping the first module. A recording-pass call
     * that reaches no function of the files uses it to point at that module.
     */
    private final Map<Value, String> bindings = new IdentityHashMap<>();
    /**
     * The top-level function of each module. target uses it to find which module a nested function
     * belongs to.
     */
    private final Map<FunctionNode, Module> tops = new IdentityHashMap<>();
    /**
     * Every function met on the recording pass, with its module, in visit order. nodes builds one
     * graph node for each.
     */
    private final Map<FunctionNode, Module> functions = new LinkedHashMap<>();
    /**
     * Maps each caller to its targets. It is filled only while record is set.
     */
    private final Map<FunctionNode, Set<CallGraphTarget>> calls = new IdentityHashMap<>();
    /**
     * The module that pass is visiting. enclosing, call and result read it, so they only work
     * inside a pass.
     */
    private Module current;
    /**
     * Raised by add when any set gains a value. build repeats pass until a pass leaves it false.
     */
    private boolean changed;
    /**
     * False while values propagate. It is true only for the single last pass, which records
     * functions and edges.
     */
    private boolean record;

    private CallGraphBuilder(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * The graph of the mains and the given .js files, whose root calls the mains' top levels.
     */
    public static CallGraphProcessor build(File rootDir, Set<File> mains, Set<File> files) throws CallGraphException {
        try {
            CallGraphBuilder builder = new CallGraphBuilder(rootDir.getCanonicalFile());
            // A synthetic root. It is not in the map that nodes returns; it is handed to
            // CallGraphProcessor beside that map.
            CallGraphNode root = new CallGraphNode(new CallGraphWrapperNode(null, new CallGraphTarget("FakeRoot", "FakeRoot", 0, 0)));
            for (File main : mains) {
                Module module = builder.load(main, true);
                // load gives null here only when the main is not an existing .js file. A main that
                // fails to parse has already thrown.
                if (module == null) {
                    throw new CallGraphException("can not read main " + main);
                }
                root.addEdge(builder.target(module.top));
            }
            // Mains are loaded first, so a main that is also listed in files is loaded once and
            // keeps its main handling.
            for (File file : files) {
                builder.load(file, false);
            }
            // Sets only grow, and values are interned per node or name, so this loop ends once a
            // whole pass adds nothing.
            do {
                builder.changed = false;
                builder.pass();
            } while (builder.changed);
            // Recording waits for the final sets. Edges taken mid-propagation could miss values
            // that are added later in the same pass.
            builder.record = true;
            builder.pass();
            return new CallGraphProcessor(root, builder.nodes());
        } catch (IOException e) {
            throw new CallGraphException(e.getMessage());
        }
    }

    /**
     * The module wrapper function of a file's tree, as JsAstParser.parseTranspiled gives it.
     */
    public static FunctionNode parse(File rootDir, File file) {
        String path = file.getPath();
        // The transpiled copy sits beside the source: for "lib/a.js" it is "lib/a_transpiled.js".
        // The path is expected to end in .js, since its last three characters are cut off without
        // a check.
        File transpiled = new File(path.substring(0, path.length() - ".js".length()) + "_transpiled.js");
        // The root's first child is taken as the module wrapper function. The cast fails if it is
        // anything else.
        return (FunctionNode) JsAstParser.parseTranspiled(file, transpiled, rootDir).getFirstChild();
    }

    /**
     * A function's name: its own, else that of the variable, property or object key it is
     * assigned to, else "anonymous".
     */
    public static String nameOf(FunctionNode function) {
        if (function.getFunctionName() != null) {
            return function.getName();
        }
        AstNode parent = function.getParent();
        // Parentheses are skipped, so in x = (function () {}) the function is still named x.
        while (parent instanceof ParenthesizedExpression) {
            parent = parent.getParent();
        }
        String name = null;
        // Examples: obj.run = function () {} is named run; var f = function () {} is named f; {go:
        // function () {}} gives go; o[k] = function () {} is named anonymous.
        if (parent instanceof Assignment) {
            name = key(((Assignment) parent).getLeft());
        } else if (parent instanceof ObjectProperty) {
            name = key(((ObjectProperty) parent).getLeft());
        } else if (parent instanceof VariableInitializer) {
            name = key(((VariableInitializer) parent).getTarget());
        }
        return name == null ? "anonymous" : name;
    }

    /**
     * The property a member expression reads when it is known, or the name an identifier or string
     * key gives.
     */
    private static String key(AstNode node) {
        if (node instanceof PropertyGet) {
            return ((PropertyGet) node).getProperty().getIdentifier();
        }
        if (node instanceof ElementGet) {
            AstNode element = ((ElementGet) node).getElement();
            // A computed key such as o[k] is unknown, so it gives null, and callers then drop the
            // property.
            return element instanceof StringLiteral ? ((StringLiteral) element).getValue() : null;
        }
        if (node instanceof Name) {
            return ((Name) node).getIdentifier();
        }
        // This branch also covers object keys written as strings. Numeric keys and any other node
        // give null.
        return node instanceof StringLiteral ? ((StringLiteral) node).getValue() : null;
    }

    /**
     * Reads a .js file as a module, once. A file that cannot be parsed is left out, unless it is
     * a main.
     */
    private Module load(File file, boolean main) throws IOException, CallGraphException {
        // Modules are keyed by canonical file, so a file reached through different paths is loaded
        // once.
        file = file.getCanonicalFile();
        // A file that is already loaded returns its module. A missing file or a file not ending in
        // .js gives null, since it was never put in modules.
        if (!file.isFile() || !file.getName().endsWith(".js") || modules.containsKey(file)) {
            return modules.get(file);
        }
        FunctionNode top;
        try {
            top = parse(rootDir, file);
        } catch (Exception e) {
            if (main) {
                throw new CallGraphException("can not parse main " + file + ": " + e);
            }
            // A library file that fails to parse is logged and skipped, so one bad file does not
            // stop the whole graph.
            LoggerQueueSingleton.getInstance().infoWithDebug("      call graph leaves out " + file + ": " + e, CallGraphBuilder.class);
            return null;
        }
        Module module = new Module(file, RhinoTranslator.convertFileToClassName(rootDir, file), top);
        modules.put(file, module);
        // tops must be filled before any target is made for a function of this file, since target
        // looks the module up there.
        tops.put(top, module);
        // Seeds the Node.js module environment: module.exports starts as exports, and both names
        // are bound in the top scope.
        module.module.props.put("exports", new HashSet<>(Collections.singleton(module.exports)));
        var(top, "module").add(module.module);
        var(top, "exports").add(module.exports);
        // At top level, this is exports, as in Node.js.
        function(top).self.add(module.exports);
        return module;
    }

    private void pass() {
        for (Module module : modules.values()) {
            // current must match the tree being visited, because enclosing falls back to
            // current.top and require paths resolve from current.file.
            current = module;
            module.top.visit(this::step);
        }
    }

    private boolean step(AstNode node) {
        if (node instanceof FunctionNode) {
            FunctionNode function = (FunctionNode) node;
            // Only the recording pass lists functions, so the list is complete and each function
            // appears once.
            if (record) {
                functions.put(function, current);
            }
            // The module wrapper is left out, so its generated name is never bound as a variable.
            if (function.getFunctionName() != null && function != current.top) {
                // Rhino declares a function expression's own name nowhere, so uses of it resolve
                // as from inside the function.
                Scope from = function.getFunctionType() == FunctionNode.FUNCTION_EXPRESSION ? function : function.getParentScope();
                add(var(from.getDefiningScope(function.getName()), function.getName()), Collections.singleton(function(function)));
            }
        } else if (node instanceof VariableInitializer) {
            VariableInitializer init = (VariableInitializer) node;
            // Destructuring targets and declarations without an initializer carry nothing here.
            if (init.getTarget() instanceof Name && init.getInitializer() != null) {
                add(var((Name) init.getTarget()), eval(init.getInitializer()));
            }
        } else if (node instanceof Assignment) {
            Assignment assignment = (Assignment) node;
            // Only plain = is followed. Compound operators such as += give no value, which matches
            // what eval does for them.
            if (assignment.getOperator() == Token.ASSIGN) {
                assign(assignment.getLeft(), eval(assignment.getRight()));
            }
        } else if (node instanceof ObjectLiteral) {
            // The literal's interned object gets each property whose key is known. eval of the
            // same literal returns this same object, so both see its properties.
            Value object = intern(node);
            for (ObjectProperty property : ((ObjectLiteral) node).getElements()) {
                String key = key(property.getLeft());
                if (key != null) {
                    add(prop(object, key), eval(property.getRight()));
                }
            }
        } else if (node instanceof ReturnStatement) {
            // A bare return passes null to eval, which gives no values. A return at top level
            // belongs to the module wrapper, through enclosing.
            add(function(enclosing(node)).returns, eval(((ReturnStatement) node).getReturnValue()));
        } else if (node instanceof FunctionCall) {
            call((FunctionCall) node);
        }
        // Returning true keeps the visit going into every child, nested functions included.
        return true;
    }

    private void assign(AstNode left, Set<Value> values) {
        if (left instanceof Name) {
            add(var((Name) left), values);
        } else if (left instanceof PropertyGet || left instanceof ElementGet) {
            String key = key(left);
            if (key != null) {
                // The loop runs over a copy, since eval may return a live variable or property
                // set.
                for (Value object : new ArrayList<>(eval(receiver(left)))) {
                    add(prop(object, key), values);
                }
            }
        }
    }

    /**
     * Binds a call's arguments and `this` to the functions it may call and, on the recording
     * pass, gives its edges.
     */
    private void call(FunctionCall call) {
        FunctionNode caller = enclosing(call);
        // require() is handled completely here: it binds no arguments, and on the recording pass
        // it adds an edge to the required module's top level.
        String spec = required(call);
        if (spec != null) {
            Module module = modules.get(resolve(current.file, spec));
            if (record && module != null) {
                edge(caller, target(module.top));
            }
            return;
        }
        AstNode callee = call.getTarget();
        List<AstNode> args = call.getArguments();
        // Babel's class helper. Its methods are stored as properties before the callees are looked
        // up, so the same pass can see them.
        if (callee instanceof Name && "_createClass".equals(((Name) callee).getIdentifier()) && !args.isEmpty()) {
            defineMethods(args);
        }
        Set<Value> functions = callees(callee);
        Set<Value> receiver = null;
        String key = null;
        if (callee instanceof PropertyGet || callee instanceof ElementGet) {
            // For o.m(), this in m may be any value that o holds.
            receiver = eval(receiver(callee));
            key = key(callee);
            // For f.call(t, 1, 2), the three arguments become receiver t and arguments 1 and 2,
            // through subList(1, 3). For f.apply(t, arr), the receiver is t and no arguments are
            // bound, since array items are not followed.
            if (invokes(key, receiver)) {
                receiver = args.isEmpty() ? NONE : eval(args.get(0));
                args = "call".equals(key) && args.size() > 1 ? args.subList(1, args.size()) : Collections.emptyList();
            }
        }
        boolean found = false;
        // The loop runs over a copy, since binding parameters below can grow the set that
        // functions came from.
        for (Value function : new ArrayList<>(functions)) {
            if (function.function != null) {
                found = true;
                List<AstNode> params = function.function.getParams();
                // Arguments and parameters are matched by position, up to the shorter list.
                // Parameters that are not plain names are skipped.
                for (int i = 0; i < params.size() && i < args.size(); i++) {
                    if (params.get(i) instanceof Name) {
                        add(var(function.function, ((Name) params.get(i)).getIdentifier()), eval(args.get(i)));
                    }
                }
                if (receiver != null) {
                    add(function.self, receiver);
                }
                // For new F(), the instance (one per new expression) joins F's this, and it looks
                // properties up in the values of F.prototype.
                if (call instanceof NewExpression) {
                    Value instance = intern(call);
                    add(function.self, Collections.singleton(instance));
                    add(instance.protos, prop(function, "prototype"));
                }
                if (record) {
                    edge(caller, target(function.function));
                }
            } else if (function.missing != null && record) {
                // A binding "M.get" gives a target with module M and name get. A bare "M" gives M
                // for both, since the split then has only one part.
                String[] parts = function.missing.split("\\.", 2);
                edge(caller, new CallGraphTarget(parts[0], parts[parts.length - 1], 0, -1));
            }
        }
        if (record && !found) {
            // What is handed to a call of no function of the files (a built-in, a module outside
            // them) is taken as called here: functions given, or given as properties of an object
            // written there (Object.defineProperty(o, k, {value: f}), as Babel's async helpers do).
            for (AstNode arg : call.getArguments()) {
                // Each argument counts, and so does each property value of an object literal
                // passed as an argument.
                List<AstNode> given = new ArrayList<>(Collections.singletonList(arg));
                if (arg instanceof ObjectLiteral) {
                    ((ObjectLiteral) arg).getElements().forEach(p -> given.add(p.getRight()));
                }
                given.forEach(g -> eval(g).stream().filter(v -> v.function != null).forEach(v -> edge(caller, target(v.function))));
            }
            // With a member callee the receiver is checked, as in u.run(). Otherwise the callee's
            // own values are checked, as in u(). A binding of the calling module itself is
            // skipped.
            for (Value value : receiver != null ? receiver : functions) {
                String module = bindings.get(value);
                if (module != null && !module.equals(current.name)) {
                    // With u bound to module U's exports, u.run() gives (U, run), u[k]() gives (U,
                    // []), and u() gives (U, U).
                    edge(caller, new CallGraphTarget(module, receiver == null ? module : key == null ? "[]" : key, 0, -1));
                }
            }
        }
    }

    /**
     * Babel's _createClass(C, methods, statics) for a class: each {key: "name", value: f} of
     * methods is C.prototype.name, and of statics C.name.
     */
    private void defineMethods(List<AstNode> args) {
        Set<Value> classes = eval(args.get(0));
        for (int i = 1; i < args.size(); i++) {
            if (args.get(i) instanceof ArrayLiteral) {
                // Argument 1 holds instance methods, which go on every value of the class's
                // prototype property. Any later array holds statics, which go on the class itself.
                // For example, _createClass(C, [{key: "greet", value: f}]) makes f reachable as
                // C.prototype.greet, and instances of new C() find it through protos.
                Set<Value> owners = i == 1 ? get(classes, "prototype") : classes;
                for (AstNode method : ((ArrayLiteral) args.get(i)).getElements()) {
                    Map<String, AstNode> fields = new HashMap<>();
                    if (method instanceof ObjectLiteral) {
                        ((ObjectLiteral) method).getElements().forEach(p -> fields.put(key(p.getLeft()), p.getRight()));
                    }
                    // An entry whose key is not a string literal, or that has no value field, is
                    // skipped.
                    String name = fields.get("key") instanceof StringLiteral ? ((StringLiteral) fields.get("key")).getValue() : null;
                    if (name != null && fields.containsKey("value")) {
                        owners.forEach(owner -> add(prop(owner, name), eval(fields.get("value"))));
                    }
                }
            }
        }
    }

    private Set<Value> eval(AstNode node) {
        if (node instanceof Name) {
            // Returns the live set of the name's defining scope, so values added later show up on
            // the next pass.
            return var((Name) node);
        } else if (node instanceof FunctionNode) {
            return Collections.singleton(function((FunctionNode) node));
        } else if (node instanceof ObjectLiteral) {
            return Collections.singleton(intern(node));
        } else if (node instanceof ParenthesizedExpression) {
            return eval(((ParenthesizedExpression) node).getExpression());
        } else if (node instanceof ConditionalExpression) {
            return union(eval(((ConditionalExpression) node).getTrueExpression()), eval(((ConditionalExpression) node).getFalseExpression()));
        } else if (node instanceof PropertyGet || node instanceof ElementGet) {
            String key = key(node);
            // o.x reads x from every value o may hold. Computed keys give nothing.
            return key == null ? NONE : get(eval(receiver(node)), key);
        } else if (node instanceof Assignment) {
            // a = b evaluates to b's values. Compound assignments give none.
            return ((Assignment) node).getOperator() == Token.ASSIGN ? eval(((Assignment) node).getRight()) : NONE;
        } else if (node instanceof InfixExpression) {
            InfixExpression infix = (InfixExpression) node;
            // The values followed are all truthy: a && b gives b, a || b either.
            if (infix.getOperator() == Token.COMMA || infix.getOperator() == Token.AND) {
                return eval(infix.getRight());
            }
            // Any other operator, such as + or ===, gives no value that is followed.
            return infix.getOperator() == Token.OR ? union(eval(infix.getLeft()), eval(infix.getRight())) : NONE;
        } else if (node instanceof KeywordLiteral && node.getType() == Token.THIS) {
            // this is the self set of the enclosing function. At top level that is the wrapper's
            // self, which starts as exports.
            return function(enclosing(node)).self;
        } else if (node instanceof FunctionCall) {
            return result((FunctionCall) node);
        }
        return NONE;
    }

    /**
     * What a call gives: a module's exports for require() of a file among the files (each
     * remembered as a binding of it), a missing binding for one outside them, else the returns of
     * the functions called and, for `new`, the instance.
     */
    private Set<Value> result(FunctionCall call) {
        String spec = required(call);
        if (spec != null) {
            File file = resolve(current.file, spec);
            Module module = modules.get(file);
            if (module != null) {
                Set<Value> exports = prop(module.module, "exports");
                // Because of putIfAbsent, a value exported through several modules stays bound to
                // the first module whose require() a pass evaluates.
                exports.forEach(v -> bindings.putIfAbsent(v, module.name));
                return exports;
            }
            // A spec that resolves to no file, such as a Node.js built-in or an absent package,
            // gives nothing. A file found on disk but not loaded becomes a missing binding named
            // like a module.
            return file == null ? NONE : Collections.singleton(missing(RhinoTranslator.convertFileToClassName(rootDir, file)));
        }
        Set<Value> result = new HashSet<>();
        // Merges the returns of every function the callee may hold. A missing binding has no
        // returns, so calling one gives nothing here.
        for (Value function : callees(call.getTarget())) {
            result.addAll(function.returns);
        }
        if (call instanceof NewExpression) {
            result.add(intern(call));
        }
        return result;
    }

    /**
     * What a callee may hold; for f.call(...) and f.apply(...), the functions f may hold.
     */
    private Set<Value> callees(AstNode callee) {
        if (!(callee instanceof PropertyGet || callee instanceof ElementGet)) {
            return eval(callee);
        }
        Set<Value> receiver = eval(receiver(callee));
        String key = key(callee);
        // For f.call and f.apply, the functions are those that f holds. A call or apply key on a
        // receiver with no function is read as an ordinary property.
        return invokes(key, receiver) ? receiver : key == null ? NONE : get(receiver, key);
    }

    private static boolean invokes(String key, Set<Value> receiver) {
        // Needs at least one function among the receiver's values, so obj.call(...) on a plain
        // object looks up its call property instead.
        return ("call".equals(key) || "apply".equals(key)) && receiver.stream().anyMatch(v -> v.function != null);
    }

    private Set<Value> get(Set<Value> objects, String key) {
        Set<Value> result = new HashSet<>();
        for (Value object : objects) {
            if (object.missing != null) {
                // A property of a missing binding is another missing binding, named by its module
                // part and this key.
                result.add(missing(object.missing.split("\\.")[0] + "." + key));
            } else {
                result.addAll(object.props.getOrDefault(key, NONE));
                // Own properties first, then those of each prototype the object was made with.
                // Only that one prototype level is searched.
                object.protos.forEach(p -> result.addAll(p.props.getOrDefault(key, NONE)));
            }
        }
        return result;
    }

    private static AstNode receiver(AstNode member) {
        // Callers pass only a PropertyGet or an ElementGet. Any other node fails the cast.
        return member instanceof PropertyGet ? ((PropertyGet) member).getTarget() : ((ElementGet) member).getTarget();
    }

    /**
     * The module a require() call names, when its argument is a string.
     */
    private static String required(FunctionCall call) {
        boolean require = call.getTarget() instanceof Name && "require".equals(((Name) call.getTarget()).getIdentifier());
        // Only require with exactly one string-literal argument counts. require(name) with a
        // variable is treated as an ordinary call.
        return require && call.getArguments().size() == 1 && call.getArguments().get(0) instanceof StringLiteral ? ((StringLiteral) call.getArguments().get(0)).getValue() : null;
    }

    /**
     * The file Node.js loads for require(spec) from a file: a relative path, or a package in a
     * node_modules folder of that file's folder or above; null for none (such as a built-in).
     */
    private static File resolve(File from, String spec) {
        File found = null;
        if (spec.startsWith(".") || spec.startsWith("/")) {
            // Paths starting with . or / resolve directly. "./a" from /p/b.js means /p/a, and file
            // then tries /p/a, /p/a.js, the main of /p/a/package.json, and /p/a/index.js.
            found = file(spec.startsWith("/") ? new File(spec) : new File(from.getParentFile(), spec));
        } else {
            // A bare name walks up the folders: from /p/src/x.js, "lib" is tried in
            // /p/src/node_modules/lib, then /p/node_modules/lib, then /node_modules/lib, stopping
            // at the first hit.
            for (File dir = from.getParentFile(); dir != null && found == null; dir = dir.getParentFile()) {
                found = file(new File(new File(dir, "node_modules"), spec));
            }
        }
        try {
            // Made canonical so the result can match the keys of modules.
            return found == null ? null : found.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
    }

    private static File file(File file) {
        if (file.isFile()) {
            return file;
        }
        File js = new File(file.getPath() + ".js");
        if (js.isFile()) {
            return js;
        }
        File manifest = new File(file, "package.json");
        if (manifest.isFile()) {
            try (Reader reader = Files.newBufferedReader(manifest.toPath())) {
                JsonElement main = JsonParser.parseReader(reader).getAsJsonObject().get("main");
                // main is resolved against the package folder and normalized, so "./lib/index" and
                // "lib/index" give the same file.
                File mainFile = main == null ? null : file.toPath().resolve(main.getAsString()).normalize().toFile();
                // A main that points back at the folder itself is ignored, which stops file from
                // recursing into the same folder forever. A main with no file behind it falls
                // through to index.js.
                File resolved = mainFile == null || mainFile.equals(file.toPath().normalize().toFile()) ? null : file(mainFile);
                if (resolved != null) {
                    return resolved;
                }
            } catch (IOException e) {
                // An unreadable package.json gives no file, even when an index.js exists.
                return null;
            }
        }
        File index = new File(file, "index.js");
        return index.isFile() ? index : null;
    }

    private FunctionNode enclosing(AstNode node) {
        for (AstNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof FunctionNode) {
                return (FunctionNode) parent;
            }
        }
        // Falls back to current.top when no function node encloses the node.
        return current.top;
    }

    private Set<Value> var(Name name) {
        return var(name.getDefiningScope(), name.getIdentifier());
    }

    private Set<Value> var(Scope scope, String name) {
        // Sets are created on first use, so reading a variable that nothing has written still
        // gives a live set that a later add can fill.
        return vars.computeIfAbsent(scope, s -> new HashMap<>()).computeIfAbsent(name, n -> new HashSet<>());
    }

    private static Set<Value> prop(Value object, String key) {
        return object.props.computeIfAbsent(key, k -> new HashSet<>());
    }

    private Value function(FunctionNode node) {
        return interned.computeIfAbsent(node, n -> {
            Value function = new Value(node, null);
            // Each function starts with its own prototype object. Writes to F.prototype.x and
            // instances from new F() then share that object.
            function.props.put("prototype", new HashSet<>(Collections.singleton(new Value(null, null))));
            return function;
        });
    }

    private Value intern(AstNode node) {
        return interned.computeIfAbsent(node, n -> new Value(null, null));
    }

    private Value missing(String name) {
        // One Value per name, so every file reading the same binding gets the same value.
        return missing.computeIfAbsent(name, n -> new Value(null, n));
    }

    private void add(Set<Value> to, Set<Value> values) {
        // Adding a set into itself, as in a = a, is skipped, which avoids iterating a set while
        // adding to it.
        if (to != values) {
            for (Value value : values) {
                // changed is raised only when a value is new, which is what lets the loop in build
                // stop.
                changed |= to.add(value);
            }
        }
    }

    private static Set<Value> union(Set<Value> a, Set<Value> b) {
        // Builds a new set, so neither input set is changed.
        Set<Value> union = new HashSet<>(a);
        union.addAll(b);
        return union;
    }

    private void edge(FunctionNode caller, CallGraphTarget target) {
        // The LinkedHashSet drops repeated edges from the same caller and keeps them in first-seen
        // order.
        calls.computeIfAbsent(caller, c -> new LinkedHashSet<>()).add(target);
    }

    private CallGraphTarget target(FunctionNode function) {
        FunctionNode top = function;
        // Walks up to the outermost function, the module wrapper, to find the module in tops.
        for (AstNode parent = function.getParent(); parent != null; parent = parent.getParent()) {
            top = parent instanceof FunctionNode ? (FunctionNode) parent : top;
        }
        String module = tops.get(top).name;
        return top == function ? new CallGraphTarget(module, module, 0, function.getAbsolutePosition())
                : new CallGraphTarget(module, nameOf(function), function.getLineno(), function.getAbsolutePosition());
    }

    private Map<CallGraphTarget, CallGraphNode> nodes() {
        Map<CallGraphTarget, CallGraphNode> nodes = new LinkedHashMap<>();
        functions.forEach((function, module) -> {
            CallGraphTarget target = target(function);
            int line = function == module.top ? 0 : function.getLineno();
            int[] end = {line};
            function.visit(n -> {
                end[0] = Math.max(end[0], n.getLineno());
                return true;
            });
            // The method is named like its target: the module name for the top level, otherwise
            // nameOf.
            LibraryMethod method = new LibraryMethod(function == module.top ? module.name : nameOf(function), module.file, line, end[0]);
            CallGraphNode node = new CallGraphNode(new CallGraphWrapperNode(method, target));
            // A function that calls nothing still gets a node, with no edges.
            calls.getOrDefault(function, Collections.emptySet()).forEach(node::addEdge);
            nodes.put(target, node);
        });
        return nodes;
    }
}
