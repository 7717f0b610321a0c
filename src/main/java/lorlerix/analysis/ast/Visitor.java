/*
 * Declares one abstract visit per node class, so a node's accept, which calls v.visit(this, data),
 * lands on the overload for its own class, chosen by the static type of this. R is the result type
 * and C the context passed down. Every method is package-private, so a concrete visitor must live
 * in this package. Program has no visit of its own: its accept visits each body statement with the
 * same data and collects the results in a list.
 */
package lorlerix.analysis.ast;

/**
 * Visits the nodes of an ESTree program; each node's accept calls the visit of its own type.
 */
public abstract class Visitor<R, C> {

	abstract R visit(VariableDeclarator node, C data) throws NodeJsAstException;

	abstract R visit(Property node, C data) throws NodeJsAstException;

	abstract R visit(ObjectExpression node, C data) throws NodeJsAstException;

	abstract R visit(VariableDeclaration node, C data) throws NodeJsAstException;

	abstract R visit(Identifier node, C data) throws NodeJsAstException;

	abstract R visit(CallExpression node, C data) throws NodeJsAstException;

	/**
	 * NewExpression extends CallExpression, but its accept picks this overload, so the
	 * CallExpression visit never sees new expressions unless this one hands them on.
	 */
	abstract R visit(NewExpression node, C data) throws NodeJsAstException;

	abstract R visit(MethodDefinition node, C data) throws NodeJsAstException;

	abstract R visit(Literal node, C data) throws NodeJsAstException;

	abstract R visit(FunctionDeclaration node, C data) throws NodeJsAstException;

	/**
	 * FunctionExpression extends FunctionDeclaration and ArrowFunctionExpression extends
	 * FunctionExpression, yet each reaches its own overload here.
	 */
	abstract R visit(FunctionExpression node, C data) throws NodeJsAstException;

	abstract R visit(ArrowFunctionExpression node, C data) throws NodeJsAstException;

	/**
	 * Class bodies arrive here too, because Program's reader maps ClassBody to BlockStatement.
	 */
	abstract R visit(BlockStatement node, C data) throws NodeJsAstException;

	abstract R visit(ExpressionStatement node, C data) throws NodeJsAstException;

	abstract R visit(AssignmentExpression node, C data) throws NodeJsAstException;

	abstract R visit(BinaryExpression node, C data) throws NodeJsAstException;

	abstract R visit(IfStatement node, C data) throws NodeJsAstException;

	abstract R visit(LogicalExpression node, C data) throws NodeJsAstException;

	abstract R visit(MemberExpression node, C data) throws NodeJsAstException;

	abstract R visit(YieldExpression node, C data) throws NodeJsAstException;

	abstract R visit(WhileStatement node, C data) throws NodeJsAstException;

	abstract R visit(DoWhileStatement node, C data) throws NodeJsAstException;

	abstract R visit(ForInStatement node, C data) throws NodeJsAstException;

	abstract R visit(ForStatement node, C data) throws NodeJsAstException;

	abstract R visit(BreakStatement node, C data) throws NodeJsAstException;

	abstract R visit(ContinueStatement node, C data) throws NodeJsAstException;

	abstract R visit(LabeledStatement node, C data) throws NodeJsAstException;

	abstract R visit(ArrayExpression node, C data) throws NodeJsAstException;

	abstract R visit(TryStatement node, C data) throws NodeJsAstException;

	abstract R visit(CatchClause node, C data) throws NodeJsAstException;

	abstract R visit(SequenceExpression node, C data) throws NodeJsAstException;

	abstract R visit(EmptyStatement node, C data) throws NodeJsAstException;

	abstract R visit(ThisExpression node, C data) throws NodeJsAstException;

	abstract R visit(UnaryExpression node, C data) throws NodeJsAstException;

	/**
	 * UpdateExpression extends UnaryExpression but is dispatched here, apart from the unary visit.
	 */
	abstract R visit(UpdateExpression node, C data) throws NodeJsAstException;

	abstract R visit(SwitchStatement node, C data) throws NodeJsAstException;

	abstract R visit(SwitchCase node, C data) throws NodeJsAstException;

	abstract R visit(ThrowStatement node, C data) throws NodeJsAstException;

	abstract R visit(ConditionalExpression node, C data) throws NodeJsAstException;

	abstract R visit(DebuggerStatement node, C data) throws NodeJsAstException;

	abstract R visit(ReturnStatement node, C data) throws NodeJsAstException;

	abstract R visit(ClassDeclaration node, C data) throws NodeJsAstException;
}
