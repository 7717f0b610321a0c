package lorlerix.analysis.ast;

import java.io.File;
import java.util.List;

/**
 * The root of a file's ESTree tree.
 */
public class Program extends LorleRixASTNode {
	private static final long serialVersionUID = 1100L;

	List<LorleRixASTNode> body;
	transient File file;

	public File getFile() {
		return file;
	}

	public List<LorleRixASTNode> getBody() {
		return body;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		throw new UnsupportedOperationException("read from the ESTree JSON: issue 4");
	}
}
