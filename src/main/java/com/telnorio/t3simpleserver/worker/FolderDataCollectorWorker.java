/*
 * Collects rows from every data file in a configured folder and returns them as one table, using
 * the caller's parameter map as a base. configure reads the folder, file filter, sorters and query
 * settings, and it must run before work. work lists the matching files, orders them with the
 * configured sorters and opens each one as a JDBC source chosen by its extension (H2, SQLite,
 * Excel or CSV). For each file it runs an optional pre-work step, an optional break query that can
 * skip the file or stop the loop, the main query whose rows are gathered, and an optional
 * post-work step. The values that post-work produces go into a map that lasts across files, so
 * each file's queries can use values taken from earlier files.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.DataHandlerException;
import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.InitializationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.framework.configuration.Configuration.ConfigurationMapUtil;
import com.telnorio.t3series.util.ArrayUtil;
import com.telnorio.t3series.util.FileUtil;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3series.util.StringUtil;
import com.telnorio.t3simpleserver.data.DataSelectionQuery;
import com.telnorio.t3simpleserver.data.DataSourceManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built once per configuration through createWorker and configure; the fields below hold that
 * configuration and are only read by work, apart from the placeholder text that the helper workers
 * rebuild for each file.
 */
public class FolderDataCollectorWorker extends AbstractWorker implements WorkerFactoryInterface {

    /**
     * Plug-in run by pre-work and post-work: it is created by class name through a no-argument
     * constructor, setParams gets the entry's "param" children once, and work is then called once
     * per file with only the File itself.
     */
    public interface FolderDataCollectorSupporterInterface {

        public FolderDataCollectorSupportResult work(File file);

        public void setParams(List<Object> children);

    }

    /**
     * NAME compares file names; CREATION_DATE compares File.lastModified values.
     */
    private static enum FileSortMethod {
        NAME, CREATION_DATE
    }

    /**
     * Only CONTINUE and BREAK are checked in work; any other first cell from the break query, PASS
     * included, lets the file go on.
     */
    private static enum ConditionValue {
        PASS, CONTINUE, BREAK
    }

    public static class FolderDataCollectorSupportResult {

        /**
         * Created lazily, so getQueryParam returns null when nothing was ever set; later puts
         * overwrite earlier values for the same key.
         */
        private Map<String, Object> queryParam;

        public void setQueryParam(String key, Object value) {
            if (queryParam == null) {
                queryParam = new HashMap<String, Object>();
            }
            queryParam.put(key, value);
        }

        public void setQueryParam(Map<String, Object> values) {
            // A null map is ignored and does not create the backing map.
            if (values == null) {
                return;
            }

            if (queryParam == null) {
                queryParam = new HashMap<String, Object>();
            }
            queryParam.putAll(values);
        }

        public Map<String, Object> getQueryParam() {
            return queryParam;
        }

    }

    private static final String FOLDER_PATH = "folder-path";

    private static final String FILE_SORTERS = "file-sorters";

    private static final String FILE_SORTER = "file-sorter";

    private static final String FILE_SORT_ATTR_METHOD = "method";

    private static final String FILE_SORT_ATTR_SORT = "sort";

    private static final String FILE_FILTER = "file-filter";

    private static final String URL_PARAMETER = "url-parameter";

    private static final String PRE_WORK = "pre-work";

    private static final String MAIN_WORK = "main-work";

    private static final String POST_WORK = "post-work";

    private static final String BREAK_WORK = "break-work";

    private static final String ATTRIBUTE_VALUE = "value";

    private static final String ATTRIBUTE_REPLACEMENT = "replacement";

    private static final String POSTFIX_XLS = ".xls";

    private static final String POSTFIX_XLSX = ".xlsx";

    private static final String POSTFIX_CSV = ".csv";

    private static final String POSTFIX_H2 = ".h2.db";

    private static final String POSTFIX_SQLITE = ".sqlite";

    private static final Logger logger = LoggerFactory.getLogger(FolderDataCollectorWorker.class);

