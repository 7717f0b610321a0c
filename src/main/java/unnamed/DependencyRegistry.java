package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.json.JSONObject;

/**
 * The require() specifiers of an entry's JavaScript files. Each load refills the static sets and
 * the labels map.
 */
public class DependencyRegistry {
    /**
     * Public and static, and refilled by each load, so callers copy it before the next load.
     */
    public static Set dependencies = new HashSet();
    /**
     * Maps each specifier to the canonical path of a file that requires it; a later file
     * overwrites an earlier one.
     */
    public static Map labels = new HashMap();

    private static Set imports = new HashSet();

    // Comments and string literals are matched as a whole so that a require or import written
    // inside them is skipped; group 2 is a require's specifier, group 4 an import's source.
    private static final Pattern SOURCE = Pattern.compile(
            "//[^\\n]*|/\\*[\\s\\S]*?\\*/"
            + "|\\brequire\\s*\\(\\s*(['\"])([^'\"\\n]+)\\1\\s*\\)"
            + "|\\bimport\\s[^'\"`;]*?\\bfrom\\s*(['\"])([^'\"\\n]+)\\3"
            + "|'(?:\\\\.|[^'\\\\\\n])*'|\"(?:\\\\.|[^\"\\\\\\n])*\"|`(?:\\\\.|[^`\\\\])*`");

    /**
     * Reads the entry's JavaScript files: the file itself, or a folder's .js files outside any
     * node_modules folder below it.
     */
    public static void load(String entryPath) throws IOException {
        // Cleared first, so a load that throws leaves only what was read before the failure.
        dependencies.clear();
        labels.clear();
        imports.clear();
        File entry = new File(entryPath);
        // Folders named node_modules are skipped at any depth, and the .js suffix test is
        // case-sensitive.
        Collection<File> files = entry.isDirectory()
                ? FileUtils.listFiles(entry, new SuffixFileFilter(".js"), new NotFileFilter(new NameFileFilter("node_modules")))
                : Collections.singleton(entry);
        for (File file : files) {
            String requiring = file.getCanonicalPath();
            Matcher m = SOURCE.matcher(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            while (m.find()) {
                // At most one of groups 2 and 4 is set. Comment and string matches set neither and
                // are skipped.
                String specifier = m.group(2) != null ? m.group(2) : m.group(4);
                if (specifier == null) {
                    continue;
                }
                // A relative or absolute specifier is kept as the canonical path of the file it names.
                if (specifier.startsWith(".") || new File(specifier).isAbsolute()) {
                    // resolve returns the path unchanged when nothing matches, so the canonical
                    // path of a missing file is still stored.
                    specifier = resolve(file.getParentFile().toPath().resolve(specifier).toFile()).getCanonicalPath();
                }
                (m.group(2) != null ? dependencies : imports).add(specifier);
                labels.put(specifier, requiring);
            }
        }
    }

    /** The import … from sources found by the last load. */
    public static Collection extraDependencies() {
        // This is the live set, so the next load clears it.
        return imports;
    }

    /** The package's main file: package.json's main, else index.js. */
    public static File findMainFile(File dir) throws IOException {
        File packageJson = new File(dir, "package.json");
        String main = "index.js";
        if (packageJson.isFile()) {
            JSONObject parsed = new JSONObject(FileUtils.readFileToString(packageJson, StandardCharsets.UTF_8));
            main = parsed.optString("main", main);
        }
        return resolve(new File(dir, main)).getCanonicalFile();
    }

    // The file a path names, tried as Node.js does: as is, with .js or .json added, then a
    // folder's index.js. A path naming none of them is returned unchanged.
    private static File resolve(File path) {
        // The order matters: a file named exactly as the path wins over its .js or .json form, and
        // a folder's index.js comes last.
        for (String suffix : new String[] {"", ".js", ".json", File.separator + "index.js"}) {
            File candidate = new File(path.getPath() + suffix);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return path;
    }
}
