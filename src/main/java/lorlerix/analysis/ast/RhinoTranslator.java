/*
 * Translates a JavaScript syntax tree in ESTree form, rooted at a Program, into a Rhino AstRoot.
 * The constructor drives the work. It sends each top-level statement through accept, which
 * dispatches back into one of the visit methods here, and each visit builds the matching Rhino
 * node and recurses into its children the same way. One ContextWithPosition instance is passed
 * through every call as a mutable source cursor. A visit usually takes its start from it, and the
 * caller moves it past each child's end before visiting the next sibling, so the order of child
 * visits fixes the positions. Some choices depend on which node type directly encloses the current
 * one, which is found by inspecting the call stack, and operators are mapped from ESTree text to
 * Rhino token codes through three fixed tables.
 */
package lorlerix.analysis.ast;

import com.google.common.collect.ImmutableMap;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.AstUtils;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.DoLoop;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.EmptyExpression;
import org.mozilla.javascript.ast.ForInLoop;
import org.mozilla.javascript.ast.ForLoop;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Label;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.RegExpLiteral;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.Symbol;
import org.mozilla.javascript.ast.VariableInitializer;
import org.mozilla.javascript.ast.WhileLoop;
import org.mozilla.javascript.ast.Yield;
import org.lorlerix.utils.Pair;

/**
 * Each call site casts the result of accept to AstNode or a narrower Rhino type, so a child that
 * translates to a different Rhino type than expected fails with a ClassCastException.
 */
public class RhinoTranslator extends Visitor<AstNode, ContextWithPosition> {

	/**
	 * Maps ESTree assignment operator text to the Rhino token stored on the Assignment node;
	 * getAssignmentOperator throws NodeJsAstException for any operator not listed here.
	 */
	static final ImmutableMap<String, Integer> assignmentOperatorMap = ImmutableMap.<String, Integer>builder()
			.put("=", Token.ASSIGN)
			.put("+=", Token.ASSIGN_ADD)
			.put("-=", Token.ASSIGN_SUB)
			.put("*=", Token.ASSIGN_MUL)
			.put("/=", Token.ASSIGN_DIV)
			.put("%=", Token.ASSIGN_MOD)
			.put("<<=", Token.ASSIGN_LSH) // <<=	 	x <<= y 	x = x << y
			.put(">>=", Token.ASSIGN_RSH) // >>=	 	x >>= y 	x = x >> y
			.put(">>>=", Token.ASSIGN_URSH) //>>>=	 	x >>>= y 	x = x >>> y
			.put("&=", Token.ASSIGN_BITAND) // &=                 	x &= y    	x = x & y
			.put("^=", Token.ASSIGN_BITXOR) //	^=                	x ^= y    	x = x ^ y
			.put("|=", Token.ASSIGN_BITOR) //	|=                	x |= y    	x = x | y
			.put("**=", Token.ASSIGN_BITAND)
			.build();

	/**
	 * Prefix and postfix operators, including the ++ and -- of update expressions. They are kept
	 * apart from binaryOperatorMap because "-" and "+" must become NEG and POS here but SUB and
	 * ADD as binary operators.
	 */
	static final ImmutableMap<String, Integer> unaryOperatorMap = ImmutableMap.<String, Integer>builder()
			.put("-", Token.NEG)
			.put("+", Token.POS)
			.put("!", Token.NOT)
			.put("typeof", Token.TYPEOF)
			.put("~", Token.BITNOT)
			.put("delete", Token.DELPROP)
			.put("void", Token.VOID)
			.put("++", Token.INC)
			.put("--", Token.DEC)
			.build();

	/**
	 * Binary operators only: && and || arrive as LogicalExpression nodes and are mapped in that
	 * visit instead.
	 */
	static final ImmutableMap<String, Integer> binaryOperatorMap = ImmutableMap.<String, Integer>builder()
			.put("===", Token.SHEQ)
			.put("!==", Token.SHNE)
			.put("==", Token.EQ)
			.put("!=", Token.NE)
			.put("+", Token.ADD)
			.put("-", Token.SUB)
			.put("/", Token.DIV)
			.put("*", Token.MUL)
			.put("%", Token.MOD)
			.put(">>", Token.RSH)
			.put("<<", Token.LSH)
			.put(">>>", Token.URSH)
			.put("<", Token.LT)
			.put(">", Token.GT)
			.put("<=", Token.LE)
			.put(">=", Token.GE)
			.put("&", Token.BITAND)
			.put("|", Token.BITOR)
			.put("^", Token.BITXOR)
			.put("in", Token.IN)
			.put("instanceof", Token.INSTANCEOF)
			.put("**", Token.BITAND)
			.build();

	/**
	 * Result of the constructor's translation, handed out by getAstroot.
	 */
	AstRoot astroot;
	/**
	 * Absolute path of the source file, trimmed when it contains the marker. It is given to every
	 * translated FunctionNode and used to match function names against the file name.
	 */
	String sourceName;
	/**
	 * Base directory against which convertFileToClassName makes the source path relative.
	 */
	File root;