    /**
     * Folder that work lists files from, read from "folder-path".
     */
    private String path;

    /**
     * Appended as-is to every JDBC URL, so it must carry its own separator; the URL builders treat
     * null as empty.
     */
    private String urlParameter = "";

    private DataSourceManager dataSourceManager;

    /**
     * Ordered by FileSorterEntry.compareTo, that is by step and then by configuration order, which
     * is the order FileComparator applies them in.
     */
    private SortedSet<FileSorterEntry> fileSorterEntries = new TreeSet<FileSorterEntry>();

    /**
     * Passed through StringUtil.convertRegularExpression and then matched against whole file
     * names.
     */
    private String fileFilter;

    /**
     * Stays null when no "pre-work" children are configured, and work then skips that step.
     */
    private MultiWorker preWorker;

    private MultiWorker postWorker;

    /**
     * Its query may return CONTINUE or BREAK in the first cell of its first row to control the
     * file loop.
     */
    private QueryWorker breakWorker;

    private QueryWorker mainWorker;

    /**
     * Runs a configured mix of supporter classes and SQL queries against one file and merges their
     * outputs into one result; supporters run first and then queries in configuration order, so a
     * later entry overwrites an earlier value for the same key.
     */
    private static class MultiWorker {

        private static final String ATTRIBUTE_SQL = "sql";

        private static final String ATTRIBUTE_CLASS = "class";

        private static final String ATTRIBUTE_PARAM = "param";

        private static final String ATTRIBUTE_TYPE = "type";

        private List<FolderDataCollectorSupporterInterface> supporterCls = null;

        /**
         * Keyed by the query text that getQuery resolves, in configuration order; two entries that
         * resolve to the same text share one key, and the later replacement list wins.
         */
        private LinkedHashMap<String, List<String>> queries = null;

        /**
         * Maps a configured query to its placeholder-filled text for the current file; a query
         * with no entry runs unchanged.
         */
        private Map<String, String> massageQueries = new HashMap<>();

        private final DataSourceManager dataSourceManager;

        public MultiWorker(List<Object> children, DataSourceManager dataSourceManager) {
            this.dataSourceManager = dataSourceManager;

            // Entries without a value are skipped, and types other than "class" and "sql" are
            // ignored.
            for (Object eachChild : children) {
                String type = Configuration.ConfigurationMapUtil.attribute(eachChild, ATTRIBUTE_TYPE);
                String value = Configuration.ConfigurationMapUtil.attribute(eachChild, ATTRIBUTE_VALUE);
                if (value == null || value.isEmpty()) {
                    continue;
                }

                if (ATTRIBUTE_CLASS.equals(type)) {
                    if (supporterCls == null) {
                        supporterCls = new ArrayList<FolderDataCollectorSupporterInterface>();
                    }
                    // createSupportClass returns null when loading fails, and the entry is then
                    // dropped.
                    FolderDataCollectorSupporterInterface createSupportClass = createSupportClass(value);

                    List<Object> params = Configuration.ConfigurationMapUtil.children(eachChild, ATTRIBUTE_PARAM);
                    if (createSupportClass != null) {
                        createSupportClass.setParams(params);

                        supporterCls.add(createSupportClass);
                    }
                } else if (ATTRIBUTE_SQL.equals(type)) {
                    if (queries == null) {
                        queries = new LinkedHashMap<String, List<String>>();
                    }

                    String query = dataSourceManager.getQuery(value);

                    List<Object> replacementChildren = Configuration.ConfigurationMapUtil.children(eachChild,
                            ATTRIBUTE_REPLACEMENT);

                    // Each replacement child adds the value of its first "replacement" child as a
                    // placeholder key, for example "day" filling ${day}.
                    List<String> replacementQueryParams = new ArrayList<String>();
                    if (replacementChildren != null && !replacementChildren.isEmpty()) {
                        for (Object each : replacementChildren) {
                            replacementQueryParams.add(Configuration.ConfigurationMapUtil.firstChildValue(each,
                                    ATTRIBUTE_REPLACEMENT));
                        }
                    }

                    queries.put(query, replacementQueryParams);
                }
            }
        }

