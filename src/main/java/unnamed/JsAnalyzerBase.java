/*
 * Runs a vulnerability analysis of one target against its dependency tree. The caller's
 * dependencies are deep-copied and flattened, and entries without a usable file are dropped. A
 * sha1-deduplicated list goes to the server for vulnerable elements, and the filtered dependencies
 * then go to the subclass's runTargetAnalysis while standard error is written to out/err.txt. The
 * translated results and the per-sha1, per-vulnerability statuses are written onto the copies and
 * then copied onto the caller's DependencyInfo objects group by group. runAnalysis resets
 * statusBySha1 and serverElements, and the utils field is only assigned inside runServerAnalysis,
 * so filterElements depends on that call.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerabilityTrace;

import lorlerix.analysis.server.Server;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.ApiTranslator;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Base class for call-graph based vulnerability analysis
 */
public abstract class JsAnalyzerBase implements VulnerabilitiesAnalysis {
    /**
     * One logger shared by all instances, named after the VulnerabilitiesAnalysis interface rather
     * than this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);
    private final static String lineSeparator = System.getProperty("line.separator");
    public final LoggerQueueSingleton loggerQueue = LoggerQueueSingleton.getInstance();
    /**
     * The logger queue singleton supplies the root folder; the out folder below it is deleted
     * after any run that is not in debug mode.
     */
    private final String lorlerixPath = loggerQueue.getLorlerixPath().toString();
    protected final String outputDir = lorlerixPath + File.separator + "out";
    private final String outputPrefix = outputDir + File.separator;
    protected AnalysisDepth analysisDepth = AnalysisDepth.DeepAnalysis;
    protected boolean debug = false;
    /**
     * The caller's original collection, stored by runAnalysis; the analysis itself works on a JSON
     * copy of it.
     */
    protected Collection dependencies;
    protected ProgressTracker progressTracker = new ProgressTracker();
    String basePath = outputPrefix;
    /**
     * Compared against a difference of epoch milliseconds in checkTimeout, so it is a number of
     * milliseconds.
     */
    int callGraphTimeout;
    /**
     * sha1 -> vulnerability id-> status
     */
    Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusBySha1;
    /**
     * Null until the server answers in runServerAnalysis; runAnalysis aborts with
     * MissingElementsException if it is still null.
     */
    private AnalysisVulnerabilityElements serverElements;
    /**
     * Assigned in runServerAnalysis and read afterwards by runAnalysis when regrouping and by
     * filterElements, so both need that call to have run first.
     */
    private Utils utils = null;

    /**
     * Creates a missing directory with its parents, or empties an existing one while keeping the
     * directory itself; the mkdirs result is not checked.
     */
    public static File recreateDirectory(String path) throws IOException {
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            FileUtils.cleanDirectory(dir);
        }