	public RhinoTranslator(Program ast, File root) throws NodeJsAstException {
		// The cursor starts at 0 with no parent context, and this same instance is passed to every
		// visit for the whole file.
		ContextWithPosition contextWithPosition = new ContextWithPosition(null, 0);
		this.root = root;
		sourceName = ast.getFile().toPath().toAbsolutePath().toString();
		// When the path contains the marker, split keeps only the segment after its first
		// occurrence, up to any second one. The AstRoot below still receives the untrimmed path.
		if(sourceName.contains("__EUA__")){
			sourceName = sourceName.split("__EUA__")[1];
		}
		astroot = new AstRoot();
		astroot.setPosition(0);
		updateLocation(ast, astroot);
		astroot.setSourceName(ast.getFile().toPath().toAbsolutePath().toString());
		for ( LorleRixASTNode e : ast.getBody()) {
			AstNode accept = (AstNode) e.accept(this, contextWithPosition);
			// The next top-level statement starts where this one ends.
			contextWithPosition.setPosition(accept.getPosition() + accept.getLength());
			// addChild stretches the root's length to the child's end and re-bases the child on
			// the root, so the end is read before adding it. Because the root sits at 0, the
			// child's position value does not change.
			astroot.addChild(accept);
		}
		astroot.setPosition(0);
	}

	/**
	 * Turns a file path into an identifier-like name relative to dir: the extension is dropped,
	 * "/" becomes "_", and "-" and "." become "__". Example: with dir /p and file
	 * /p/lib/my-mod.v2.js, the relative path lib/my-mod.v2 becomes lib_my__mod__v2. A file outside
	 * dir is left absolute by relativize, so its name starts with "_".
	 */
	public static String convertFileToClassName(File dir, File file) {
		URI normalizedWorkingDirURI = dir.getAbsoluteFile().toURI().normalize();
		URI normalizedFileURI = file.getAbsoluteFile().toURI().normalize();
		String relativePath = normalizedWorkingDirURI.relativize(normalizedFileURI).getPath();
		return FilenameUtils.removeExtension(relativePath).replace("/", "_").replace("-", "__").replace(".", "__");
	}

	public AstRoot getAstroot() {
		return astroot;
	}

	/**
	 * Copies only the start and end line numbers onto a script or function node; no source offsets
	 * are carried over.
	 */
	private void updateLocation(LorleRixASTNode src, ScriptNode target) {
		target.setBaseLineno(src.getLoc().getStart().getLine());
		target.setEndLineno(src.getLoc().getEnd().getLine());
	}

	private void updateScope(LorleRixASTNode src, AstNode target) {
		Scope scope = new Scope();
		scope.setBounds(src.getLoc().getStart().getLine(), src.getLoc().getEnd().getLine());
		target.setScope(scope);
	}

	@Override
	AstNode visit(VariableDeclarator node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		VariableInitializer target = new VariableInitializer();
		if(node.getInit() !=null ) {
			AstNode accept = (AstNode) node.getInit().accept(this, contextWithPosition);
			contextWithPosition.setPosition(accept.getPosition() + accept.getLength());
			target.setInitializer(accept);
		}
		AstNode id = (AstNode) node.getId().accept(this, contextWithPosition);
		target.setTarget(id);
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		return target;
	}

