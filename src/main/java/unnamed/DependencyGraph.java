/*
 * Builds a file dependency graph from DOT text, then finds which files link to a given set of
 * files, either directly or through files outside the project. collectDependencies parses the
 * graph and passes it to walkDependencies. That method walks links backwards from the given files,
 * records each linking node in the shared linkMap, and continues only through nodes outside the
 * project. collectPaths expands routes that start at project files, and addReachableFiles then
 * adds every file those route files link to. The returned set holds Files, while the static
 * dependents field keeps the route lists for getDependents.
 */
package unnamed;

import com.google.common.collect.Sets;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class DependencyGraph {
    /**
     * Holds the route lists (lists of path strings) from the last collectDependencies call; it is
     * null before the first call and while a call is running.
     */
    private static Set dependents = null;
    /**
     * Maps a linking node's label to the link targets it matched during the last walk; cleared at
     * the start of each walk and read by collectPaths.
     */
    private static Map linkMap = new HashMap();

    public static Set getDependents() {
        return dependents;
    }

    public static Set collectDependencies(String baseDir, Set files, ScanContext ctx, LoggerQueueSingleton log, boolean debug, Set nodePaths) throws IOException {
        dependents = null;
        Set dependencies = new HashSet();
        DependencyGraphBuilder builder = new DependencyGraphBuilder();
        builder.buildGraph(baseDir, nodePaths);
        // Parser.read turns the DOT text that buildGraph leaves in builder.dotGraph into a mutable
        // graph of nodes and links.
        MutableGraph graph = Parser.read(builder.dotGraph);
        // The caller's file set is copied first, because the walk drains and then refills the
        // queue it is given.
        dependents = walkDependencies(Sets.newHashSet(files), dependencies, graph, ctx, new File(baseDir));
        return dependencies;
    }

    public static boolean isProjectFile(File basePath, File path) {
        boolean isValue = true;
        // Any path containing "node_modules" counts as outside the project, wherever it sits, and
        // so does a path outside basePath, which relativize leaves absolute.
        String relative = basePath.getAbsoluteFile().toURI().normalize().relativize(path.toURI()).getPath();
        if (relative == null || relative.startsWith("/")) {
            isValue = false;
        } else if (relative.contains("node_modules")) {
            isValue = false;
        }

        return isValue;
    }

    // Builds every route from the given key down to a file that has no recorded dependents
    private static Set collectPaths(Map linkMap, String key) {
        if (!linkMap.containsKey(key)) {
            LinkedList rtnList = new LinkedList();
            rtnList.add(key);
            Set rtnSet = new HashSet();
            rtnSet.add(rtnList);
            return rtnSet;
        } else {
            Set rtnSet = new HashSet();
            Iterator iterator = ((Set) linkMap.get(key)).iterator();

            while (iterator.hasNext()) {
                String dependent = (String) iterator.next();
                for (Object route : collectPaths(linkMap, dependent)) {
                    LinkedList extendedRoute = new LinkedList();
                    extendedRoute.addFirst(key);
                    extendedRoute.addAll((List) route);
                    rtnSet.add(extendedRoute);
                }
            }
            return rtnSet;
        }
    }

    private static Set walkDependencies(Set queue, Set dependents, MutableGraph graph, ScanContext ctx, File projectDir) throws IOException {
        linkMap.clear();
        // needToRun is the copied queue itself, so the loop empties it; alreadyProcessed holds
        // canonical paths.
        Set needToRun = queue;
        Set alreadyProcessed = new HashSet();

        while (needToRun.size() > 0) {
            File element = (File) needToRun.iterator().next();
            String pathNext = element.getCanonicalPath();
            needToRun.remove(element);
            alreadyProcessed.add(pathNext);
            for (MutableNode node : graph.nodes()) {
                String labelString = node.label().toString();
                for (Link link : node.links()) {
                    String linkTarget = ScanContext.linkTarget(link);
                    // Matching is by substring, so a target that merely contains the processed
                    // path also counts.
                    if (linkTarget.contains(pathNext) && !alreadyProcessed.contains(labelString)) {
                        // Only nodes outside the project are queued, so each backward chain
                        // continues through them and stops at the first project file.
                        if (!isProjectFile(projectDir, new File(labelString))) {
                            needToRun.add(new File(labelString));
                        }

                        if (!linkMap.containsKey(labelString)) {
                            linkMap.put(labelString, new HashSet());
                        }

                        ((Set) linkMap.get(labelString)).add(linkTarget);
                    }
                }
            }
        }

        Set rtnSet = new HashSet();
        Iterator linkMapIter = linkMap.keySet().iterator();

        while (linkMapIter.hasNext()) {
            String key = (String) linkMapIter.next();
            // Only project files start routes, and every file on each route goes into the result
            // set.
            if (isProjectFile(projectDir, new File(key))) {
                Set paths = collectPaths(linkMap, key);
                Iterator it = paths.iterator();

                while (it.hasNext()) {
                    List routePaths = (List) it.next();
                    routePaths.forEach((Consumer<String>) (path) -> {
                        File f = new File(path);
                        dependents.add(f);
                    });
                }

                rtnSet.addAll(paths);
            }
        }

        // The queue is refilled with every file found on a route so the forward pass starts from
        // all of them.
        queue.clear();
        queue.addAll(Sets.newHashSet(dependents));
        addReachableFiles(queue, dependents, graph);
        return rtnSet;
    }

    /**
     * Transitively adds every link target of any node whose label contains a queued file's path;
     * targets already processed are not queued again, which lets the loop end.
     */
    private static void addReachableFiles(Set queue, Set dependents, MutableGraph graph) throws IOException {
        Set alreadyProcessed = new HashSet();

        while (queue.size() > 0) {
            File element = (File) queue.iterator().next();
            String pathNext = element.getCanonicalPath();
            queue.remove(element);
            Collection nodes = graph.nodes();
            alreadyProcessed.add(pathNext);
            Iterator nodeIter = nodes.iterator();

            while (nodeIter.hasNext()) {
                MutableNode node = (MutableNode) nodeIter.next();
                String labelString = node.label().toString();
                if (labelString.contains(pathNext)) {
                    Iterator linkIter = node.links().iterator();
                    while (linkIter.hasNext()) {
                        Link link = (Link) linkIter.next();
                        String linkTarget = ScanContext.linkTarget(link);
                        if (!alreadyProcessed.contains(linkTarget)) {
                            queue.add(new File(linkTarget));
                            dependents.add(new File(linkTarget));
                        }
                    }
                }
            }
        }
    }
}
