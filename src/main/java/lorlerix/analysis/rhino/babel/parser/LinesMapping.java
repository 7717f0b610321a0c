package lorlerix.analysis.rhino.babel.parser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.mozilla.javascript.ast.AstRoot;

/**
 * Gives each node of a wrapped, transpiled tree its line (getLineno) in the original file. The map is the
 * transpiler's source map (version 3); a node on line n of the tree stands on line n - offset of
 * the transpiled file, which the map's segments on that line lead back to: the last original line
 * they name, since a transpiled line starts with what the transpiler adds before the original
 * code (for example "value: function greet() {" for a class method). A line with no
 * segment takes the original line of the closest line above that has one, and the wrapper's own
 * lines take the original file's first line.
 */
public class LinesMapping {
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private final int[] originalLines;
	private final int offset;

	public LinesMapping(AstRoot root, File map, int offset, File rootDir) {
		this.offset = offset;
		try {
			JSONObject sourceMap = new JSONObject(new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));
			originalLines = readOriginalLines(sourceMap.getString("mappings"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		root.visit(node -> {
			// Lines of 0 or less carry no position and are left unchanged.
			if (node.getLineno() > 0) {
				node.setLineno(originalLine(node.getLineno()));
			}
			return true;
		});
	}

	private int originalLine(int line) {
		int transpiled = Math.min(line - offset, originalLines.length);
		for (int i = transpiled; i >= 1; i--) {
			if (originalLines[i - 1] > 0) {
				return originalLines[i - 1];
			}
		}
		return 1;
	}

	/**
	 * For each line of the transpiled file, the last original line (from 1) of its segments, or 0.
	 */
	private static int[] readOriginalLines(String mappings) {
		// The limit of -1 keeps trailing empty lines, so indices stay aligned with the transpiled
		// lines.
		String[] lines = mappings.split(";", -1);
		int[] originalLines = new int[lines.length];
		int sourceLine = 0;
		for (int line = 0; line < lines.length; line++) {
			for (String segment : lines[line].split(",")) {
				int[] fields = decode(segment);
				// Segments with fewer than four fields map no source. An empty line decodes to no
				// fields.
				if (fields.length >= 4) {
					// The source-line field is relative to the previous mapped segment across the
					// whole map, not per line.
					sourceLine += fields[2];
					// Adding 1 turns the zero-based source line into a one-based line.
					originalLines[line] = Math.max(originalLines[line], sourceLine + 1);
				}
			}
		}
		return originalLines;
	}

	/**
	 * The fields of one segment, each a base64 variable-length quantity with its sign in the
	 * lowest bit.
	 */
	private static int[] decode(String segment) {
		// A segment has at most five fields.
		int[] fields = new int[5];
		int count = 0;
		int value = 0;
		int shift = 0;
		for (char c : segment.toCharArray()) {
			int digit = BASE64.indexOf(c);
			// Each digit carries five data bits, lowest first. Bit 32 means more digits follow.
			value += (digit & 31) << shift;
			if ((digit & 32) != 0) {
				shift += 5;
			} else {
				// Example: 'C' is 2, which decodes to +1, and 'D' is 3, which decodes to -1.
				fields[count++] = (value & 1) == 1 ? -(value >>> 1) : value >>> 1;
				value = 0;
				shift = 0;
			}
		}
		return Arrays.copyOf(fields, count);
	}
}
