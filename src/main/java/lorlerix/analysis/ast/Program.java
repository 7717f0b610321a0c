package lorlerix.analysis.ast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import unnamed.JsExtractionConfig;

/**
 * The root of a file's ESTree tree, read from the JSON that the Node tool prints for the file.
 */
public class Program extends LorleRixASTNode {
	private static final long serialVersionUID = 1100L;

	List<LorleRixASTNode> body;
	/**
	 * Gson skips transient fields, so this is never read from JSON. read sets it after parsing.
	 */
	transient File file;

	public File getFile() {
		return file;
	}

	public List<LorleRixASTNode> getBody() {
		return body;
	}

	/**
	 * Parses the file with the Node tool (found as Parser.run finds it) and reads its tree. A
	 * node type that has no class here, or a file that the tool cannot parse, gives a
	 * NodeJsAstException.
	 */
	public static Program read(File file) throws IOException, InterruptedException, NodeJsAstException {
		String tool;
		// With extraction configured, the tool comes from the extraction path. Otherwise it is
		// resolved relative to the working directory.
		if (JsExtractionConfig.isEnabled()) {
			tool = Paths.get(JsExtractionConfig.INSTANCE.extractionPath.toString(), "javaScriptParser.js").toString();
		} else {
			tool = Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
		}
		// stderr goes to a temporary file, so only stdout has to be drained and a full stderr pipe
		// cannot stall the tool.
		File errors = File.createTempFile("estree", ".err");
		try {
			Process process = new ProcessBuilder("node", tool, file.getCanonicalPath())
					.redirectError(errors).start();
			String json;
			// All of stdout is read before waitFor, so a large tree cannot fill the pipe and block
			// the process from exiting.
			try (InputStream out = process.getInputStream()) {
				json = new String(out.readAllBytes(), StandardCharsets.UTF_8);
			}
			// A non-zero exit turns the tool's stderr text into the exception message.
			if (process.waitFor() != 0) {
				throw new NodeJsAstException("Cannot parse " + file + ": " + Files.readString(errors.toPath()));
			}
			Program program = fromJson(json);
			program.file = file;
			return program;
		} finally {
			// The error file is deleted on every path, including failures.
			errors.delete();
		}
	}

	static Program fromJson(String json) throws NodeJsAstException {
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new NodeTypeFactory()).create();
		try {
			return gson.fromJson(json, Program.class);
		} catch (JsonParseException e) {
			throw new NodeJsAstException(e.getMessage());
		}
	}

	/**
	 * Visits each statement of the body with the same data and returns their results in order.
	 */
	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		List<Object> results = new LinkedList<>();
		for (LorleRixASTNode statement : body) {
			results.add(statement.accept(v, data));
		}
		return results;
	}

	/**
	 * Reads a node as the class named by its "type"; a ClassBody is read as a BlockStatement.
	 */
	private static class NodeTypeFactory implements TypeAdapterFactory {
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> declared) {
			// Returning null tells Gson this factory does not handle the type, so non-node types
			// use the default adapters.
			if (!LorleRixASTNode.class.isAssignableFrom(declared.getRawType())) {
				return null;
			}
			return new TypeAdapter<T>() {
				@Override
				public T read(JsonReader in) throws IOException {
					// The whole node is parsed into a tree first, so "type" can be read before the
					// class is chosen, whatever the key order.
					JsonElement json = JsonParser.parseReader(in);
					if (json.isJsonNull()) {
						return null;
					}
					String type = json.getAsJsonObject().get("type").getAsString();
					Class<?> klass = nodeClass("ClassBody".equals(type) ? "BlockStatement" : type);
					if (klass == null) {
						throw new JsonParseException("Unsupported node type " + type);
					}
					// The chosen class must fit the declared field type. For example, a
					// FunctionExpression field rejects an Identifier.
					if (!declared.getRawType().isAssignableFrom(klass)) {
						throw new JsonParseException("Unsupported node type " + type + " where a "
								+ declared.getRawType().getSimpleName() + " is read");
					}
					@SuppressWarnings("unchecked")
					TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(NodeTypeFactory.this, TypeToken.get(klass));
					return delegate.fromJsonTree(json);
				}

				@Override
				public void write(JsonWriter out, T value) {
					throw new UnsupportedOperationException("nodes are only read");
				}
			};
		}

		private static Class<?> nodeClass(String type) {
			try {
				// Type names map to classes in this package by simple name. A class here that is
				// not a node, such as ContextWithPosition, counts as unsupported.
				Class<?> klass = Class.forName(Program.class.getPackage().getName() + "." + type);
				return LorleRixASTNode.class.isAssignableFrom(klass) ? klass : null;
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