        return dir;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object x) {
        return super.equals(x);
    }

    /**
     * Records FAILURE for the element's sha1 and vulnerability, creating the inner map on first
     * use; it overwrites any earlier status for that pair, including NO_ELEMENTS_IN_DATABASE.
     * statusBySha1 must already have been created by runAnalysis.
     */
    protected final void markFailure(AnalysisLibVulnerableElement sl) {
        String sha1 = sl.getSha1();
        String vulnerability = sl.getVulnerability();
        if (!statusBySha1.containsKey(sha1)) {
            statusBySha1.put(sha1, new HashMap<>());
        }
        statusBySha1.get(sha1).put(vulnerability, VulnerabilityAnalysisResult.Status.FAILURE);
    }

    /**
     * Starts a one-entry map of sha1 to an empty set, lets processElement fill it once per
     * vulnerable element, then appends the map to the shared global result.
     */
    protected final void collectElementResults(GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult, AnalysisLibVulnerableElement sl, String sha1File) {
        Map result = new HashMap<>();
        String sha1 = sl.getSha1();
        result.put(sha1, new HashSet<>());
        sl.getElements().forEach((Consumer<VulnerableElement>) lle -> {

            processElement(sl, sha1File, result, sha1, lle);
        });
        globalVulnerabilityAnalysisResult.append(result);
    }

    /**
     * Called once for each element of a library, with the result map shared by all elements of
     * that call.
     */
    protected abstract void processElement(AnalysisLibVulnerableElement sl, String sha1File, Map result, String sha1, VulnerableElement lle);

    /**
     * Returns silently while the timeout has not yet passed; only an expired timeout turns the
     * call-graph failure into an exception.
     */
    protected final void reportCallGraphFailure(Map result, AnalysisLibVulnerableElement sl, Long startedAt) throws AnalysisException {
        checkTimeout(startedAt, new String[]{" can not build call graph for:" + result.toString(), "CVE:" + sl.getVulnerability()});
    }

    /**
     * startedAt is in epoch milliseconds: started at 1000, now 1600 and timeout 500 gives 600 >
     * 500, so the messages are joined by line separators, logged as EUA110 and an
     * AnalysisException is thrown; exactly equal does not throw.
     */
    protected final void checkTimeout(Long startedAt, String[] errorMessages) throws AnalysisException {
        if (Instant.now().toEpochMilli() - startedAt > callGraphTimeout) {
            loggerQueue.error(MessageCode.EUA110, "", String.join(System.lineSeparator(), errorMessages), JsCallGraphAnalyzer.class);
            throw new AnalysisException("callgraph timeout");
        }
    }

    protected final Map<AnalysisLibVulnerableElement, List<String>> sortDependencyPaths(Map<String, Set<AnalysisLibVulnerableElement>> dependencyPaths, Map scoreByVulnerability, Map versionByVulnerability) {
        // The flattened list holds an element once per path set that contains it, so the same
        // element can be visited several times below.
        List<AnalysisLibVulnerableElement> dependencies = (List) new ArrayList<>(dependencyPaths.values()).stream().flatMap(Collection::stream).collect(Collectors.toList());

        Map<AnalysisLibVulnerableElement, List<String>> dependenciesPaths = new HashMap<>();

        // this transforms a map that has dependency pathName as a key and set of vulnerabilities as a value
        // into a map that has a vulnerability as key and list of dependency pathName as a value
        for (AnalysisLibVulnerableElement dependency : dependencies) {

            for (String path : dependencyPaths.keySet()) {
                Set<AnalysisLibVulnerableElement> elements = dependencyPaths.get(path);
                if (elements.contains(dependency)) {
                    if (!dependenciesPaths.containsKey(dependency)) {
                        dependenciesPaths.put(dependency, new LinkedList<>());
                    }
                    dependenciesPaths.get(dependency).add(path);
                }
            }
        }
        VulnerabilityComparator vulnerabilityComparator = new VulnerabilityComparator(scoreByVulnerability, versionByVulnerability);
        Map<AnalysisLibVulnerableElement, List<String>> resultDependenciesPaths = new HashMap<>();
        for (AnalysisLibVulnerableElement element : dependenciesPaths.keySet()) {
            List<String> paths;
            if ((paths = dependenciesPaths.get(element)) != null) {
                if (paths.size() > 0) {
                    // The HashSet drops the repeated paths, e.g. [a, b, a, b] becomes two entries,
                    // in hash order until sorted.
                    ArrayList<String> arrayList = Lists.newArrayList(Sets.newHashSet(paths));
                    try {
                        // If the comparator throws, the failure is only logged and the list is
                        // still stored, in whatever order the failed sort left it.
                        Collections.sort(arrayList, vulnerabilityComparator);
                    } catch (IllegalArgumentException e) {
                        loggerQueue.infoWithDebug("Could not sort list : " + e.getMessage() + ":" + String.join(",", paths), JsAnalyzerBase.class);
                    } catch (Exception e) {
                        loggerQueue.infoWithDebug("Could not sort list - generic exception " + e.getMessage(), JsAnalyzerBase.class);
                    }
                    resultDependenciesPaths.put(element, arrayList);
                }
            }
        }

        return resultDependenciesPaths;
    }

    /**
     * Unlike recreateDirectory, an existing directory keeps its contents.
     */
    protected static File createDirectory(String path) {
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }


    @Override
    public Collection runAnalysis(Server server, String targetFilePath, Collection dependencies, Boolean debug) {
        this.debug = debug;
        return runAnalysis(server, targetFilePath, dependencies);
    }

    @Override
    public Collection runAnalysis(Server server, String targetFilePath, Collection dependencies) {
        logger.info("--------------------Effective Usage Analysis----------------------" + lineSeparator);
        LoggerQueueSingleton.getInstance().setDebug(debug);
        double duration = 0;


        try {
            this.dependencies = dependencies;
            Collection resolvedDependencies = dependencies;

            // A Gson round trip gives an independent tree, so flattening, child filtering and
            // clearing later never touch the caller's objects.
            Collection clone = JsAnalyzerBase.copyDependencies(resolvedDependencies);

            Gson gson = new Gson();
            String path = targetFilePath;
            // Any whitespace anywhere rejects the path, e.g. "/tmp/my app".
            if (Pattern.compile("\\s").matcher(path).find()) {
                loggerQueue.error(MessageCode.EUA180, "", "", JsAnalyzerBase.class);
                throw new AnalysisException("contains a whitespace character:" + path);
            }
            if (!isValidTarget(new File(path))) {
                loggerQueue.error(MessageCode.EUA190, "", "", JsAnalyzerBase.class);
                throw new AnalysisException("not valid java target file:" + path);
            }
            // Per-run state is reset here so that statuses and server elements from an earlier
            // call do not carry over.
            progressTracker.stage = 1;
            long startedAt = System.nanoTime();
            statusBySha1 = new HashMap<>();
            serverElements = null;
            // This local Utils only feeds applyResults; the field of the same name is assigned
            // inside runServerAnalysis and used for regrouping below.
            Utils utils = new Utils();

            // Flattens the copied tree and keeps entries whose system path is set and whose file
            // exists, is non-empty and passes isValidTarget.
            Collection prepared = prepareDependencies(clone);

            progressTracker.track(debug, getAnalysisMode());
            // Besides returning the result, this call sets serverElements and fills statusBySha1,
            // which the checks and applyResults below rely on.
            GlobalVulnerabilityAnalysisResult app = runServerAnalysis(server, targetFilePath, prepared);
            progressTracker.track(debug, getAnalysisMode());
            if (serverElements == null) {
                throw new MissingElementsException("serverElements==null");
            }

            this.logInfo(":globalVulnerabilityAnalysisResult " + gson.toJson(app), JsAnalyzerBase.class);

            // Converts the global result into VulnerabilityAnalysisResult objects; the trace flag
            // decides whether traces are included.
            Set translate = ApiTranslator.translate(app, isTraceEnabled());

            progressTracker.track(debug, getAnalysisMode());

            progressTracker.track(debug, getAnalysisMode());
            this.logInfo(":run " + gson.toJson(translate), JsAnalyzerBase.class);
            // Attaches results and statuses to the prepared copies, grouped by sha1 as the match
            // value.
            this.applyResults(prepared, translate, utils);
            progressTracker.track(debug, getAnalysisMode());
            this.logInfo(":result " + gson.toJson(prepared), JsAnalyzerBase.class);
            // Nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5.
            duration = ((double) (System.nanoTime() - startedAt)) / ((double) 1000000000);
            final Utils analysisUtils;
            // Both the analysed copies and the caller's originals are grouped with the same Utils,
            // so a group key selects the same library in both maps.
            final Map convertedResolvedDependencies = (analysisUtils = this.utils).groupDependencies(prepared);
            Map presentDependencies = analysisUtils.groupDependencies(resolvedDependencies);
            // For each group, the result of its first analysed copy is set on every original with
            // that key.
            convertedResolvedDependencies.forEach((BiConsumer<String, List>) (dependencyKey, convertedDependencies)
                    -> {
                ((List) presentDependencies.get(dependencyKey)).forEach((Consumer<DependencyInfo>) (presentDependency)
                        -> {
                    presentDependency.setVulnerabilityAnalysisResult(((DependencyInfo) convertedDependencies.iterator().next()).getVulnerabilityAnalysisResult());
                    VulnerabilityAnalysisResult analysisResult = presentDependency.getVulnerabilityAnalysisResult();
                    // With traces enabled, each trace's invocations are reordered by ascending
                    // order value, e.g. orders 3, 1, 2 become 1, 2, 3.
                    if (this.isTraceEnabled() && analysisResult.getVulnerableElements() != null) {
                        analysisResult.getVulnerableElements().forEach((fileName, elements)
                                -> {
                            elements.stream().filter(element -> {
                                if (element.getVulnerabilityTraces() != null) {
                                    return true;
                                }
                                return false;
                            }).forEach(element -> element.getVulnerabilityTraces().forEach((VulnerabilityTrace trace) ->

                                    trace.setCodeInvocations(trace.getCodeInvocations().stream()
                                            .sorted(Comparator.comparingInt(CodeInvocation::getOrder))
                                            .collect(Collectors.toList()))));

                        });
                    }

                });
            });
        } catch (Exception e) {
            // Any failure ends the analysis step here with EUA170, and the method still goes on to
            // cleanup and the summary; originals handled before the failure keep their results.
            loggerQueue.infoWithDebug(e.getMessage(), JsAnalyzerBase.class);
            loggerQueue.error(MessageCode.EUA170, "", "", JsAnalyzerBase.class);
        }

        try {
            // Outside debug mode the log file, the out folder and the log file's parent folder are
            // removed; a cleanup failure is logged as EUA150 and not rethrown.
            if (!debug) {
                if (loggerQueue.getFilename().toFile().exists()) {
                    Files.delete(loggerQueue.getFilename());
                }
                FileUtils.deleteDirectory(Paths.get(outputDir).toFile());
                FileUtils.deleteDirectory(loggerQueue.getFilename().getParent().toFile());
            }
        } catch (Exception e) {
            loggerQueue.error(MessageCode.EUA150, "", ":" + e.getMessage(), JsCallGraphAnalyzer.class);
        }

        // h:mm:ss, prefixed with "-" for negative durations
        long seconds = Duration.ofSeconds((int) duration).getSeconds();
        // The fraction is cut off by the int cast: 3725.9 seconds gives "1:02:05".
        long absSeconds = Math.abs(seconds);
        String formattedDuration = String.format("%d:%02d:%02d", absSeconds / 3600L, absSeconds % 3600L / 60L, absSeconds % 60L);
        JsAnalyzerBase.logger.info("Analysis finished (" + (seconds < 0L ? "-" + formattedDuration : formattedDuration) + ")                                         " + lineSeparator);
        JsAnalyzerBase.logger.info("SUMMARY");
        JsAnalyzerBase.logger.info("----------------------------------------" + lineSeparator);
        if (loggerQueue.hasErrors()) {
            // Issue messages are collected into a set, so identical lines appear only once.
            logger.info("Issues encountered during analysis:" + System.lineSeparator() + String.join(System.lineSeparator(), collectIssueMessages()));
            if (debug) {
                logger.info("For more details please check the log file :" + loggerQueue.getFilename());
            }
        } else {
            logger.info("[EUA000] Analysis completed successfully");
        }

        logger.info("------------------------------------------------------------------" + lineSeparator);
        // The returned set is empty when the queue holds no issue messages.
        return collectIssueMessages();
    }

    /**
     * Deep-copies each dependency, children included, through a JSON round trip and keeps the
     * input order.
     */
    private static Collection copyDependencies(Collection resolvedDependencies) {
        LinkedList dependencies = new LinkedList();
        Gson gson = new Gson();
        resolvedDependencies.forEach((Consumer<DependencyInfo>) x -> {
            dependencies.add(gson.fromJson(gson.toJson(x), DependencyInfo.class));
        });
        return dependencies;
    }

    /**
     * Keeps only issue messages and prefixes each with its details, with no separator between
     * them.
     */
    private Set collectIssueMessages() {
        return (Set) ((Collection<LogMessage>) loggerQueue.getMessages()).stream().filter(LogMessage::isIssue).map(e -> {
            StringBuilder msg = new StringBuilder();
            if (((LogMessage) e).hasDetails()) {
                msg.append(((LogMessage) e).details.toString());
            } else {
                msg.append("");
            }

            msg.append(((LogMessage) e).message);
            return msg.toString();
        }).collect(Collectors.toSet());
    }

    /**
     * Pre-order walk that skips any child whose sha1 was already added, then clears the node's
     * children so the flat list holds childless nodes; it changes the nodes, so it is called only
     * on a copy.
     */
    private void flattenUnique(DependencyInfo nd, Collection<DependencyInfo> dest, Set<String> uniqueSha1) {
        dest.add(nd);
        uniqueSha1.add(nd.getSha1());
        nd.getChildren().forEach((dep) -> {
            if (!uniqueSha1.contains(dep.getSha1())) {
                flattenUnique(dep, dest, uniqueSha1);
            }
        });
        nd.getChildren().clear();
    }

    /**
     * Pre-order walk that keeps children attached and keeps duplicates: a node reachable from two
     * parents is added twice.
     */
    private void flattenTree(DependencyInfo nd, Collection<DependencyInfo> dest) {
        dest.add(nd);
        nd.getChildren().forEach((dep) -> {
            flattenTree(dep, dest);
        });
    }

    private Collection flattenDependencies(List dependencies) {
        LinkedList<DependencyInfo> flattenedDependencies = new LinkedList<>();
        dependencies.forEach(x -> {
            this.flattenTree((DependencyInfo) x, flattenedDependencies);
        });
        return flattenedDependencies;
    }

    /**
     * flatten + filter
     */
    private Collection prepareDependencies(Collection dependencies) {
        Collection flattenedDependencies;
        flattenedDependencies = flattenDependencies(Lists.newArrayList(dependencies));
        Collection filteredDependencies;
        filteredDependencies = filterDependencies(flattenedDependencies, (AnalysisVulnerabilityElements) null);
        return filteredDependencies;
    }

    /**
     * With no server response, entries are dropped for a blank path (logged as EUA010) or for a
     * missing, empty or invalid file, and a missing or empty file is also logged as EUA010. With a
     * response, only runtime-scope entries that have no elements under their sha1 are dropped, so
     * a "compile" entry without elements stays. In both modes the children are filtered
     * recursively and replaced in place.
     */
    private Collection filterDependencies(Collection dependencies, AnalysisVulnerabilityElements lastElementsResponse) {
        if (lastElementsResponse == null) {
            return (Collection) ((Collection<DependencyInfo>) dependencies).stream().filter((x) -> {
                String path;
                if (StringUtils.isBlank(path = x.getSystemPath())) {
                    this.loggerQueue.error(MessageCode.EUA010, "(artifactId:" + x.getArtifactId() + ")", x.getSha1(), JsAnalyzerBase.class);
                    return false;
                } else {
                    File file = new File(path);
                    x.setChildren(this.filterDependencies(x.getChildren(), lastElementsResponse));
                    if (!file.exists() || !hasContent(file)) {
                        try {
                            this.loggerQueue.error(MessageCode.EUA010, "(" + file.toString() + ")", file.getCanonicalPath(), JsAnalyzerBase.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // A file that exists and has content but fails isValidTarget is dropped
                    // without an error message.
                    return file.exists() && this.isValidTarget(file) && hasContent(file);
                }
            }).collect(Collectors.toList());
        } else {
            return (Collection) ((Collection<DependencyInfo>) dependencies).stream().filter((x) -> {
                x.setChildren(this.filterDependencies(x.getChildren(), lastElementsResponse));

                boolean runtimeScope = x.getScope() != null && x.getScope().equals("runtime");
                boolean hasElements = lastElementsResponse.getSha1ToElements().containsKey(x.getSha1());
                if (runtimeScope && !hasElements) {
                    return false;
                } else {
                    return true;
                }
            }).collect(Collectors.toList());
        }
    }

    /**
     * True only for a file that exists with a length above zero; any exception while checking
     * gives false.
     */
    private static boolean hasContent(File file) {
        boolean hasContent = false;

        try {
            if (file.exists() && file.length() > 0) {
                hasContent = true;
            }
        } catch (Exception e) {

        }

        return hasContent;
    }

    /**
     * First every translated result is set on all dependencies whose group matches its match
     * value. Then each group still without a result gets one new empty result, shared by all its
     * duplicates and matched by sha1. For every server entry under that sha1 the status is
     * written, SUCCESS by default, and a vulnerability without elements gets an empty set.
     */
    private void applyResults(Collection resolvedDependencies, Set globalVulnerabilityAnalysisResult, Utils utils) {
        Map dep2dependencyMap = utils.groupDependencies(resolvedDependencies);
        globalVulnerabilityAnalysisResult.forEach((Consumer<VulnerabilityAnalysisResult>) (result) -> {
            ((List) dep2dependencyMap.get(result.getMatchValue())).forEach((Consumer<DependencyInfo>) (dep) -> {
                dep.setVulnerabilityAnalysisResult(result);
            });
        });
        ((Collection<List<DependencyInfo>>) utils.groupDependencies(resolvedDependencies).values()).forEach((duplicates) -> {
            String sha1 = duplicates.iterator().next().getSha1();
            if (duplicates.iterator().next().getVulnerabilityAnalysisResult() == null) {
                VulnerabilityAnalysisResult vulnerabilityAnalysisResult = new VulnerabilityAnalysisResult();
                vulnerabilityAnalysisResult.setMatchValue(sha1);
                duplicates.forEach((x) -> {
                    x.setVulnerabilityAnalysisResult(vulnerabilityAnalysisResult);
                });
            }

            Map ref;
            // serverElements is set by runServerAnalysis before this method runs.
            if ((ref = serverElements.getSha1ToElements()).containsKey(sha1)) {
                VulnerabilityAnalysisResult vulnerabilityAnalysisResult = duplicates.iterator().next().getVulnerabilityAnalysisResult();
                ((Collection<AnalysisLibVulnerableElement>) ref.get(sha1)).forEach(sl -> {
                    // Entries stored under this key whose own sha1 differs are left out.
                    if (sl.getSha1().equals(sha1)) {
                        String vulnerabilityId = sl.getVulnerability();
                        VulnerabilityAnalysisResult.Status status;
                        status = this.statusBySha1.getOrDefault(sl.getSha1(), new HashMap<>())
                                .getOrDefault(vulnerabilityId, VulnerabilityAnalysisResult.Status.SUCCESS);
                        vulnerabilityAnalysisResult.getVulnerableElementsStatus().put(vulnerabilityId, status);

                        if (!vulnerabilityAnalysisResult.getVulnerableElements().containsKey(vulnerabilityId)) {
                            vulnerabilityAnalysisResult.getVulnerableElements().put(vulnerabilityId, Collections.emptySet());
                        }
                    }

                });
            }

        });
    }

    /**
     * Used both for the analysis target and for each dependency file.
     */
    protected abstract boolean isValidTarget(File target);

    /**
     * Sends the deduplicated dependencies to the server, filters by its answer, checks the target
     * and runs the subclass analysis; any throwable is passed on unchanged to runAnalysis.
     */
    private GlobalVulnerabilityAnalysisResult runServerAnalysis(Server server, String targetFilePath, Collection dependencies) {
        try {
            File targetFile;
            utils = new Utils();

            createDirectory(basePath);
            this.logInfo(":startAnalysis", JsAnalyzerBase.class);
            progressTracker.track(debug, getAnalysisMode());

            Collection filteredDependencies;

            progressTracker.track(debug, getAnalysisMode());
            this.logInfo((":" + "dependencyInfo :") + new Gson().toJson(dependencies), JsAnalyzerBase.class);
            progressTracker.track(debug, getAnalysisMode());

            try {
                Collection vulnerabilityApiRequest;
                LinkedList dependenciesInfo = new LinkedList();
                HashSet uniqueSha1 = new HashSet();


                ((List) JsAnalyzerBase.copyDependencies(dependencies)).forEach((Consumer<DependencyInfo>) (x) -> {
                    if (!uniqueSha1.contains(x.getSha1())) {
                        this.flattenUnique(x, dependenciesInfo, uniqueSha1);
                    }
                });
                vulnerabilityApiRequest = prepareDependencies(dependenciesInfo);
                this.logInfo(":App" + "  sendCheckVulnerabilities dependencies:" + new Gson().toJson(vulnerabilityApiRequest), JsAnalyzerBase.class);
                serverElements = server.sendCheckVulnerabilities(vulnerabilityApiRequest);
            } catch (Exception e) {
                // A ServerException is logged as EUA025 and anything else as EUA020; both end the
                // analysis through AnalysisException.
                this.loggerQueue.error(e instanceof ServerException ? MessageCode.EUA025 : MessageCode.EUA020, "", ":" + "sendCheckVulnerabilities:" + e.getMessage(), JsAnalyzerBase.class);
                throw new AnalysisException(":" + "sendCheckVulnerabilities:" + e.getMessage());
            }

            // Starts again from the already file-filtered list, flattened with duplicates kept,
            // and removes runtime-scope libraries that the server returned no elements for.
            filteredDependencies = filterDependencies(flattenDependencies(Lists.newArrayList(dependencies)), serverElements);


            progressTracker.track(debug, getAnalysisMode());
            // NO_ELEMENTS_IN_DATABASE is recorded before the target analysis, so a later
            // markFailure from a subclass can overwrite it.
            recordMissingElements();
            if (serverElements != null) {
                logInfo((":" + "serverElements Received:") + new Gson().toJson(serverElements), JsAnalyzerBase.class);
            }
            logInfo((":") + "serverElements Received ", JsAnalyzerBase.class);

            // An existing directory passes without isValidTarget; otherwise the target must exist
            // and pass isValidTarget, e.g. a missing path fails with EUA130.
            if (!(targetFile = Utils.resolveFile(targetFilePath)).exists() || !targetFile.isDirectory()) {
                if (!targetFile.exists() || !isValidTarget(targetFile)) {
                    this.loggerQueue.error(MessageCode.EUA130, "", "file error " + targetFile.getCanonicalPath(), JsCallGraphAnalyzer.class);
                    throw new AnalysisException("file error " + targetFile.getCanonicalPath());
                }
            }

            File errors = Paths.get(this.outputDir, "err.txt").toFile();
            errors.getParentFile().mkdirs();
            // Without append mode, err.txt is truncated on every run.
            FileOutputStream fos = new FileOutputStream(errors);
            Throwable fosError = null;

            GlobalVulnerabilityAnalysisResult resultCollector;
            // Each stream is closed in finally; a close error is added as suppressed to the error
            // already in flight, so the first failure is the one thrown.
            try {
                PrintStream stream = new PrintStream(fos);
                Throwable streamError = null;
                PrintStream standardError = System.err;

                try {
                    // Standard error is redirected to out/err.txt for the whole target analysis
                    // and restored before the stream closes.
                    System.setErr(stream);
                    resultCollector = runTargetAnalysis(filteredDependencies, targetFilePath, serverElements);
                    logInfo(":analysis end ", JsAnalyzerBase.class);
                } catch (Throwable analysisError) {
                    streamError = analysisError;
                    throw analysisError;
                } finally {
                    // Standard error is restored before the stream is closed, so later writes
                    // never reach a closed stream.
                    System.setErr(standardError);
                    if (streamError != null) {
                        try {
                            stream.close();
                        } catch (Throwable closeError) {
                            streamError.addSuppressed(closeError);
                        }
                    } else {
                        stream.close();
                    }

                }
            } catch (Throwable streamFailure) {
                fosError = streamFailure;
                throw streamFailure;
            } finally {
                if (fosError != null) {
                    try {
                        fos.close();
                    } catch (Throwable closeError) {
                        fosError.addSuppressed(closeError);
                    }
                } else {
                    fos.close();
                }

            }

            return resultCollector;
        } catch (Throwable throwable) {
            // rethrow throws the original throwable itself, so checked exceptions such as
            // IOException leave this method unchanged; the throw of its return value is never
            // reached.
            throw rethrow(throwable);
        }
    }

    protected final void logInfo(String message, Class source) {
        this.loggerQueue.infoWithDebug(message, source);
    }

    /**
     * Marks every sha1 and vulnerability pair whose element set is null or empty as
     * NO_ELEMENTS_IN_DATABASE.
     */
    private void recordMissingElements() {
        for (String sha1 : (Set<String>) serverElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement sl : (Collection<AnalysisLibVulnerableElement>) serverElements.getSha1ToElements().get(sha1)) {
                if (!(sl.getElements() != null && sl.getElements().size() != 0)) {
                    setStatus(sl.getSha1(), VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE, sl.getVulnerability());
                }
            }
        }
    }

    /**
     * Same bookkeeping as markFailure for any status; the last write for a pair wins.
     */
    protected final void setStatus(String sha1, VulnerabilityAnalysisResult.Status status, String vulnerability) {
        if (!statusBySha1.containsKey(sha1)) {
            statusBySha1.put(sha1, new HashMap<>());
        }
        statusBySha1.get(sha1).put(vulnerability, status);
    }

    /**
     * Runs with standard error redirected to err.txt and receives the server-filtered dependencies
     * together with the server's elements.
     */
    protected abstract GlobalVulnerabilityAnalysisResult runTargetAnalysis(Collection dependencies, String targetFilePath, AnalysisVulnerabilityElements serverElements) throws IOException, URISyntaxException;

    /**
     * Passed to the progress tracker at every tracked step.
     */
    protected abstract int getAnalysisMode();

    /**
     * Decides both whether translation includes traces and whether runAnalysis reorders their
     * invocations.
     */
    protected abstract boolean isTraceEnabled();

    /**
     * Keeps libraries whose sha1 is among the input dependencies, and only their elements named in
     * foundPublicClasses or whose text before the first ":" is, e.g. "a.B:m" stays if "a.B" was
     * found. A library left with no elements is omitted, and the utils field must already be set
     * by runServerAnalysis.
     */
    public final AnalysisVulnerabilityElements filterElements(AnalysisVulnerabilityElements serverElements, Collection foundPublicClasses, Collection inputDependencies) {
        Map<String, List<DependencyInfo>> dependenciesBySha1 = utils.groupDependencies(inputDependencies);
        AnalysisVulnerabilityElements filteredElements = new AnalysisVulnerabilityElements();
        for (String sha1 : (Set<String>) serverElements.getSha1ToElements().keySet()) {
            Collection<AnalysisLibVulnerableElement> lst = (Collection<AnalysisLibVulnerableElement>) serverElements.getSha1ToElements().get(sha1);
            for (AnalysisLibVulnerableElement elem : lst) {
                if (dependenciesBySha1.containsKey(elem.getSha1())) {
                    AnalysisLibVulnerableElement filteredLibrary = new AnalysisLibVulnerableElement(elem.getSha1(), elem.getArtifactId());
                    filteredLibrary.setVulnerability(elem.getVulnerability());
                    for (VulnerableElement element : (Set<VulnerableElement>) elem.getElements()) {
                        if (foundPublicClasses.contains(element.getElement())) {
                            filteredLibrary.addElement(element);
                        } else if (element.getElement().contains(":") && foundPublicClasses.contains(element.getElement().split(":")[0])) {
                            filteredLibrary.addElement(element);
                        }
                    }
                    if (filteredLibrary.getElements().size() > 0) {
                        if (!filteredElements.getSha1ToElements().containsKey(sha1)) {
                            filteredElements.getSha1ToElements().put(sha1, new HashSet<>());
                        }
                        ((Collection) filteredElements.getSha1ToElements().get(sha1)).add(filteredLibrary);
                    }
                }
            }
        }
        return filteredElements;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
