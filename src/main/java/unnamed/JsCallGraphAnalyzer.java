/*
 * Finds call paths in a Node.js app from its own entry files to known vulnerable functions of its
 * dependencies, and reports them as invocation traces. runTargetAnalysis maps each vulnerable
 * library element to the dependency-tree paths that reach it. buildTracesForElement then gathers
 * the files for each path, builds a call graph per entry file on a time-limited worker thread
 * (cached by entry file and file set), and searches it for paths to each vulnerable function,
 * trying the vulnerable package first and then its ancestors. Per-element state lives in fields
 * that worker threads write and the caller reads, beside static per-thread maps in
 * CallGraphTargets and JsAstParser keyed by thread name.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableJavaScriptElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class JsCallGraphAnalyzer extends JsAnalyzerBase {
    /**
     * Set by the path search when a vulnerable file is absent on disk; reset before each
     * dependency attempt and read in the caller's catch block to hold back the call-graph error
     * log.
     */
    private boolean vulnerableMissing;

    /**
     * Holds the extraction singleton; runTargetAnalysis stores the extraction target path into it
     * before extracting.
     */
    private JsExtractionConfig extractionConfig;

    /**
     * Dependent-file lists taken from DependencyGraph once a trace passes the entry-file checks.
     * It is reset to null for each element, so processElement adds nothing for an element that
     * never got that far.
     */
    private Set vulnerableTraces;

    /**
     * Built graphs keyed by the JSON of the entry file plus the JSON of the source set. The map
     * lives as long as this analyzer, so later elements with the same inputs reuse a graph,
     * including a cached null.
     */
    private Map callGraphCache;

    /**
     * Dot dump path per cache key, filled only when debug is on and used only in the cache-hit
     * log.
     */
    private Map dotFilePaths;

    /**
     * Missing targets recorded at build time per cache key, replayed on cache hits so the error
     * state matches the first build.
     */
    private Map cachedMissingTargets = new HashMap<>();

    /**
     * The app path as given, used by processElement to tell project files from dependency files.
     */
    private File appRoot;

    /**
     * Error flag for the current entry file: reset before each graph build, set by
     * logCallGraphError or by a build or cache hit with missing targets, and merged into
     * errorsExist by the caller.
     */
    private boolean hasCallGraphError;

    /**
     * Per call graph, a map from module key to whether the graph's text mentions it. This saves
     * rendering the graph to a string on every lookup.
     */
    private Map targetFileMap;

    /**
     * Name of the worker thread that last built or fetched a graph; the path search uses it to
     * read that thread's flags and parse errors.
     */
    private String callGraphThread;

    public JsCallGraphAnalyzer() {
        extractionConfig = JsExtractionConfig.INSTANCE;
        callGraphCache = new HashMap<>();
        dotFilePaths = new HashMap<>();
        targetFileMap = new ConcurrentHashMap<>();
        // 30 * 1000 ms, so both the graph build and the path search wait at most 30 seconds per
        // attempt.
        callGraphTimeout = 30 * 1000;
    }

    @Override
    protected final boolean isValidTarget(File file) {
            // Accepts a package.json file itself, or a directory that holds one.
            if (file.getName().endsWith("package.json") || (file.isDirectory() && Paths.get(file.getPath(), "package.json").toFile().exists()))
                return true;
            return false;
    }

    @Override
    public final GlobalVulnerabilityAnalysisResult runTargetAnalysis(Collection dependencies, String app, AnalysisVulnerabilityElements analysisVulnerabilityElements) throws IOException, URISyntaxException {
        loggerQueue.infoWithDebug("should extract js files " + JsExtractionConfig.isEnabled(), JsCallGraphAnalyzer.class);
        if (JsExtractionConfig.isEnabled()) {
            // Extracted files go under the output directory in a NodeJsJavaScriptAST folder.
            Path d = Paths.get(outputDir, "NodeJsJavaScriptAST");
            extractionConfig.extractionPath = d;
            loggerQueue.infoWithDebug("should extract js files in " + d, JsCallGraphAnalyzer.class);

            // Keeps, ignoring case, names ending in .js, .cjs, .json (which covers package.json)
            // or .wasm; everything else is not extracted.
            Predicate<String> filter = new Predicate<String>() {
                @Override
                public boolean test(String fileName) {
                    if (fileName.toLowerCase().endsWith(".js") || fileName.toLowerCase().endsWith(".cjs")) {
                        return true;
                    }
                    if (fileName.toLowerCase().endsWith("package.json") || fileName.toLowerCase().endsWith(".json")) {
                        return true;
                    }
                    if (fileName.toLowerCase().endsWith(".wasm")) {
                        return true;
                    }
                    return false;
                }
            };
            Path extracted = FileExtractor.extract(JsExtractionConfig.getExtractionDir().getCanonicalPath(), filter, extractionConfig.extractionPath);
            loggerQueue.infoWithDebug("extracted js files in " + extracted, JsCallGraphAnalyzer.class);
        }
        logInfo(": start javascript analysis", JsCallGraphAnalyzer.class);
        File appFile = new File(app);
        // When the app path names a file, its parent folder becomes the app directory; the
        // absolute form makes getParentFile non-null for a relative file name.
        File appDir = new File(appFile.getAbsolutePath());

        if (!appDir.isDirectory())
            appDir = appDir.getParentFile();

        // Published through a static field, so each run overwrites the value left by the previous
        // one.
        AppDirHolder.appDir = appDir;
        logInfo(" appdir: " + appDir, JsCallGraphAnalyzer.class);
        logInfo(" app: " + appFile, JsCallGraphAnalyzer.class);

        GlobalVulnerabilityAnalysisResult globalOverallResult = new GlobalVulnerabilityAnalysisResult();
        Set libraries = new HashSet();
        // Maps each vulnerable element to its list of dependency paths; only the keys, taken into
        // a new set, drive the loop below.
        Map filteredDependencies = filterDependencies(dependencies, analysisVulnerabilityElements);
        libraries.addAll(filteredDependencies.keySet());

        String json = new Gson().toJson(filteredDependencies);
        logInfo(":" + "AnalysisLibVulnerableElement to Set<DependencyInfo> :" + json, JsCallGraphAnalyzer.class);
        // Kept as given, file or folder, for processElement's project-file test.
        this.appRoot = new File(app);

        Iterator libIt = libraries.iterator();
        while (libIt.hasNext()) {
            AnalysisLibVulnerableElement element = (AnalysisLibVulnerableElement) libIt.next();
            // An element with no vulnerable functions has nothing to search for and gets no result
            // entry.
            if (element.getElements().size() == 0)
                continue;

            List vulnerableDependencyPathsList = (List) filteredDependencies.get(element);
            buildTracesForElement(app, appFile, appDir, globalOverallResult, vulnerableDependencyPathsList, element);
        }

        logInfo(" result:" + new Gson().toJson(globalOverallResult), JsCallGraphAnalyzer.class);
        return globalOverallResult;
    }

    private void buildTracesForElement(String appPath, File appFile, File appDir, GlobalVulnerabilityAnalysisResult globalOverallResult, List vulnerableDependencyPathsList, AnalysisLibVulnerableElement element) throws IOException {
        // Cleared so processElement sees traces only from this element.
        vulnerableTraces = null;

        // Start time shared by every attempt for this element, so checkTimeout measures the
        // element's total time, not one attempt.
        Long startMillis = Instant.now().toEpochMilli();
        boolean errorsExist = false;
        boolean allTracesCaptured = false;
        logInfo("-------------:" + "work on  :" + new Gson().toJson(element), JsCallGraphAnalyzer.class);
        loggerQueue.infoWithDebug("    VIA: lists of vulnerable vulnerableDependencyInfos traces:" + new Gson().toJson(vulnerableDependencyPathsList), DependencyGraph.class);
        // pos is incremented before use, so the first path gets 2; it only reaches buildCallGraph,
        // where it suffixes the debug dot file name.
        int pos = 1;
        for (List vulnerableDependencyInfos : (List<List>) vulnerableDependencyPathsList) {
            pos++;
            loggerQueue.infoWithDebug("    VIA: trace vulnerable vulnerableDependencyInfos:" + new Gson().toJson(vulnerableDependencyInfos), DependencyGraph.class);
            Set filesInvolvedInTrace = buildFilesInvolvedInTrace(appPath, globalOverallResult, element, vulnerableDependencyInfos);
            loggerQueue.infoWithDebug("    VIA:filesInvolvedInTrace:" + new Gson().toJson(filesInvolvedInTrace), DependencyGraph.class);

            // The trace's flattened files are checked against the entries of the path whose SHA-1
            // matches the element; an empty match list makes isMainInTrace false and skips the
            // path.
            boolean isMainInTrace = isMainInTrace(appDir, flattenDependencies(vulnerableDependencyInfos),
                    (List) vulnerableDependencyInfos.stream().filter(c -> ((DependencyInfo) c).getSha1().equals(element.getSha1())).collect(Collectors.toList()));

            // Paths whose file collection failed (null), found no files, or do not touch the
            // vulnerable package are skipped without counting as errors.
            if (!isMainInTrace || filesInvolvedInTrace == null || filesInvolvedInTrace.size() == 0) {
                continue;
            }

            assert (filesInvolvedInTrace != null);
            vulnerableTraces = DependencyGraph.getDependents();

            // Entry candidates are the project files among the involved files, plus the app's
            // resolved main file; the set drops a duplicate.
            Set mains = (Set) filesInvolvedInTrace.stream().filter(f -> DependencyGraph.isProjectFile(new File(appPath), (File) f)).collect(Collectors.toSet());

            File f = resolveMainFile(appPath);
            mains.add(f);

            loggerQueue.infoWithDebug("    VIA:mains:" + new Gson().toJson(mains), DependencyGraph.class);

            Iterator i = mains.iterator();

            while (i.hasNext()) {
                File currentMain = (File) i.next();

                logInfo("      :" + "currentMain :" + currentMain.getCanonicalPath(), JsCallGraphAnalyzer.class);

                // Reset here so an error from the previous entry file is not charged to this one.
                hasCallGraphError = false;

                CallGraph callGraph = buildCallGraphForMain(appPath, globalOverallResult, element, pos, filesInvolvedInTrace, currentMain);

                if (callGraph == null) {
                    // A graph that could not be built is an error of this element.
                    errorsExist = true;
                    continue;
                }

                // An error of this graph adds to those of earlier mains and graphs, so a clean later
                // graph does not clear them.
                errorsExist = errorsExist || hasCallGraphError;

                // Shared by every dependency attempt for this entry file: vulnerable function name
                // to whether a search for it has succeeded. A later failure does not overwrite
                // true.
                Map vulnerableFoundMap = new ConcurrentHashMap();

                // Paths built by collectDependencyTraces end with the matching dependency, so the
                // vulnerable package's folder is searched first, then each ancestor back toward
                // the root.
                for (int j = vulnerableDependencyInfos.size() - 1; j >= 0; j--) {
                    vulnerableMissing = false;
                    DependencyInfo dependencyInfo = (DependencyInfo) vulnerableDependencyInfos.get(j);

                    File vulnerableDir = new File(dependencyInfo.getSystemPath());

                    // A systemPath that names a file, such as a package.json, is replaced by its
                    // folder.
                    if (!vulnerableDir.isDirectory()) {
                        vulnerableDir = vulnerableDir.getParentFile();
                    }
                    assert (vulnerableDir.isDirectory());

                    // The source is the whole entry file: no element names and a line range from 0
                    // to Integer.MAX_VALUE.
                    LineNumberElement sourceElement = new LineNumberElement(appDir, currentMain, new HashSet<String>(), 0, Integer.MAX_VALUE);

                    final File finalVulnerableDir = vulnerableDir;

                    try {
                        String currentThreadName = callGraphThread;

                        // Checked before each attempt with the element's start time; anything it
                        // throws lands in the catch below and counts as an error.
                        checkTimeout(startMillis, new String[]{
                                "      can not build vulnerability trace for:" + new Gson().toJson(mains),
                                "CVE:" + new Gson().toJson(vulnerableDependencyInfos)
                        });

                        // The path search runs on its own thread with a 30 second limit. A timeout
                        // surfaces as an exception and counts as an error. A fresh pool is created
                        // per attempt and shut down, its worker interrupted, when get() returns or
                        // throws.
                        ExecutorService executor = Executors.newCachedThreadPool();

                        // The element, the graph and vulnerableFoundMap are passed into the
                        // worker. The worker looks up the flags and parse errors under
                        // currentThreadName, the name of the thread that built the graph.
                        try {
                            allTracesCaptured = executor.submit(() -> {
                                return collectPathsForElement(appPath, appFile, appDir, globalOverallResult, callGraph, element, finalVulnerableDir, sourceElement, currentThreadName, vulnerableFoundMap);
                            }).get(callGraphTimeout, TimeUnit.MILLISECONDS);
                        } finally {
                            executor.shutdownNow();
                        }

                        // The first attempt that yields a path ends the search for this entry
                        // file.
                        if (allTracesCaptured)
                            break;

                    } catch (Exception ex) {
                        // When the worker marked the vulnerable file as absent, the call-graph
                        // error log is skipped, but the attempt still counts as an error.
                        if (!vulnerableMissing) {
                            loggerQueue.error(MessageCode.EUA110, "", String.join(System.lineSeparator(), new String[] {
                                    "       can not build call graph for:" + new Gson().toJson(mains),
                                    "CVE:" + new Gson().toJson(vulnerableDependencyInfos) + " Exception:" + ex.getClass().getName() + ":" + ex.getMessage() + ", cause" + ex.getCause()}),
                                    JsCallGraphAnalyzer.class);
                        }
                        errorsExist = true;
                    }
                }

                // An element still mapped to false was never found in any attempt; it is logged
                // and sets the element's status to FAILURE for its SHA-1.
                Set missingVulnerableElements = vulnerableFoundMap.keySet();
                for (String s : (Set<String>) missingVulnerableElements) {
                    if (vulnerableFoundMap.containsKey(s) && !(boolean) vulnerableFoundMap.get(s)) {
                        loggerQueue.error(MessageCode.EUA240, "", String.join(System.lineSeparator(), new String[] {"CVE:" + element.getVulnerability() +", element:" + s}), JsCallGraphAnalyzer.class);
                        setStatus(element.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, element.getVulnerability());
                    }
                }
                // A captured trace also stops the remaining entry files and, below, the remaining
                // dependency paths.
                if (allTracesCaptured)
                    break;
            }

            if (allTracesCaptured)
                break;
        }


        // Failure is recorded only when no attempt produced a path and some step failed; an
        // element whose searches simply found nothing is left as is.
        if (!allTracesCaptured && errorsExist) {
            loggerQueue.error(MessageCode.EUA115, "", "EUA: can not build call graph for:" + element, JsCallGraphAnalyzer.class);
            markFailure(element);
            collectElementResults(globalOverallResult, element, "");
        }
    }

    /**
     * True when any listed dependency's folder, relative to projectRoot, appears inside any file
     * path in mains. Example: root /app and systemPath /app/node_modules/lib/package.json give rel
     * "node_modules/lib/" (the folder URI keeps its trailing slash when the folder exists), which
     * matches /app/node_modules/lib/index.js. A folder outside the root keeps its absolute path as
     * rel.
     */
    private static boolean isMainInTrace(File projectRoot, Set mains, List vulnerableDependencyInfos) {
        boolean isMainInTrace = false;

        for (Object vulnerableDependencyInfo : vulnerableDependencyInfos) {
            DependencyInfo d = (DependencyInfo) vulnerableDependencyInfo;
            File dd = new File(d.getSystemPath());
            String rel = projectRoot.toURI().relativize(dd.getParentFile().toURI()).getPath();

            for (Object main : mains) {
                File m = (File) main;
                String mf = m.getPath().toString();

                // Backslashes are turned into forward slashes so Windows paths compare with the
                // URI-style rel.
                if (m.getPath().toString().contains("\\")) {
                    mf = m.getPath().toString().replace("\\", "/");
                }
                if (rel.contains("\\")) {
                    rel = rel.replace("\\", "/");
                }

                if (mf.contains(rel)) {
                    isMainInTrace = true;
                    break;
                }
            }
        }
        return isMainInTrace;
    }

    private CallGraph buildCallGraphForMain(String appPath, GlobalVulnerabilityAnalysisResult globalOverallResult, AnalysisLibVulnerableElement element, int pos, Set filesInvolvedInTrace, File currentMain) {
        CallGraph callGraph = null;
        // A copy, so adding the entry file does not change the caller's set of involved files.
        Set sourceFilesAndModules = Sets.newHashSet(filesInvolvedInTrace);
        sourceFilesAndModules.add(currentMain);

        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            boolean finalDebug = debug;
            // The graph is built on a separate thread with a 30 second limit. On a timeout or
            // failure the element is marked failed, the shared AST cache is cleared, and null is
            // returned. The pool is shut down, its worker interrupted, in every case.
            callGraph = (CallGraph)executor.
                    submit(() -> {
                        return buildCallGraphCached(appPath, currentMain, finalDebug, sourceFilesAndModules, element, pos);
                    }).get(callGraphTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            loggerQueue.error(MessageCode.EUA110, "", "       can not build call graph for:"
                                    + new Gson().toJson(element) + " main:" + currentMain +
                                    " Exception:" +
                                    ex.getClass().getName() + ", e:" + ex.getMessage() + ", cause" +  ex.getCause(),
                             JsCallGraphAnalyzer.class);
            markFailure(element);
            collectElementResults(globalOverallResult, element, "");
            JsAstParser.astCache.clear();
        } finally {
            executor.shutdownNow();
        }

        return callGraph;
    }

    /**
     * Returns the files reachable from the trace, or null after a failure, in which case the
     * element is already marked failed and its results collected.
     */
    private Set buildFilesInvolvedInTrace(String appPath, GlobalVulnerabilityAnalysisResult globalOverallResult, AnalysisLibVulnerableElement element, List vulnerableDependencyInfos) {
        Set filesInvolvedInTrace = null;
        Set traceFiles = flattenDependencies(vulnerableDependencyInfos);
        loggerQueue.infoWithDebug("    VIA: trace vulnerable files:" + new Gson().toJson(traceFiles), DependencyGraph.class);


        // SHA-1s of every dependency on this one path, used to pick the affected part of the full
        // dependency tree.
        Set sha1 = (Set) vulnerableDependencyInfos.stream().map((item) -> {
            return ((DependencyInfo)item).getSha1();
        }).collect(Collectors.toSet());
        Collection deps = dependencies;
        HashSet finalAffectedDependencies = new HashSet();
        // Walks every top-level dependency of the analyzer, collecting the SHA-1 of each
        // dependency that is on the path or has a descendant on it.
        deps.forEach((Consumer<DependencyInfo>) (dep) -> markAffectedDependencies(dep, sha1, finalAffectedDependencies));
        deps = finalAffectedDependencies;
        try {
            // The collected SHA-1 set is passed as the dependencies the graph walk may enter.
            filesInvolvedInTrace = DependencyGraph.collectDependencies(appPath, traceFiles, new GraphLinks(), this.loggerQueue, debug, (Set) deps);
            // The trace's own .js files are added, since a flattened package main may not be
            // reached by the walk.
            Collection traceJsFiles = (Collection) traceFiles.stream().filter((f) -> ((File) f).getName().endsWith(".js")).collect(Collectors.toList());
            filesInvolvedInTrace.addAll(traceJsFiles);
        } catch (Exception ex) {
            this.loggerQueue.error(MessageCode.EUA110, "", "       can not build ast for:" + new Gson().toJson(element) + " appPath:" + appPath + " Exception:" + ex.getClass().getName() + ":" + ex.getMessage() + ", cause" + ex.getCause(), JsCallGraphAnalyzer.class);
            this.markFailure(element);
            this.collectElementResults(globalOverallResult, element, "");
            JsAstParser.astCache.clear();
        }

        return filesInvolvedInTrace;
    }

    @Override
    protected final void processElement(AnalysisLibVulnerableElement element, String sha1File, Map result, String sha1, VulnerableElement vulnerableElement) {

        // Does nothing until buildTracesForElement has stored dependent lists for the current
        // element.
        if (vulnerableTraces != null) {
            AnalysisVulnerableElement analysisVulnerableElement = new AnalysisVulnerableElement(vulnerableElement.getElement());

            Iterator i = vulnerableTraces.iterator();

            while (i.hasNext()) {
                List list = (List) i.next();
                AnalysisVulnerabilityTrace vulnerabilityTrace = new AnalysisVulnerabilityTrace(element.getVulnerability());

                // Each list is read from its last entry to its first, so the trace starts at the
                // list's end.
                int j = list.size();

                while (j > 0) {
                    String file = (String) list.get(j - 1);
                    // A project file of the app counts as an application call; any other file
                    // counts as an extension call.
                    boolean isProjectFile = DependencyGraph.isProjectFile(appRoot, new File(file));
                    String invType = InvocationType.EXTENSION.toString();
                    if (isProjectFile) {
                        invType = InvocationType.APPLICATION.toString();
                    }
                    // File-level frames only: the path serves as both name and location, and the
                    // line is -1.
                    AnalysisCodeInvocation analysisCodeInvocation = new AnalysisCodeInvocation(invType, file, file, -1);
                    vulnerabilityTrace.add(analysisCodeInvocation);

                    j--;
                }
                // Each list gives the element its own trace; the element is kept once in the
                // result's set.
                analysisVulnerableElement.getVulnerableTraces().add(vulnerabilityTrace);

                ((Collection) result.get(sha1)).add(analysisVulnerableElement);
            }
        }
    }

    @Override
    protected final int getAnalysisMode() {
        return 10;
    }

    /**
     * Returns true when at least one vulnerable function of the element has a path from the entry
     * file. Per-function outcomes go into vulnerableFoundMap, and a missing graph target raises
     * AnalysisException.
     */
    private boolean collectPathsForElement(String appPath, File appFile, File appDir, GlobalVulnerabilityAnalysisResult globalOverallResult, CallGraph callGraph, AnalysisLibVulnerableElement element, File vulnerableDir, LineNumberElement sourceElement, String currentThreadName, Map vulnerableFoundMap) throws AnalysisException {
        boolean allTracesCaptured = false;

        Set<VulnerableElement> elementsSet = element.getElements();
        for (VulnerableElement vulnerableElement : elementsSet) {
            try {
                AnalysisVulnerableJavaScriptElement javaScriptElement = new AnalysisVulnerableJavaScriptElement(vulnerableElement.getElement(), vulnerableElement.getStartLine(), vulnerableElement.getEndLine());
                // Functions without a file name cannot be located and are skipped without a map
                // entry.
                if (javaScriptElement.getFileName() == null) {
                    continue;
                }

                // The file is looked up as vulnerableDir/fileLocation/fileName, with an empty
                // location when none is given.
                File destFile = new File(vulnerableDir + File.separator + (javaScriptElement.getFileLocation() != null ? javaScriptElement.getFileLocation() : "") + File.separator + javaScriptElement.getFileName());
                if (!destFile.exists()) {
                    // The exception is caught by this loop's own catch, which records false for
                    // the function and moves on to the next one.
                    this.vulnerableMissing = true;
                    throw new AnalysisException("EUA: Vulnerable is not exists in the file system");
                }


                // Functions with line info are matched by name and line range; the others use a 0
                // to 0 range.
                LineNumberElement targetElement = javaScriptElement.hashLines() ? new LineNumberElement(appDir, destFile, Collections.singleton(javaScriptElement.getElement()), javaScriptElement.getStartLine(), javaScriptElement.getEndLine()) : new LineNumberElement(appDir, destFile, Collections.singleton(javaScriptElement.getElement()), 0, 0);
                logInfo("      vulnerableElement:" + new Gson().toJson(javaScriptElement), JsCallGraphAnalyzer.class);
                logInfo("      source:" + new Gson().toJson(sourceElement), JsCallGraphAnalyzer.class);
                logInfo("      dest:" + new Gson().toJson(targetElement), JsCallGraphAnalyzer.class);
                PathFinder pathFinder = null;
                List paths = new LinkedList();
                File rootDir = targetElement.getRootDir().getAbsoluteFile();
                File targetFile = targetElement.getFileName().getAbsoluteFile();
                // rel is the target's path under the app dir with forward slashes. Example:
                // lib/a-b.c.js becomes the key lib_a__b__c after the extension is dropped and /, -
                // and . are replaced.
                String rel = rootDir.toURI().normalize().relativize(targetFile.toURI().normalize()).getPath();
                // module key as it appears in the call graph's node names
                String bindRel = FilenameUtils.removeExtension(rel).replace("/", "_").replace("-", "__").replace(".", "__");

                // One inner map per graph object, created on first use.
                if (!targetFileMap.containsKey(callGraph)) {
                    targetFileMap.put(callGraph, new ConcurrentHashMap());
                }

                // Whether the call graph mentions this module is computed once per (call graph,
                // module key) pair and reused, so another graph for the same main is asked anew.
                if (!((Map)targetFileMap.get(callGraph)).containsKey(bindRel)) {
                    ((Map)targetFileMap.get(callGraph)).put(bindRel, callGraph.toString().contains(bindRel));
                }

                // Only a graph whose text mentions the module is searched; otherwise paths stays
                // empty.
                if ((boolean) ((Map)targetFileMap.get(callGraph)).get(bindRel)) {
                    pathFinder = new PathFinder(sourceElement, targetElement, callGraph);
                    List found = pathFinder.find();
                    paths.addAll(found);
                    logInfo("      pathFinder:" + found.toString(), JsCallGraphAnalyzer.class);
                }


                // Duplicate paths collapse here before traces are built.
                Set pathSet = Sets.newHashSet(paths);

                logInfo("      path lists:" + pathSet.toString(), JsCallGraphAnalyzer.class);
                if (pathSet.size() > 0) {
                    allTracesCaptured = true;
                }


                // Runs even with no paths, so the function still enters the global result, just
                // without traces.
                addInvocationTraces(appPath, appFile, globalOverallResult, element, javaScriptElement, Sets.newHashSet(pathSet));
                vulnerableFoundMap.put(vulnerableElement.getElement(), true);
            } catch (Exception ex) {
                // A function already found in an earlier dependency attempt keeps its true value;
                // otherwise any failure records false.
                if (vulnerableFoundMap.containsKey(vulnerableElement.getElement()) && (boolean)vulnerableFoundMap.get(vulnerableElement.getElement())) {
                continue;
            }
                vulnerableFoundMap.put(vulnerableElement.getElement(), false);
            }
        }
        // The graph is checked for missing targets only when no path was found and the thread
        // that built the graph reported unresolved targets or parse errors. Any outgoing edge
        // whose target is absent from the graph raises an exception, and the caller counts that
        // as an error.
        if (!allTracesCaptured && (CallGraphTargets.flagsByThread.containsKey(currentThreadName) && CallGraphTargets.getThreadFlag(currentThreadName) || JsAstParser.parseErrorsByThread.containsKey(currentThreadName) && ((Map)JsAstParser.parseErrorsByThread.get(currentThreadName)).keySet().size() > 0)) {
            // Gathers recorded nodes of every thread, not only the builder thread, and checks each
            // outgoing edge target against this graph.
            List allNodes = (List)CallGraphTargets.nodesByThread.values().stream().flatMap((x) -> {
                return x.stream();
            }).collect(Collectors.toList());
            Iterator nodeIt = allNodes.iterator();

            while(nodeIt.hasNext()) {
                CallGraphNode node = (CallGraphNode)nodeIt.next();
                Iterator nit = node.outgoingEdges();

                while(nit.hasNext()) {
                    GraphEdge edge = (GraphEdge)nit.next();
                    CallGraphTarget t = edge.target;
                    if (!containsTarget(callGraph, t)) {
                        throw new AnalysisException("missing target in callGraph");
                    }
                }
            }
        }

        return allTracesCaptured;
    }

    /**
     * Linear scan over the graph's nodes, comparing each node method's target with equals.
     */
    private static boolean containsTarget(CallGraph callGraph, CallGraphTarget target) {
        boolean contained = false;
        Iterator nodeIt = callGraph.iterator();

        while(nodeIt.hasNext()) {
            CallGraphNode node = (CallGraphNode)nodeIt.next();
            if (node.getNodeMethod().getTarget().equals(target)) {
                contained = true;
                break;
            }
        }

        return contained;
    }

    /**
     * appDir receives the app file from collectPathsForElement, so relative paths are computed
     * against it. Each path becomes one trace of library-method frames, and the function is added
     * to the global result whatever the outcome.
     */
    private void addInvocationTraces(String appPath, File appDir, GlobalVulnerabilityAnalysisResult globalOverallResult, AnalysisLibVulnerableElement element, AnalysisVulnerableJavaScriptElement javaScriptElement, Set pathSet) {
        Iterator pathIt = pathSet.iterator();

        while(pathIt.hasNext()) {
            List path = (List)pathIt.next();
            AnalysisVulnerabilityTrace vulnerabilityTrace = new AnalysisVulnerabilityTrace(element.getVulnerability());
            Iterator i = path.iterator();

            while(i.hasNext()) {
                CallGraphNode node = (CallGraphNode)i.next();
                // Nodes whose text contains FakeRoot are skipped, so the synthetic root of the
                // graph never becomes a frame.
                if (!node.toString().contains("FakeRoot")) {
                    try {
                        CodeMethod method = node.getNodeMethod().getMethod();
                        // Only library-method nodes become frames; for a wrapper node its own
                        // library method replaces the unwrapped one.
                        if (method != null && method instanceof LibraryMethod) {
                            LibraryMethod libMethod = (LibraryMethod)method;
                            if (node.getNodeMethod() instanceof CallGraphWrapperNode) {
                                libMethod = ((CallGraphWrapperNode)node.getNodeMethod()).getLibraryMethod();
                            }

                            int line = libMethod.getLine();
                            String file = libMethod.getSourceUrl().getFile().toString();
                            URI appUri = (new File(appPath)).getAbsoluteFile().toURI().normalize();
                            String invType = InvocationType.APPLICATION.toString();
                            // A source outside the app dir keeps an absolute path after
                            // relativize, so it starts with "/" and counts as an extension, as
                            // does anything under node_modules.
                            String rel = appDir.getAbsoluteFile().toURI().normalize().relativize(libMethod.getSourceUrl().toURI()).getPath();
                            if (rel == null || rel.startsWith("/") || rel.contains("node_modules")) {
                                invType = InvocationType.EXTENSION.toString();
                            }

                            String methodName;
                            try {
                                // Name lookup failures give "Library method";
                                // findLibraryMethodName itself already returns "" when the lookup
                                // finds nothing usable.
                                methodName = findLibraryMethodName(file, line, appUri.toString());
                            } catch (Exception ex) {
                                methodName = "Library method";
                            }

                            String canonicalFile;
                            try {
                                // If the path cannot be made canonical, the frame's file becomes
                                // the fixed text "Library".
                                canonicalFile = (new File(file)).getCanonicalPath();
                            } catch (Exception ex) {
                                canonicalFile = "Library";
                            }

                            AnalysisCodeInvocation codeInvocation = new AnalysisCodeInvocation(invType, methodName, canonicalFile, line);
                            // Equal frames are added to a trace only once.
                            if (!vulnerabilityTrace.getCodeInvocations().contains(codeInvocation)) {
                                vulnerabilityTrace.add(codeInvocation);
                            }
                        }
                    } catch (Exception ex) {
                        // A frame that fails to build sets FAILURE for the element but leaves the
                        // rest of the path to be processed.
                        setStatus(element.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, element.getVulnerability());
                    }
                }
            }

            // Traces are kept only when non-empty and holding at least one application frame, and
            // only once per function.
            if (vulnerabilityTrace.getCodeInvocations().size() > 0 && vulnerabilityTrace.toString().contains(InvocationType.APPLICATION.toString())) {
                if (!javaScriptElement.getVulnerableTraces().contains(vulnerabilityTrace)) {
                    javaScriptElement.getVulnerableTraces().add(vulnerabilityTrace);
                }
            }
        }

        globalOverallResult.add(element.getSha1(), javaScriptElement);
    }

    /**
     * Looks up the element declared at the given line of the file, in "LINE" mode, with appPath as
     * the app root. An IOException from making the path canonical propagates to the caller.
     */
    private static String findLibraryMethodName(String file, int line, String appPath) throws IOException {
        final NameGetter nameGetter = new NameGetter(String.valueOf(line), (new File(file)).getCanonicalPath(), "LINE", appPath);

        try {
            Set elements = nameGetter.find();

            // The assert only runs with assertions enabled; otherwise the first element found is
            // used.
            assert (elements.size() == 1);

            Element element = (Element) elements.iterator().next();
            return element.Name;
        } catch (Exception ex) {
            // Any lookup failure, including an empty result, yields an empty name.
            return "";
        }
    }

    /**
     * Post-order walk that returns true when info or any descendant has a SHA-1 in sha1s, and adds
     * the SHA-1 of every such node. Example: tree A to B to C with only C listed adds C, B and A.
     */
    private boolean markAffectedDependencies(DependencyInfo info, Set sha1s, Set affectedDependencies) {
        boolean affected = false;
        if (sha1s.contains(info.getSha1()))
            affected = true;

        // Every child is visited without stopping at the first match, so all matching branches are
        // recorded.
        for (DependencyInfo child : info.getChildren()) {
            if (markAffectedDependencies(child, sha1s, affectedDependencies)) {
                affected = true;
            }
        }
        if (affected) {
            affectedDependencies.add(info.getSha1());
        }
        return affected;
    }

    /**
     * Returns a graph for the entry file and source set, from cache when possible. Either way it
     * leaves this thread's flag and parse-error entries in the state the path search reads, and
     * sets hasCallGraphError when targets were missing.
     */
    private CallGraph buildCallGraphCached(String appPath, File currentMain, boolean finalDebug, Set sourceFilesAndModules, AnalysisLibVulnerableElement element, int pos) throws IOException {
        try {
            CallGraph callGraph;
            // The path search looks up this thread's flags and parse errors by its name.
            callGraphThread = Thread.currentThread().getName();

            // Clears parse errors of all threads, not only this one, before the cache is
            // consulted.
            JsAstParser.parseErrorsByThread.clear();
            CallGraphTargets.setThreadFlag(Thread.currentThread().getName(), false);
            // Key built from the JSON of the entry file and of the source set.
            String key = new Gson().toJson(currentMain) + new Gson().toJson(sourceFilesAndModules);
            if (callGraphCache.containsKey(key)) {
                // On a cache hit, the missing targets recorded for this key are replayed into this
                // thread's parse-error map, so callers see the same error state as on the first
                // build. The thread's map is created when it has none.
                if (cachedMissingTargets.containsKey(key) && ((Set) cachedMissingTargets.get(key)).size() > 0) {
                    hasCallGraphError = true;
                    ((Map) JsAstParser.parseErrorsByThread.computeIfAbsent(Thread.currentThread().getName(), t -> new HashMap())).put(currentMain.getCanonicalPath(), cachedMissingTargets.get(key));
                }
                logInfo("      done CG from cache, error: " + hasCallGraphError + ",  file:" + dotFilePaths.get(key), JsCallGraphAnalyzer.class);
                callGraph = (CallGraph) callGraphCache.get(key);
                return callGraph;
            }
            CallGraphTargets.setThreadFlag(Thread.currentThread().getName(), false);
            // Clearing the key-set view empties the whole node map, dropping nodes recorded by any
            // thread.
            CallGraphTargets.nodesByThread.keySet().clear();
            CallGraphTargets.nodesByThread.values().clear();
            callGraph = null;
            hasCallGraphError = false;
            try {
                // Build failures are logged and flagged, and leave callGraph null.
                callGraph = buildCallGraph(appPath, currentMain, sourceFilesAndModules, finalDebug, element, pos, key);
            } catch (RuntimeException re) {
                logCallGraphError(re.getMessage());
            } catch (Exception ex) {
                logCallGraphError(ex.getMessage());
            }

            // A null graph from a failed build is cached too, so the same key is not rebuilt.
            // Later hits return null, which the caller counts as an error of the element.
            callGraphCache.put(key, callGraph);

            // The flag is non-null here because it was set for this thread just above; parse
            // errors count only when this thread has a non-empty map.
            if ((boolean) CallGraphTargets.flagsByThread.get(Thread.currentThread().getName()) || JsAstParser.parseErrorsByThread.containsKey(Thread.currentThread().getName()) && ((Map) JsAstParser.parseErrorsByThread.get(Thread.currentThread().getName())).keySet().size() > 0) {
                Set missingTargets = new HashSet();
                Map threadErrorMap = (Map) JsAstParser.parseErrorsByThread.get(Thread.currentThread().getName());

                if (threadErrorMap != null) {
                    Collection missingTargetsList = (Collection) threadErrorMap.values();
                    missingTargetsList.forEach(x -> missingTargets.addAll((Collection) x));
                } else {
                    // When only the flag was raised, the placeholder text stands in so the
                    // recorded set is not empty.
                    missingTargets.add("missing targets");
                }

                if (!JsAstParser.parseErrorsByThread.containsKey(Thread.currentThread().getName())) {
                    JsAstParser.parseErrorsByThread.put(Thread.currentThread().getName(), new HashMap<>());
                }

                ((Map) JsAstParser.parseErrorsByThread.get(Thread.currentThread().getName())).put(currentMain.getCanonicalPath(), missingTargets);
                // Saved so later cache hits for this key replay the same missing targets.
                cachedMissingTargets.put(key, missingTargets);
                hasCallGraphError = true;
            }

            return callGraph;
        } catch (Exception ex) {
            loggerQueue.error(MessageCode.EUA110, "", String.join(System.lineSeparator(), new String[] {
                    "       can not build call graph for:" + new Gson().toJson(currentMain),
                    "CVE:" + new Gson().toJson(element.getVulnerability()) + " Exception:" +  ex.getClass().getName() + ":" + ex.getMessage() + ", cause" + ex.getCause()}),
                    JsCallGraphAnalyzer.class);
            // Rethrown after logging, so the caller's get() fails and the element is marked
            // failed.
            throw ex;
        }
    }

    /**
     * Builds the graph rooted at the app folder with the one entry file. A runtime or call-graph
     * failure is logged, flags the error and returns null; an IOException propagates.
     */
    private CallGraph buildCallGraph(String appPath, File currentMain, Set sourceFilesAndModules, boolean finalDebug, AnalysisLibVulnerableElement element, int pos, String key) throws IOException {
        CallGraph callGraph;
        File rootDir = new File(appPath);
        logInfo ("      CG main file: " + currentMain, JsCallGraphAnalyzer.class);
        logInfo ("      CG sourcefilesAndModules: " + new Gson().toJson(sourceFilesAndModules), JsCallGraphAnalyzer.class);

        if (rootDir.isFile()) {
            rootDir = rootDir.getParentFile();
        }

        callGraph = null;
        try {
            CallGraphProcessor cgp = CallGraphBuilder.build(rootDir, Collections.singleton(currentMain), sourceFilesAndModules);
            logInfo("      try to build CG", JsCallGraphAnalyzer.class);
            callGraph = cgp.process(cgp.getRootNode(), true);

            if (finalDebug) {
                logInfo("      : CG done", JsCallGraphAnalyzer.class);
                // With debug on, the graph is dumped as call_graph + entry file name +
                // vulnerability + .dot_ + pos, e.g. main index.js and pos 2 end in
                // index.js<vulnerability>.dot_2, and the path is kept under the cache key.
                String fileName = basePath + File.separator + "call_graph" + currentMain.getName() + element.getVulnerability() + ".dot";
                String path = fileName + "_" + pos;
                CallGraphDumper.dump(callGraph, path);
                dotFilePaths.put(key, path);
            }
        } catch (RuntimeException re) {
            logCallGraphError(re.getMessage());
        } catch (CallGraphException ex) {
            logCallGraphError(ex.getMessage());
        }

        return callGraph;
    }

    /**
     * A folder resolves to its package's main file through DependencyRegistry; any other path is
     * returned unchanged.
     */
    private static File resolveMainFile(String appPath) throws IOException {
        File f = new File(appPath);
        if (f.isDirectory()) {
            f = DependencyRegistry.findMainFile(f);
        }
        return f;
    }

    /**
     * Turns one dependency path into a set of files; resolveMainFile receives a manifest's folder,
     * so the folder's main file replaces the manifest.
     */
    private Set flattenDependencies(List vulnerableDependencyInfos) {
        Set files = new HashSet();

        Iterator i = vulnerableDependencyInfos.iterator();


        while(i.hasNext()) {
            DependencyInfo child = (DependencyInfo) i.next();
            File f = new File(child.getSystemPath());
            // Directories, non-JSON files and missing paths are kept as given. A manifest file is
            // replaced by its package's resolved root file, and left out if resolution throws.
            if (!f.isFile() || !f.getName().endsWith(".json")) {
                files.add(f);
            } else {
                File mainFile = null;
                try {
                    mainFile = resolveMainFile(f.getParentFile().getCanonicalPath());
                    files.add(mainFile);
                } catch (IOException e) {
                }
            }
        }

        return files;
    }

    /**
     * For every vulnerable element under every SHA-1, lists each dependency-tree path that ends in
     * a dependency with the element's artifact id. An element seen again overwrites its earlier
     * entry.
     */
    private Map filterDependencies(Collection dependencies, AnalysisVulnerabilityElements rawVulnerabilityElements) {
        Map allDependencyPaths = new HashMap();

        Set artifacts = rawVulnerabilityElements.getSha1ToElements().keySet();

        Iterator j = artifacts.iterator();

        while (j.hasNext()) {
            String sha1 = (String) j.next();
            Iterator j1 = rawVulnerabilityElements.getSha1ToElements().get(sha1).iterator();
            while (j1.hasNext()) {
                AnalysisLibVulnerableElement element = (AnalysisLibVulnerableElement) j1.next();
                List vulnerableDependencyPathsList = new LinkedList();
                List current = new LinkedList();

                collectDependencyTraces(vulnerableDependencyPathsList, dependencies, element, current);

                allDependencyPaths.put(element, vulnerableDependencyPathsList);
            }
        }
        return allDependencyPaths;
    }

    /**
     * Marks the current entry file as failed as well as logging, so callers see the error through
     * hasCallGraphError.
     */
    private void logCallGraphError(String message) {
        loggerQueue.error(MessageCode.EUA120, "", ": can not build CallGraph error:" + message, JsCallGraphAnalyzer.class);
        hasCallGraphError = true;
    }

    /**
     * Depth-first search with current holding the ancestors of the node being visited. A match
     * adds a copy of current plus the node, and the search continues below it. Example: root A
     * with child B (match) with child C (match) yields [A, B] and [A, B, C].
     */
    private void collectDependencyTraces(List list, Collection dependencyInfos, AnalysisLibVulnerableElement element, List current) {
        if (dependencyInfos.size() == 0) {
            return;
        }

        Iterator iterator = dependencyInfos.iterator();
        while (iterator.hasNext()) {
            DependencyInfo info = (DependencyInfo) iterator.next();

            if (info.getArtifactId() == null || !info.getArtifactId().toString().equals(element.getArtifactId().toString())) {
                //Do nothing
            } else {
                List found = new LinkedList();
                found.addAll(current);
                found.add(info);
                list.add(found);
            }
            Iterator iterator2 = info.getChildren().iterator();
            while (iterator2.hasNext()) {
                DependencyInfo vulnerableDependency = (DependencyInfo) iterator2.next();
                Collection deps = Collections.singleton(vulnerableDependency);

                // The parent is pushed before recursing into each child and removed afterward, so
                // siblings share the same prefix.
                current.add(info);
                collectDependencyTraces(list, deps, element, current);
                current.remove(info);
            }
        }
    }

    @Override
    protected final boolean isTraceEnabled() {
        return true;
    }
}