	@Override
	AstNode visit(Property node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		ObjectProperty target = new ObjectProperty();
		target.setPosition(contextWithPosition.getPosition());
		AstNode key = (AstNode) node.getKey().accept(this, contextWithPosition);
		contextWithPosition.setPosition(key.getPosition() + key.getLength());
		AstNode value = (AstNode) node.getValue().accept(this, contextWithPosition);
		target.setLeftAndRight(key,value );
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ObjectExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		ObjectLiteral target = new ObjectLiteral();
		target.setPosition(contextWithPosition.getPosition());
		// prevPosition holds the end (position plus length) of the previous property; addElement
		// has made that position relative to the literal, so it is added onto the literal's own
		// position.
		Integer prevPosition = 0;
		for (Property property : node.getProperties()) {
			contextWithPosition.setPosition(target.getPosition() + prevPosition);
			// Each property is entered with the cursor at its absolute start, so that
			// visit(Property) records that start as the property's position.
			ObjectProperty objectProperty = (ObjectProperty) property.accept(this, contextWithPosition);
			target.addElement(objectProperty);
			prevPosition = objectProperty.getPosition() + objectProperty.getLength();
		}
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(VariableDeclaration node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.VariableDeclaration target = new org.mozilla.javascript.ast.VariableDeclaration();
		target.setPosition(contextWithPosition.getPosition());
		if(node.getKind().equals("const")){
			target.setType(Token.CONST);
		}
		Collection<VariableDeclarator> declarations = node.getDeclarations();
		List<VariableInitializer> children = new LinkedList<>();
		for (VariableDeclarator declaration : declarations) {
			VariableInitializer initCode = (VariableInitializer) declaration.accept(this, contextWithPosition);
			contextWithPosition.setPosition(initCode.getPosition() + initCode.getLength());
			initCode.setType(target.getType());
			children.add(initCode);
		}
		// Inside a for or for-in header the declaration is an expression and not a statement, so
		// it is printed without the statement's trailing semicolon. The test looks at the
		// enclosing accept frame, so it holds only when the loop node is the direct parent.
		if(isParentOfType(ForInStatement.class) || isParentOfType(ForStatement.class)){
			target.setIsStatement(false);
		}else{
			target.setIsStatement(true);
		}
		target.setVariables(children);
		setLineNumber(node, target);
		return target;
	}

	/**
	 * Compares the fully qualified name of klass, ignoring case, with the class name of the
	 * enclosing accept frame. When there is no enclosing frame the name is null and
	 * equalsIgnoreCase returns false.
	 */
	private <T extends LorleRixASTNode> boolean isParentOfType(Class<T> klass) {
		return klass.getName().equalsIgnoreCase(getParentNodeClassName());
	}

	/**
	 * Walks the current thread's stack from the innermost frame outward, keeping frames whose
	 * method name begins with "accept". The first such frame is the accept of the node being
	 * visited now, so it is skipped and the next one belongs to the enclosing node. Example: for
	 * an Identifier under a LabeledStatement, the frames run Identifier then LabeledStatement,
	 * giving the latter. A visit that calls another visit directly, as visit(FunctionExpression)
	 * does, adds no frame.
	 */
	private String getParentNodeClassName() {
		List<String> parentsClassnames = Arrays.stream(Thread.currentThread().getStackTrace())
				.filter(elm -> elm.getMethodName().startsWith("accept"))
				.map(StackTraceElement::getClassName)
				.skip(1)
				.collect(Collectors.toList());
		return parentsClassnames.isEmpty() ? null : parentsClassnames.get(0);
	}

	@Override
	AstNode visit(Identifier node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		AstNode name;
		if(isParentOfType(LabeledStatement.class)) {
			name = new Label();
			((Label) name).setName(node.getName());
		}else {
			name = new Name();
			((Name) name).setIdentifier(node.getName());
		}
		setLineNumber(node, name);
		name.setPosition(contextWithPosition.getPosition());
		return name;
	}

	@Override
	AstNode visit(CallExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		FunctionCall target = new FunctionCall();
		initFunctionCall(node, target, contextWithPosition);
		return target;
	}
	@Override
	AstNode visit(ClassDeclaration node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		Block target = new Block();
		Pair<MethodDefinition, List<MethodDefinition>> methods = node.getMethods();
		MethodDefinition constructor = methods.getKey();
		List<MethodDefinition> methodsValue = methods.getValue();
		AstNode constructorAstNode = createMethod(contextWithPosition, constructor, node.getId());
		target.addStatement(constructorAstNode);
		for (MethodDefinition current : methodsValue) {
			AstNode id = (AstNode) current.getKey().accept(this, contextWithPosition);
			// The class name is translated again for every method so that each statement gets its
			// own Name node, since a Rhino node has a single parent.
			AstNode className = (AstNode) node.getId().accept(this, contextWithPosition);
			Name prototype = new Name();
			prototype.setIdentifier("prototype");
			PropertyGet prototypeGet = new PropertyGet();
			prototypeGet.setLeft(className);
			contextWithPosition.setPosition(prototype.getPosition()+prototype.getLength());
			prototypeGet.setProperty(prototype);
			setLineNumber(node, prototypeGet);
			prototypeGet.setPosition(contextWithPosition.getPosition());

			PropertyGet methodGet = new PropertyGet();
			methodGet.setLeft(prototypeGet);
			contextWithPosition.setPosition(prototypeGet.getPosition()+prototypeGet.getLength());
			methodGet.setRight(id);
			setLineNumber(node, methodGet);
			methodGet.setPosition(contextWithPosition.getPosition());

			Assignment assignment = new Assignment();
			assignment.setOperator(Token.ASSIGN);
			assignment.setLeftAndRight(methodGet, (AstNode) current.getValue().accept(this, contextWithPosition));
			target.addStatement(new org.mozilla.javascript.ast.ExpressionStatement(assignment));
		}
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		return target;
	}

	/**
	 * Returns a var declaration in statement form with one initializer, which binds the translated
	 * class name to the constructor's translated function.
	 */
	private AstNode createMethod(ContextWithPosition contextWithPosition, MethodDefinition method,
								 LorleRixASTNode name)
			throws NodeJsAstException {
		VariableInitializer initializer = new VariableInitializer();
		List<VariableInitializer> variableInitializers = new LinkedList<>();
		if (method != null) {
			initializer.setInitializer((AstNode) method.getValue().accept(this, contextWithPosition));
		} else {
			// A class without a constructor gets an empty one.
			FunctionNode empty = new FunctionNode();
			empty.setBody(new Block());
			initializer.setInitializer(empty);
		}
		initializer.setTarget((AstNode) name.accept(this, contextWithPosition));
		variableInitializers.add(initializer);
		org.mozilla.javascript.ast.VariableDeclaration declaration = new org.mozilla.javascript.ast.VariableDeclaration();
		declaration.setVariables(variableInitializers);
		declaration.setIsStatement(true);
		return declaration;
	}
	@Override
	AstNode visit(MethodDefinition node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		if (contextWithPosition.getParentContext() instanceof ClassDeclaration) {
			ClassDeclaration classDeclaration = (ClassDeclaration) contextWithPosition.getParentContext();
			AstNode id = (AstNode) classDeclaration.getId().accept(this, contextWithPosition);
			if (node.getKind().equals("constructor")) {
				org.mozilla.javascript.ast.VariableDeclaration variableDeclaration = new org.mozilla.javascript.ast.VariableDeclaration();
				AstNode key = (AstNode) node.getKey().accept(this, contextWithPosition);
				AstNode val = (AstNode) node.getValue().accept(this, contextWithPosition);
				setLineNumber(node, variableDeclaration);
				return variableDeclaration;
			} else if (node.getKind().equals("method")) {
				org.mozilla.javascript.ast.ExpressionStatement target = new org.mozilla.javascript.ast.ExpressionStatement();
				target.setPosition(contextWithPosition.getPosition());

				AstNode key = (AstNode) node.getKey().accept(this, contextWithPosition);
				AstNode val = (AstNode) node.getValue().accept(this, contextWithPosition);

				setLineNumber(node, target);
				return target;
			}
		}
		return null;
	}

	/**
	 * Fills in a call or a new expression. The node is placed at the cursor, then the callee and
	 * each argument are visited in order, with the cursor moved past each one. Arguments are not
	 * passed through operand.
	 */
	private void initFunctionCall(CallExpression node, FunctionCall target , ContextWithPosition contextWithPosition) throws NodeJsAstException {
		target.setPosition(contextWithPosition.getPosition());
		setLineNumber(node, target);
		// A function expression that is called directly as a statement is wrapped in parentheses,
		// as in (function(){ ... })(), because a statement that starts with the function keyword
		// would be read back as a declaration.
		if(isParentOfType(ExpressionStatement.class ) && node.getCallee() instanceof FunctionExpression){
			ParenthesizedExpression parenthesizedExpression = new ParenthesizedExpression();
			AstNode callee = (AstNode) node.getCallee().accept(this, contextWithPosition);
			contextWithPosition.setPosition(callee.getPosition() + callee.getLength());
			parenthesizedExpression.setExpression(callee);
			target.setTarget(parenthesizedExpression);
		}else{
			AstNode callee = (AstNode) node.getCallee().accept(this, contextWithPosition);
			contextWithPosition.setPosition(callee.getPosition() + callee.getLength());
			// Here operand adds parentheses only for an infix or conditional callee, for example
			// (a || b)(x).
			target.setTarget(operand(callee));
		}
		List<AstNode> args = new LinkedList<>();
		for (LorleRixASTNode arg : node.getArguments() ) {
			AstNode argast = (AstNode) arg.accept(this, contextWithPosition);
			contextWithPosition.setPosition(argast.getPosition() + argast.getLength());
			args.add(argast);
		}
		target.setArguments(args);
	}



	@Override
	AstNode visit(Literal node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		AstNode result;
		if (node.value instanceof String) {
			result = new StringLiteral();
			((StringLiteral) result).setValue((String) node.value);
			((StringLiteral) result).setQuoteCharacter(getQuoteCharacter(node));
		} else if (node.value instanceof Integer || node.value instanceof Double) {
			result = new NumberLiteral();
			((NumberLiteral) result).setValue(node.raw);
			((NumberLiteral) result).setNumber(((Number) node.value).doubleValue());
		} else if (node.value instanceof Boolean) {
			result = new KeywordLiteral();
			((KeywordLiteral) result).setType((Boolean) node.value ? Token.TRUE : Token.FALSE);
		} else if (node.value == null) {
			result = new KeywordLiteral();
			((KeywordLiteral) result).setType(Token.NULL);
		} else if(node.value instanceof LinkedTreeMap && node.raw.startsWith("/") ) {
			result = new RegExpLiteral();
			((RegExpLiteral) result).setFlags(getRegexFlags(node.raw));
			((RegExpLiteral) result).setValue(getRegexValue(node.raw));
		} else {
			throw new NodeJsAstException("Literal type not supported. value: " + node.value);
		}
		result.setPosition(contextWithPosition.getPosition());
		setLineNumber(node, result);
		return result;
	}

	private char getQuoteCharacter(Literal node) {
		// Any raw text that does not start with a single quote gets a double quote.
		return node.raw.startsWith("'") ? '\'' : '"';
	}

	private String getRegexFlags(String raw) {
		// Everything after the last slash, which is empty when the regular expression has no
		// flags.
		return raw.substring(raw.lastIndexOf('/') + 1 );
	}

	private String getRegexValue(String raw) {
		return raw.substring(1 , raw.lastIndexOf('/'));
	}

	@Override
	AstNode visit(FunctionDeclaration node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		FunctionNode target = new FunctionNode();
		target.setPosition(contextWithPosition.getPosition());
		updateLocation(node, target);
		AstNode body = (AstNode) node.getBody().accept(this, contextWithPosition);
		contextWithPosition.setPosition(body.getPosition() + body.getLength());
		if (!(node.getBody() instanceof BlockStatement)) {
			// An arrow function's expression body is returned from a block.
			org.mozilla.javascript.ast.ReturnStatement result = new org.mozilla.javascript.ast.ReturnStatement();
			result.setReturnValue(body);
			Block block = new Block();
			block.addStatement(result);
			body = block;
		}
		target.setBody(body);
		// A function whose name equals the source file's base name without .js is renamed to the
		// name derived from its path under root. For example, function Foo in lib/Foo.js under
		// root becomes lib_Foo.
		if (node.getId() != null) {
			Name functionName = (Name) node.getId().accept(this, contextWithPosition);
			File file = new File(sourceName);
			if(file.getName().equals(functionName.getIdentifier() +".js")){
				String className = convertFileToClassName(root, file);
				functionName.setIdentifier(className);
			}
			target.setFunctionName(functionName);
		}
		for (LorleRixASTNode param : node.getParams()) {
			AstNode paramast = (AstNode) param.accept(this, contextWithPosition);
			contextWithPosition.setPosition(paramast.getPosition() + paramast.getLength());
			target.addParam(paramast);
		}
		// Symbols are registered after the parameters have been added, and the function type is
		// set last; visit(FunctionExpression) overwrites it afterwards.
		updateSymbols(node, target);
		target.setFunctionType(FunctionNode.FUNCTION_STATEMENT);
		target.setSourceName(sourceName);
		return target;
	}

	/**
	 * Registers each parameter's symbols with Token.LP as their declaration type, then registers
	 * the body's symbols once per name. A parameter node that carries no symbols is still
	 * registered when it is a plain identifier; other parameter forms without symbols are skipped.
	 */
	private void updateSymbols(FunctionDeclaration node, FunctionNode target) {
		for (LorleRixASTNode parm : node.getParams()) {
			List<Symbol> symbol = parm.getSymbol();
			symbol.forEach(s -> {
				AstUtils.updateParams(target, s, Token.LP);
			});
			if(symbol.size() == 0 && parm instanceof Identifier ){
				Symbol paramSymbol = new Symbol();
				paramSymbol.setName(((Identifier) parm).getName());
				AstUtils.updateParams(target, paramSymbol, Token.LP);
			}
		}
		// When names repeat, only the first symbol is kept. For example, body symbols x(let),
		// x(var), y(type 0) leave x as let, and y.
		List<Symbol> symbol = node.getBody().getSymbol();
		Set<String>  symbolsNames = new HashSet<>();
		List<Symbol> symbols = new LinkedList<>();
		symbol.forEach(s -> {
			if(!symbolsNames.contains(s.getName())){
				symbols.add(s);
				symbolsNames.add(s.getName());
			}
		});

		symbols.forEach(s -> {
			// A declaration type of 0 is replaced by Token.VAR before registration, so y in the
			// example above is registered as var.
			if(s.getDeclType() == 0 ){
				s.setDeclType(Token.VAR);
			}
			AstUtils.updateParams(target, s, s.getDeclType());
		});
	}

	@Override
	AstNode visit(BlockStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		if (isParentOfType(FunctionDeclaration.class) || isParentOfType(FunctionExpression.class) || isParentOfType(
				CatchClause.class)) {
			return buildBlock(node, contextWithPosition);
		} else {
			return buildScope(node, contextWithPosition);
		}
	}

	/**
	 * Children are added with addChild, which stretches the scope's length to each child's end.
	 * Unlike buildBlock, this method does not move the cursor between children, so each child
	 * starts wherever the previous child's own visit left it. The scope's position is the cursor
	 * after the last child.
	 */
	private AstNode buildScope(BlockStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		Scope target = new Scope();
		for (LorleRixASTNode child : node.getBody()) {
			target.addChild((AstNode) child.accept(this, contextWithPosition));
		}
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		return target;
	}
	
	/**
	 * After each statement the cursor moves ahead by that statement's length, on top of any
	 * movement the statement's own visit made. The block's position is the cursor as it stands
	 * after the last statement.
	 */
	private AstNode buildBlock(BlockStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		Block target = new Block();
		for (LorleRixASTNode child : node.getBody()) {
			AstNode statement = (AstNode) child.accept(this, contextWithPosition);
			target.addStatement(statement);
			contextWithPosition.setPosition(contextWithPosition.getPosition() + statement.getLength());
		}
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		return target;
	}

	@Override
	AstNode visit(ExpressionStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.ExpressionStatement target = new org.mozilla.javascript.ast.ExpressionStatement();
		target.setPosition(contextWithPosition.getPosition());
		// The expression's visit sees this ExpressionStatement as its parent, which
		// initFunctionCall checks when it decides whether to parenthesize.
		target.setExpression((AstNode) node.getExpression().accept(this, contextWithPosition));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(AssignmentExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		Assignment target = new Assignment();
		target.setPosition(contextWithPosition.getPosition());
		target.setLineno(node.getLoc().getStart().getLine());
		AstNode left = (AstNode) node.getLeft().accept(this, contextWithPosition);
		contextWithPosition.setPosition(left.getPosition() + left.getLength());
		target.setLeftAndRight(left,
				(AstNode) node.getRight().accept(this, contextWithPosition));
		Integer type = getAssignmentOperator(node.getOperator());
		target.setType(type);
		return target;
	}

	private Integer getAssignmentOperator(String operator)  throws NodeJsAstException{
		if (!assignmentOperatorMap.containsKey(operator)) {
			throw new NodeJsAstException("Unsupported assignment type: " + operator);
		}
		return assignmentOperatorMap.get(operator);
	}

	@Override
	AstNode visit(BinaryExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		InfixExpression target = new InfixExpression();
		AstNode left = (AstNode) node.left.accept(this, contextWithPosition);
		contextWithPosition.setPosition(left.getPosition()+left.getLength());
		target.setLeftAndRight(operand(left), operand((AstNode) node.right.accept(this, contextWithPosition)));
		target.setOperator(getBinaryOperator(node.operator));
		setLineNumber(node, target);
		return target;
	}

	/**
	 * An operation used as an operand is kept in parentheses: the ESTree tree holds none of the
	 * source's, and toSource adds none, so (a + b) * c would otherwise come out as a + b * c.
	 */
	private AstNode operand(AstNode node) {
		// PropertyGet is a Rhino InfixExpression subtype but binds tightest, so a.b stays bare.
		// Assignment, which is also an InfixExpression subtype, does get parentheses.
		if ((node instanceof InfixExpression && !(node instanceof PropertyGet))
				|| node instanceof org.mozilla.javascript.ast.ConditionalExpression) {
			return new ParenthesizedExpression(node);
		}
		return node;
	}

	private Integer getBinaryOperator(String operator) throws NodeJsAstException {
		if (!binaryOperatorMap.containsKey(operator)) {
			throw new NodeJsAstException(String.format("Binary operator %s is not supported", operator));
		}
		return binaryOperatorMap.get(operator);
	}

	@Override
	AstNode visit(IfStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.IfStatement target = new org.mozilla.javascript.ast.IfStatement();
		target.setPosition(contextWithPosition.getPosition());
		setLineNumber(node, target);
		AstNode test = (AstNode) node.test.accept(this, contextWithPosition);
		target.setCondition(test);
		contextWithPosition.setPosition(test.getPosition() + test.getLength());
		AstNode consequent = (AstNode) node.consequent.accept(this, contextWithPosition);
		target.setThenPart(consequent);
		if (node.alternate != null) {
			contextWithPosition.setPosition(consequent.getPosition() + consequent.getLength());
			target.setElsePart((AstNode) node.alternate.accept(this, contextWithPosition));
		}
		return target;
	}

	@Override
	AstNode visit(LogicalExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		InfixExpression target = new InfixExpression();
		target.setPosition(contextWithPosition.getPosition());
		target.setLineno(node.getLoc().getStart().getLine());
		AstNode left = (AstNode) node.getLeft().accept(this, contextWithPosition);
		contextWithPosition.setPosition(left.getPosition() + left.getLength());
		target.setLeftAndRight(operand(left),
				operand((AstNode) node.getRight().accept(this, contextWithPosition)));
		if(node.getOperator().equals("&&")) {
			target.setType(Token.AND);
		}else if(node.getOperator().equals("||")) {
			target.setType(Token.OR);
		}else {
			throw new NodeJsAstException("Unsupported logical expression: " + node.getOperator());
		}
		return target;
	}

	@Override
	AstNode visit(FunctionExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		FunctionNode target = (FunctionNode) visit((FunctionDeclaration) node, contextWithPosition);
		target.setPosition(contextWithPosition.getPosition());
		target.setFunctionType(FunctionNode.FUNCTION_EXPRESSION);
		return target;
	}

	@Override
	AstNode visit(MemberExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		if (node.computed) {
			return memberIntoElementGet(node, contextWithPosition);
		}
		return memberIntoPropertyGet(node, contextWithPosition);
	}

	private AstNode memberIntoElementGet(MemberExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		ElementGet target = new ElementGet();
		AstNode object = (AstNode) node.object.accept(this, contextWithPosition);
		target.setTarget(operand(object));
		contextWithPosition.setPosition(object.getPosition() + object.getLength());
		target.setElement((AstNode) node.property.accept(this, contextWithPosition));
		setLineNumber(node, target);
		// The node's position is the cursor after the object, not the start of the object.
		target.setPosition(contextWithPosition.getPosition());
		return target;
	}

	private AstNode memberIntoPropertyGet(MemberExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		PropertyGet target = new PropertyGet();
		AstNode left = (AstNode) node.getObject().accept(this, contextWithPosition);
		target.setLeft(operand(left));
		contextWithPosition.setPosition(left.getPosition() + left.getLength());
		// A non-computed property must translate to a Name, which means it must come from an
		// Identifier.
		target.setProperty((Name) node.getProperty().accept(this, contextWithPosition));
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		return target;
	}

	@Override
	AstNode visit(YieldExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		Yield target = new Yield();
		target.setPosition(contextWithPosition.getPosition());
		setLineNumber(node, target);
		LorleRixASTNode argument = node.getArgument();
		if(argument != null) {
			target.setValue((AstNode) argument.accept(this, contextWithPosition));
		}else{
			Name name = new Name();
			name.setIdentifier("");
			target.setValue(name);
		}
		return target;
	}

	@Override
	AstNode visit(WhileStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		WhileLoop target = new WhileLoop();
		target.setPosition(contextWithPosition.getPosition());
		AstNode condition = (AstNode) node.test.accept(this, contextWithPosition);
		target.setCondition(condition);
		contextWithPosition.setPosition(condition.getPosition() + condition.getLength());
		target.setBody((AstNode) node.body.accept(this, contextWithPosition));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(DoWhileStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		DoLoop target = new DoLoop();
		AstNode body = ((AstNode) node.body.accept(this, contextWithPosition));
		target.setBody(body);
		contextWithPosition.setPosition(body.getPosition() + body.getLength());
		target.setCondition((AstNode) node.test.accept(this, contextWithPosition));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ForInStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		ForInLoop target = new ForInLoop();
		target.setPosition(contextWithPosition.getPosition());
		AstNode left = (AstNode) node.left.accept(this, contextWithPosition);
		target.setIterator(left);
		contextWithPosition.setPosition(left.getPosition() + left.getLength());
		AstNode right = (AstNode) node.right.accept(this, contextWithPosition);
		target.setIteratedObject(right);
		target.setIsForEach(node.each);
		contextWithPosition.setPosition(right.getPosition() + right.getLength());
		target.setBody((AstNode) node.body.accept(this, contextWithPosition));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(BreakStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.BreakStatement target = new org.mozilla.javascript.ast.BreakStatement();
		if(node.getLabel() != null) {
			target.setBreakLabel(
					(Name) node.getLabel().accept(this, contextWithPosition));
		}
		return target;
	}

	@Override
	AstNode visit(LabeledStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.LabeledStatement target = new org.mozilla.javascript.ast.LabeledStatement();
		Label label = (Label) node.label.accept(this, contextWithPosition);
		target.addLabel(label);
		contextWithPosition.setPosition(label.getPosition() + label.getLength());
		target.setStatement((AstNode) node.body.accept(this, contextWithPosition));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ArrayExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		ArrayLiteral target = new ArrayLiteral();
		for (LorleRixASTNode element : node.getElements()) {
			AstNode nextElement = (AstNode) element.accept(this, contextWithPosition);
			target.addElement(nextElement);
			contextWithPosition.setPosition(contextWithPosition.getPosition() + nextElement.getLength());
		}
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		return target;
	}

	@Override
	AstNode visit(TryStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.TryStatement target = new org.mozilla.javascript.ast.TryStatement();
		target.setTryBlock(
				(AstNode) node.getBlock().accept(this, contextWithPosition));
		if(node.getHandler() != null) {
			// The catch clause starts after the try block, and the finally block starts after
			// the catch clause, or after the try block when there is none. Only the first catch
			// clause is counted, because just one handler is ever added.
			contextWithPosition.setPosition(contextWithPosition.getPosition() + target.getTryBlock().getLength());
			target.addCatchClause(
					(org.mozilla.javascript.ast.CatchClause) node.getHandler().accept(this, contextWithPosition));
		}
		if(node.getFinalizer() != null) {
			int pos = contextWithPosition.getPosition() + (target.getCatchClauses().isEmpty() ? target.getTryBlock().getLength() : target.getCatchClauses().get(0).getLength());
			contextWithPosition.setPosition(pos);
			target.setFinallyBlock((AstNode) node.getFinalizer().accept(this, contextWithPosition));
		}
		setLineNumber(node, target);
		return target;
	}

	private void setLineNumber(LorleRixASTNode node, Node target) {
		target.setLineno(node.getLoc().getStart().getLine());
	}

	@Override
	AstNode visit(CatchClause node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.CatchClause target = new org.mozilla.javascript.ast.CatchClause();
		target.setVarName(
				(Name) node.getParam().accept(this, contextWithPosition));
		contextWithPosition.setPosition(contextWithPosition.getPosition() + target.getVarName().getLength());
		target.setBody((Block) node.getBody()
				.accept(this, contextWithPosition));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ArrowFunctionExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		return visit((FunctionExpression) node, contextWithPosition);
	}

	@Override
	AstNode visit(SequenceExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		// Kept in parentheses, so that a sequence under a declarator or an argument stays one
		// expression.
		return new ParenthesizedExpression(translateSequence(node.expressions, contextWithPosition, node));
	}

	/**
	 * Builds a left-nested comma chain: a, b, c becomes ((a , b) , c), with the last element as
	 * the right side at each level. A list of one element returns that element's translation
	 * alone. An empty list falls into the else branch, where subList(0, -1) throws.
	 */
	private AstNode translateSequence(List<LorleRixASTNode> subList, ContextWithPosition contextWithPosition, LorleRixASTNode node) throws NodeJsAstException {
		if(subList.size() == 1) {
			return (AstNode) subList.get(0).accept(this, contextWithPosition);
		}
		else {
			InfixExpression target = new InfixExpression();
			target.setType(Token.COMMA);
			target.setLeft(translateSequence(subList.subList(0, subList.size()-1), contextWithPosition, node));
			contextWithPosition.setPosition(contextWithPosition.getPosition() + target.getLeft().getLength());
			target.setRight((AstNode) subList.get(subList.size()-1).accept(this, contextWithPosition));
			setLineNumber(node, target);
			return target;
		}
	}

	@Override
	AstNode visit(EmptyStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.EmptyStatement target = new org.mozilla.javascript.ast.EmptyStatement();
		target.setPosition(contextWithPosition.getPosition());
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ForStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		ForLoop target = new ForLoop();
		target.setPosition(contextWithPosition.getPosition());
		Integer line = node.getLoc().getStart().getLine();
		target.setLineno(line);
		if(node.init != null) {
			target.setInitializer((AstNode) node.init.accept(this, contextWithPosition));
		} else {
			target.setInitializer(createEmptyExpression(contextWithPosition, line));
		}
		setPositionAfter(target.getInitializer(), contextWithPosition);
		if(node.test != null) {
			target.setCondition((AstNode) node.test.accept(this, contextWithPosition));
		} else {
			target.setCondition(createEmptyExpression(contextWithPosition, line));
		}
		setPositionAfter(target.getCondition(), contextWithPosition);
		if(node.update != null) {
			AstNode update = ((AstNode) node.update.accept(this, contextWithPosition));
			target.setIncrement(update);
		} else {
			target.setIncrement(createEmptyExpression(contextWithPosition, line));
		}
		setPositionAfter(target.getIncrement(), contextWithPosition);
		target.setBody((AstNode) node.body.accept(this, contextWithPosition));
		return target;
	}

	private EmptyExpression createEmptyExpression(ContextWithPosition contextWithPosition, Integer line) {
		EmptyExpression emptyExpression = new EmptyExpression();
		emptyExpression.setPosition(contextWithPosition.getPosition());
		emptyExpression.setLineno(line);
		return emptyExpression;
	}

	private void setPositionAfter(AstNode previousNode, ContextWithPosition contextWithPosition) {
		contextWithPosition.setPosition(previousNode.getPosition() + previousNode.getLength());
	}

	@Override
	AstNode visit(ThisExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		KeywordLiteral target = new KeywordLiteral();
		target.setPosition(contextWithPosition.getPosition());
		target.setLineno(node.getLoc().getStart().getLine());
		target.setType(Token.THIS);
		return target;
	}

	@Override
	AstNode visit(UnaryExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.UnaryExpression target = new org.mozilla.javascript.ast.UnaryExpression();
		target.setPosition(contextWithPosition.getPosition());
		target.setOperand(operand((AstNode) node.argument.accept(this, contextWithPosition)));
		target.setIsPostfix(!node.prefix);
		target.setOperator(getUnaryOperator(node.operator));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(UpdateExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		return visit((UnaryExpression) node, contextWithPosition);
	}

	@Override
	AstNode visit(SwitchStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.SwitchStatement target = new org.mozilla.javascript.ast.SwitchStatement();
		target.setPosition(contextWithPosition.getPosition());
		AstNode discriminant = (AstNode) node.discriminant.accept(this, contextWithPosition);
		contextWithPosition.setPosition(discriminant.getPosition() + discriminant.getLength());
		target.setExpression(discriminant);
		for (LorleRixASTNode kase : node.cases) {
			org.mozilla.javascript.ast.SwitchCase switchCase = (org.mozilla.javascript.ast.SwitchCase) kase.accept(this, contextWithPosition);
			contextWithPosition.setPosition(switchCase.getPosition() + switchCase.getLength());
			target.addCase(switchCase);
		}
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(SwitchCase node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.SwitchCase target = new org.mozilla.javascript.ast.SwitchCase();
		target.setPosition(contextWithPosition.getPosition());
		// A null test is the default case; Rhino treats a case with no expression as default.
		if(node.test != null) {
			AstNode test = (AstNode) node.test.accept(this, contextWithPosition);
			target.setExpression(test);
			// setExpression has made the test's position relative to the case, so its end is taken
			// from its absolute position.
			contextWithPosition.setPosition(test.getAbsolutePosition() + test.getLength());
		}
		// The consequent statements are added without the cursor being moved between them.
		for(LorleRixASTNode statement: node.consequent) {
			target.addStatement((AstNode) statement.accept(this, contextWithPosition));
		}
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ThrowStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.ThrowStatement target = new org.mozilla.javascript.ast.ThrowStatement();
		target.setPosition(contextWithPosition.getPosition());
		target.setExpression(
				(AstNode) node.argument.accept(this, contextWithPosition));
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ConditionalExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.ConditionalExpression target = new org.mozilla.javascript.ast.ConditionalExpression();
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		AstNode test = (AstNode) node.test.accept(this, contextWithPosition);
		target.setTestExpression(test);
		contextWithPosition.setPosition(test.getPosition() + test.getLength());
		AstNode consequent = (AstNode) node.consequent.accept(this, contextWithPosition);
		target.setTrueExpression(consequent);
		contextWithPosition.setPosition(consequent.getPosition() + consequent.getLength());
		target.setFalseExpression((AstNode) node.alternate.accept(this, contextWithPosition));
		return target;
	}

	@Override
	AstNode visit(ContinueStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.ContinueStatement target = new org.mozilla.javascript.ast.ContinueStatement();
		setLineNumber(node, target);
		target.setPosition(contextWithPosition.getPosition());
		// With a label, the cursor first skips this statement's current length, and the label is
		// placed after that.
		if(node.label != null) {
			contextWithPosition.setPosition(contextWithPosition.getPosition() + target.getLength());
			target.setLabel(
					(Name) node.label.accept(this, contextWithPosition));
		}
		return target;
	}

	@Override
	AstNode visit(DebuggerStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		KeywordLiteral target = new KeywordLiteral();
		target.setPosition(contextWithPosition.getPosition());
		target.setType(Token.DEBUGGER);
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(ReturnStatement node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.ReturnStatement target = new org.mozilla.javascript.ast.ReturnStatement();
		target.setPosition(contextWithPosition.getPosition());
		// Without an argument the statement has no return value and is a bare return.
		if(node.argument != null) {
			target.setReturnValue(
					(AstNode) node.argument.accept(this, contextWithPosition));
		}
		setLineNumber(node, target);
		return target;
	}

	@Override
	AstNode visit(NewExpression node, ContextWithPosition contextWithPosition) throws NodeJsAstException {
		org.mozilla.javascript.ast.NewExpression target = new org.mozilla.javascript.ast.NewExpression();
		target.setPosition(contextWithPosition.getPosition());
		initFunctionCall(node, target , contextWithPosition);
		return target;
	}

	private int getUnaryOperator(String operator)  throws NodeJsAstException{
		if (!unaryOperatorMap.containsKey(operator)) {
			throw new NodeJsAstException(String.format("Unary operator %s is not supported", operator));
		}
		return unaryOperatorMap.get(operator);
	}
}