        /**
         * Loads the class by name and instantiates it through its no-argument constructor; load
         * and access failures are logged and give null.
         */
        private static FolderDataCollectorSupporterInterface createSupportClass(String factoryClass) {
            Class<FolderDataCollectorSupporterInterface> clazz;
            try {
                clazz = (Class<FolderDataCollectorSupporterInterface>) Class.forName(factoryClass);
                return clazz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                logger.error("exception occurs in creating Async Client Factory with {} : {} {}",
                        new Object[] { factoryClass, e.getClass().getSimpleName(), e.getMessage() });
                logger.error(ExceptionUtils.getStackTrace(e));
            }

            return null;
        }

        /**
         * Supporters see only the file, while queries run on dataHandler with params as their
         * parameter maps; for example a supporter giving day=1 followed by a query row [day, 2]
         * leaves day=2.
         */
        public FolderDataCollectorSupportResult doWork(File file, JdbcDataHandler dataHandler,
                Map<String, Object>... params) {
            FolderDataCollectorSupportResult result = new FolderDataCollectorSupportResult();

            if (supporterCls != null && !supporterCls.isEmpty()) {
                for (FolderDataCollectorSupporterInterface each : supporterCls) {
                    FolderDataCollectorSupportResult workResult = each.work(file);

                    if (workResult != null) {
                        result.setQueryParam(workResult.getQueryParam());
                    }
                }
            }

            // Uses the text from the last massageQeury call if there is one; a query that gives an
            // empty map leaves earlier values in place.
            if (queries != null && !queries.isEmpty()) {
                for (String query : queries.keySet()) {
                    Map<String, Object> excuteQuery = excuteQuery4makeParam(dataSourceManager, dataHandler,
                            massageQueries.getOrDefault(query, query), params);

                    if (!excuteQuery.isEmpty()) {
                        result.setQueryParam(excuteQuery);
                    }
                }
            }

            return result;
        }

        // The first row is read as alternating key / value columns.
        private static Map<String, Object> excuteQuery4makeParam(DataSourceManager dataSourceManager,
                JdbcDataHandler dataHandler, String query, Map<String, Object>... param) {
            // Stays empty when make reports no success, when no rows come back, or when a
            // DataHandlerException is logged; the row [a, 1, b, 2, c] gives {a=1, b=2}, because an
            // odd last column has no partner, and a null key is skipped.
            Map<String, Object> result = new HashMap<String, Object>();
            DataSelectionQuery select = dataSourceManager.createDataSelectionQuery(dataHandler, query, param);
            try {
                if (select.make(null)) {
                    List<Object[]> rows = select.data();
                    if (!rows.isEmpty()) {
                        Object[] datum = rows.get(0);
                        int length = datum.length;

                        for (int i = 1; i < length; i += 2) {
                            Object key = datum[i - 1];
                            Object value = datum[i];
                            if (key != null) {
                                result.put(key.toString(), value);
                            }
                        }
                    }
                }
            } catch (DataHandlerException e) {
                logger.warn(ExceptionUtils.getStackTrace(e));
            }

            return result;
        }

