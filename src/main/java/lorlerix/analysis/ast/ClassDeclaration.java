/*
 * AST node for a class: it holds the class identifier, the superclass node and the body block,
 * exposes the body's children as its own, and splits the body's method definitions into the
 * constructor and the other methods.
 */
package lorlerix.analysis.ast;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.lorlerix.utils.Pair;

public class ClassDeclaration extends LorleRixASTNode {
	private static final long serialVersionUID = -1164750149492533510L;
	
	Identifier id;
	ClassDeclaration superclass;
	BlockStatement  body;
	
	public ClassDeclaration() {
		super();
	}
	
	/**
	 * Scans the body's direct children once and skips anything that is not a MethodDefinition. A
	 * kind of "constructor" becomes the pair's first element: the last one wins if there are
	 * several, and it is null if there are none. Every other method keeps body order in the list.
	 * Unlike children(), this needs a non-null body.
	 */
	public Pair<MethodDefinition,List<MethodDefinition>> getMethods(){
		List<MethodDefinition> methods=new LinkedList<MethodDefinition>();
		MethodDefinition constructor=null;
		List<LorleRixASTNode> children;
		children=body.children();
		for(LorleRixASTNode current:children) {
			if (current instanceof MethodDefinition) {
				MethodDefinition currentFunction=(MethodDefinition)current;
				if(currentFunction.getKind().equals("constructor")) {
					constructor=currentFunction;
				}
				else {
					methods.add(currentFunction);					
				}
			}
		}
		return new Pair<MethodDefinition,List<MethodDefinition>>(constructor, methods);
	}
	
	@Override
	protected List<LorleRixASTNode> children() {
		if (body!=null) {
			return body.children();			
		}
		return Collections.emptyList();
	}

	public Identifier getId() {
		return id;
	}

	public void setId(Identifier id) {
		this.id = id;
	}

	public ClassDeclaration getSuperclass() {
		return superclass;
	}

	public void setSuperclass(ClassDeclaration superclass) {
		this.superclass = superclass;
	}

	public BlockStatement getBody() {
		return body;
	}

	public void setBody(BlockStatement body) {
		this.body = body;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