        /**
         * Must run before doWork for each file; queries whose keys find no value get no entry
         * here, so doWork falls back to their configured text.
         */
        public void massageQeury(Map<String, Object>... params) {
            if (queries != null && !queries.isEmpty()) {
                Map<String, String> tempQueries = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : queries.entrySet()) {
                    String query = entry.getKey();
                    List<String> replacements = entry.getValue();
                    // Only the keys that have values are substituted, so with keys [a, b] and only
                    // a found, ${b} stays in the text.
                    if (replacements != null && !replacements.isEmpty()) {
                        Map<String, String> findReplacementParamValues = findReplacementParamValues(replacements,
                                params);

                        if (findReplacementParamValues.isEmpty()) {
                            continue;
                        } else {
                            String newQuery = replaceString(query, findReplacementParamValues);
                            tempQueries.put(query, newQuery);
                        }
                    }
                }

                // The configured queries stay as they are, so each file fills their placeholders anew.
                this.massageQueries = tempQueries;

            }
        }

    }

    /**
     * One query with optional placeholders; work calls massageQuery for each file before reading
     * getMassageQuery.
     */
    private static class QueryWorker {

        private String initialQuery;

        private String massageQuery;

        /**
         * Null when no replacement children are configured, and massageQuery then leaves
         * massageQuery null so the initial query always runs.
         */
        private List<String> replacementQueryParams;

        public QueryWorker(Object child, DataSourceManager dataSourceManager) {
            String value = Configuration.ConfigurationMapUtil.attribute(child, ATTRIBUTE_VALUE);
            this.initialQuery = dataSourceManager.getQuery(value);

            List<Object> replacementChildren = Configuration.ConfigurationMapUtil.children(child, ATTRIBUTE_REPLACEMENT);
            if (replacementChildren != null && !replacementChildren.isEmpty()) {
                replacementQueryParams = new ArrayList<String>();
                for (Object each : replacementChildren) {
                    replacementQueryParams.add(Configuration.ConfigurationMapUtil.firstChildValue(each,
                            ATTRIBUTE_REPLACEMENT));
                }
            }
        }

        /**
         * work treats null here as "not configured" and skips the step.
         */
        public String getInitailQuery() {
            return initialQuery;
        }

        public String getMassageQuery() {
            return massageQuery != null ? massageQuery : initialQuery;
        }

        public void massageQuery(Map<String, Object>... params) {
            if (replacementQueryParams != null && !replacementQueryParams.isEmpty()) {
                Map<String, String> findReplacementParamValues = findReplacementParamValues(replacementQueryParams,
                        params);

                if (findReplacementParamValues.isEmpty()) {
                    // A file without values runs the configured query, not the last file's.
                    this.massageQuery = null;
                } else {
                    // Always filled from initialQuery, so the placeholders of one file never carry
                    // into the next.
                    this.massageQuery = replaceString(initialQuery, findReplacementParamValues);
                }
            }
        }

    }

    /**
     * For each key, scans the maps in argument order and takes the first non-null value, skipping
     * null or empty maps; for keys [day] and maps ({}, {day=3}, {day=5}) the result is {day="3"}.
     * An empty string is dropped but still stops the scan, so ({day=""}, {day=5}) leaves day out.
     */
    private static Map<String, String> findReplacementParamValues(List<String> replacementKeys,
            Map<String, Object>... params) {
        Map<String, String> result = new HashMap<>();
        for (String replacementKey : replacementKeys) {
            Object value = null;
            for (Map<String, Object> map : params) {
                if (map == null || map.isEmpty()) {
                    continue;
                }

                value = map.get(replacementKey);

                if (value != null) {
                    break;
                }
            }
            if (value != null && !"".equals(value)) {
                result.put(replacementKey, value.toString());
            }
        }

        return result;
    }

    /**
     * Literal replacement, not regex, of every ${key} occurrence; for "d='${day}'" and {day=3} the
     * result is "d='3'", and placeholders without an entry stay as they are.
     */
    private static String replaceString(String targetString, Map<String, String> patterns) {
        final String prePattern = "${";
        final String postPattern = "}";

        String returnString = targetString;
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            String pattern = prePattern + key + postPattern;

            returnString = returnString.replace(pattern, value);
        }

        return returnString;
    }

    /**
     * One configured sort rule; step comes from the "step" attribute and is 0 when it is missing
     * or not numeric.
     */
    private static class FileSorterEntry implements Comparable<FileSorterEntry> {

        private final FileSortMethod fileSortMethod;

        private final String fileSort;

        private final int step;

        /**
         * Shared by all instances, so order only grows and follows creation order across every
         * worker.
         */
        private static final AtomicInteger CREATED = new AtomicInteger();

        // Sorters of the same step keep the order they were configured in.
        private final int order = CREATED.getAndIncrement();

        public FileSorterEntry(FileSortMethod fileSortMethod, String fileSort, int step) {
            this.fileSortMethod = fileSortMethod;
            this.fileSort = fileSort;
            this.step = step;
        }

        @Override
        public int compareTo(FileSorterEntry o) {
            // A lower step sorts first, and ties fall to creation order, so two sorters with the
            // same step are both kept in the TreeSet.
            if (this.step < o.step) {
                return -1;
            } else if (this.step > o.step) {
                return 1;
            } else {
                return Integer.compare(this.order, o.order);
            }
        }

        public FileSortMethod getFileSortMethod() {
            return fileSortMethod;
        }

        public int getSort() {
            // Used as a multiplier: DESC reverses the comparison, ASC keeps it, and any other text
            // gives 0, so that sorter never decides the order.
            if ("DESC".equalsIgnoreCase(fileSort)) {
                return -1;
            } else if ("ASC".equalsIgnoreCase(fileSort)) {
                return 1;
            } else {
                return 0;
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Based on step only; the TreeSet that holds these uses compareTo, not hashCode or
            // equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + step;
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            FileSorterEntry other = (FileSorterEntry) obj;
            if (step != other.step) {
                return false;
            }
            return true;
        }

    }

    private FileFilter getFileFilter(final String regularExp) {
        return new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                // String.matches needs the pattern to match the whole name, so "csv" does not
                // accept "a.csv" while ".*\.csv" does.
                return fileName.matches(regularExp);
            }

        };
    }

    /**
     * Applies the sorters in step order, and the first one that gives a non-zero result decides.
     */
    private static class FileComparator implements Comparator<File> {

        private final SortedSet<FileSorterEntry> fileSorterEntries;

        public FileComparator(SortedSet<FileSorterEntry> fileSorterEntries) {
            this.fileSorterEntries = fileSorterEntries;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(File file1, File file2) {
            // Null files sort after all non-null files.
            if (file1 == null && file2 == null) {
                return 0;
            }

            if (file1 == null) {
                return 1;
            }

            if (file2 == null) {
                return -1;
            }

            int compare = 0;

            for (FileSorterEntry entry : fileSorterEntries) {
                FileSortMethod sortMethod = entry.getFileSortMethod();
                String target1, target2;
                if (FileSortMethod.CREATION_DATE == sortMethod) {
                    // Timestamps are compared as decimal text with String.compareTo, for example
                    // "1700000000000" before "1700000000500".
                    target1 = String.valueOf(file1.lastModified());
                    target2 = String.valueOf(file2.lastModified());
                } else {
                    target1 = file1.getName();
                    target2 = file2.getName();
                }

                // With DESC, "a.csv" against "b.csv" gives a negative value times -1, which is
                // positive, so b.csv comes first.
                compare = target1.compareTo(target2) * entry.getSort();

                if (compare != 0) {
                    break;
                }
            }

            // Files the sorters do not tell apart are both kept, in path order.
            return compare != 0 ? compare : file1.compareTo(file2);

        }

    }

    /**
     * The data source manager is read before the workers are built, because their constructors
     * resolve query names through it.
     */
    @Override
    public void configure(Map<String, ?> configParams) throws ConfigurationException {
        super.configure(configParams);

        this.dataSourceManager = ConfigParameterUtil.getDataSourceManager(configParams);

        this.path = ConfigurationMapUtil.firstChildValue(configParams, FOLDER_PATH);

        List<Object> fileSorters = ConfigurationMapUtil.children(configParams, FILE_SORTERS);

        for (Object child : fileSorters) {
            // set sorters
            List<Object> fileSorter = ConfigurationMapUtil.children(child, FILE_SORTER);

            for (Object each : fileSorter) {
                String method = ConfigurationMapUtil.attribute(each, FILE_SORT_ATTR_METHOD);
                String sort = ConfigurationMapUtil.attribute(each, FILE_SORT_ATTR_SORT);

                // A sorter is skipped only when both attributes are empty; any other method text
                // must name a FileSortMethod regardless of case, otherwise valueOf throws
                // IllegalArgumentException.
                if ("".equals(method) && "".equals(sort)) {
                    continue;
                }

                FileSortMethod fileSortMethod = FileSortMethod.valueOf(method.toUpperCase());

                String stepString = ConfigurationMapUtil.attribute(each, "step");
                int step = 0;
                if (NumberUtil.isNumberString(stepString)) {
                    step = NumberUtil.toInteger(stepString);
                }

                FileSorterEntry fileSorterEntry = new FileSorterEntry(fileSortMethod, sort, step);
                this.fileSorterEntries.add(fileSorterEntry);
            }
        }

        this.fileFilter = ConfigurationMapUtil.firstChildValue(configParams, FILE_FILTER);

        this.urlParameter = ConfigurationMapUtil.firstChildValue(configParams, URL_PARAMETER);

        // Pre-work and post-work take every matching child, while break-work and main-work use
        // only the first one.
        List<Object> children = ConfigurationMapUtil.children(configParams, PRE_WORK);

        if (children != null && !children.isEmpty()) {
            this.preWorker = new MultiWorker(children, dataSourceManager);
        }

        Object child = ConfigurationMapUtil.firstChild(configParams, BREAK_WORK);

        if (child != null) {
            this.breakWorker = new QueryWorker(child, dataSourceManager);
        }

        child = ConfigurationMapUtil.firstChild(configParams, MAIN_WORK);

        if (child != null) {
            this.mainWorker = new QueryWorker(child, dataSourceManager);
        }

        List<Object> postWorkers = ConfigurationMapUtil.children(configParams, POST_WORK);

        if (postWorkers != null && !postWorkers.isEmpty()) {
            this.postWorker = new MultiWorker(postWorkers, dataSourceManager);
        }

    }

    /**
     * The files are processed one at a time in sorted order; a file that fails is logged and
     * skipped, and the rows already gathered are kept.
     */
    @Override
    public Map<String, Object> work(Map<String, Object> parameter) {
        Collection<File> listFiles = FileUtil.listFiles(new File(path), 2,
                getFileFilter(StringUtil.convertRegularExpression(fileFilter)));

        // The path tie-break in FileComparator keeps the set from dropping distinct files that the
        // sorters rank as equal.
        SortedSet<File> files = new TreeSet<File>(new FileComparator(fileSorterEntries));

        files.addAll(listFiles);

        // The output starts as a copy of the caller's parameters, and COLUMNS_1 and TABLEDATA are
        // added at the end.
        Map<String, Object> result = new HashMap<>();
        result.putAll(parameter);

        List<Object[]> resultRows = new ArrayList<>();

        // Holds the column names of the last main query that succeeded; rows from every file are
        // appended whether or not their columns agree.
        Object[] columns = null;

        // The cast fails with ClassCastException if "init-parameter" holds something other than a
        // map; an absent key gives null, which placeholder lookup skips.
        @SuppressWarnings("unchecked")
        Map<String, Object> messageContents = (Map<String, Object>) parameter.get("init-parameter");

        // Lasts across files and is filled only by post-work; since parameter is searched first,
        // the caller's values win over these for the same placeholder.
        Map<String, Object> parameterLocal = new HashMap<String, Object>();

        for (File file : files) {
            logger.info("read file from {}", file.getName());
            try {
                JdbcDataHandler dataHandler = composeDatahandler(file, urlParameter);

                // Files with an unsupported extension give no handler and are skipped.
                if (dataHandler == null) {
                    continue;
                }

                FolderDataCollectorSupportResult supportResult = null;
                // file filter, file name, external function -> need to register parameter
                if (preWorker != null) {

                    // Pre-work fills its placeholders from the caller, the carried-over and init
                    // values, but never from its own supporter output.
                    preWorker.massageQeury(parameter, parameterLocal, messageContents);
                    supportResult = preWorker.doWork(file, dataHandler, parameter, parameterLocal, messageContents);
                }

                // May still be null when pre-work set nothing; placeholder lookup skips null maps.
                Map<String, Object> supportResultParams = supportResult != null ? supportResult.getQueryParam() : Collections.emptyMap();

                DataSelectionQuery breakSelect;
                if (breakWorker != null && breakWorker.getInitailQuery() != null) {
                    this.breakWorker.massageQuery(parameter, parameterLocal, supportResultParams, messageContents);
                    breakSelect = dataSourceManager.createDataSelectionQuery(dataHandler, this.breakWorker.getMassageQuery(),
                            parameter, parameterLocal, supportResultParams, messageContents);
                    if (breakSelect.make(null)) {
                        List<Object[]> breakRows = breakSelect.data();
                        if (!breakRows.isEmpty()) {
                            Object[] firstRow = breakRows.get(0);
                            if (firstRow != null && firstRow.length > 0) {
                                // String.valueOf turns a null cell into "null", which lets the
                                // file go on; continue and break here act on the file loop.
                                String condition = String.valueOf(firstRow[0]);

                                if (ConditionValue.CONTINUE.name().equals(condition)) {
                                    logger.info("continue condition");
                                    continue;
                                } else if (ConditionValue.BREAK.name().equals(condition)) {
                                    logger.info("break condition");
                                    // Stops every remaining file, and the rows gathered so far are
                                    // still returned.
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    logger.info("'break-work' is not defined in configuration-service");
                }

                DataSelectionQuery mainSelect;
                // Without a main query every file is skipped, so post-work never runs.
                if (mainWorker != null && mainWorker.getInitailQuery() != null) {
                    this.mainWorker.massageQuery(parameter, parameterLocal, supportResultParams, messageContents);
                    mainSelect = dataSourceManager.createDataSelectionQuery(dataHandler, this.mainWorker.getMassageQuery(),
                            parameter, parameterLocal, supportResultParams, messageContents);

                    if (mainSelect.make(null)) {

                        // Overwritten by each file whose main query succeeds.
                        columns = mainSelect.columns();

                        List<Object[]> mainRows = mainSelect.data();

                        resultRows.addAll(mainRows);
                    }
                } else {
                    logger.warn("main query is not defined in configuration-service");
                    continue;
                }

                // Runs once the main query has been tried, even if make reported no success; its
                // values overwrite the same keys in parameterLocal and are seen by the next file's
                // queries.
                if (postWorker != null) {
                    postWorker.massageQeury(parameter, parameterLocal, messageContents);
                    FolderDataCollectorSupportResult postResult = postWorker.doWork(file, dataHandler, parameter,
                            parameterLocal, messageContents);
                    // doWork always returns an object, but its map is null when nothing was
                    // produced, hence the check.
                    Map<String, Object> queryParam = postResult.getQueryParam();

                    if (queryParam != null && !queryParam.isEmpty()) {
                        parameterLocal.putAll(queryParam);
                    }
                }

            } catch (InitializationException e) {
                logger.warn(ExceptionUtils.getStackTrace(e));
            } catch (DataHandlerException e) {
                if (e.getMessage().contains("Invalid column")) {
                    logger.warn("need check dbms file condition.");
                }

                logger.warn(ExceptionUtils.getStackTrace(e));
            }
        }

        // Null when no main query succeeded on any file.
        result.put("COLUMNS_1", columns == null ? null : Arrays.asList(columns));

        result.put("TABLEDATA", ArrayUtil.asListOfList(resultRows));

        return result;
    }

    /**
     * An unsupported extension returns null before any initialization happens.
     */
    private JdbcDataHandler composeDatahandler(File file, String urlParameter) throws InitializationException {
        JdbcDataHandler dataHandler = new JdbcDataHandler();

        Map<String, String> configuration = getDatasourceParameters(file.getName(), file, urlParameter);

        if (configuration == null) {
            return null;
        }

        dataHandler.initialize(configuration);

        return dataHandler;
    }

    private Map<String, String> getDatasourceParameters(String fileName, File file, String urlParameter) {
        // Extensions are matched without regard to case, so "Data.XLSX" is read as Excel.
        if (fileName.toLowerCase().endsWith(POSTFIX_H2)) {
            return getH2DatasourceParameters(fileName, file, urlParameter);
        } else if (fileName.toLowerCase().endsWith(POSTFIX_SQLITE)) {
            return getSqliteDatasourceParameters(fileName, file, urlParameter);
        } else if (fileName.toLowerCase().endsWith(POSTFIX_XLS) || fileName.toLowerCase().endsWith(POSTFIX_XLSX)) {
            return getXlsDatasourceParameters(fileName, file, urlParameter);
        } else if (fileName.toLowerCase().endsWith(POSTFIX_CSV)) {
            return getCSVDatasourceParameters(fileName, file);
        }

        logger.warn("is not valid extension [{}]", fileName);
        return null;
    }

    private Map<String, String> getH2DatasourceParameters(String fileName, File file, String urlParameter) {
        String absolutePath = file.getAbsolutePath();
        // H2 expects the database path without its file extension
        absolutePath = absolutePath.substring(0, absolutePath.length() - POSTFIX_H2.length());
        // For "/d/a.h2.db" with urlParameter ";X=1" the URL becomes
        // "jdbc:h2:/d/a;FILE_LOCK=NO;X=1".
        Map<String, String> configuration = new HashMap<>();

        configuration.put("datasource.id", fileName);
        configuration.put("datasource.class", "com.telnorio.t3series.data.JdbcDataHandler");
        configuration.put("datasource.type", "H2_2");
        configuration.put("datasource.url",
                "jdbc:h2:" + absolutePath + ";FILE_LOCK=NO" + (urlParameter != null ? urlParameter : ""));
        configuration.put("datasource.user", "");

        return configuration;
    }

    private Map<String, String> getSqliteDatasourceParameters(String fileName, File file, String urlParameter) {
        String absolutePath = file.getAbsolutePath();
        Map<String, String> configuration = new HashMap<>();

        configuration.put("datasource.id", fileName);
        configuration.put("datasource.class", "com.telnorio.t3series.data.JdbcDataHandler");
        configuration.put("datasource.type", "SQLITE_2");
        // SQLite receives the full path, extension included.
        configuration.put("datasource.url", "jdbc:sqlite:" + absolutePath + (urlParameter != null ? urlParameter : ""));
        configuration.put("datasource.user", "");

        return configuration;
    }

    private Map<String, String> getXlsDatasourceParameters(String fileName, File file, String urlParameter) {
        Map<String, String> configuration = new HashMap<>();

        configuration.put("datasource.id", fileName);
        configuration.put("datasource.class", "com.telnorio.t3series.data.JdbcDataHandler");
        configuration.put("datasource.type", "EXCEL_2");
        configuration.put("datasource.url",
                "jdbc:excel:///" + file.getAbsolutePath() + (urlParameter != null ? urlParameter : ""));
        configuration.put("datasource.user", "");

        return configuration;
    }

    private Map<String, String> getCSVDatasourceParameters(String fileName, File file) {
        Map<String, String> configuration = new HashMap<>();

        configuration.put("datasource.id", fileName);
        configuration.put("datasource.class", "com.telnorio.t3series.data.JdbcDataHandler");
        configuration.put("datasource.type", "EXCEL_2");
        configuration.put("datasource.url", "jdbc:text:///" + file.getAbsolutePath() + (urlParameter != null ? urlParameter : ""));
        configuration.put("datasource.user", "");

        return configuration;
    }

    @Override
    public WorkerInterface createWorker() {
        // Returns a new, unconfigured worker; configure must be called on it before work.
        return new FolderDataCollectorWorker();
    }

}
