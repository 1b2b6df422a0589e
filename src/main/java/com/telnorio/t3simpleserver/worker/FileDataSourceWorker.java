/*
 * Copies data between database tables and delimited text files in one configured directory.
 * configure resolves a JDBC handler by data source id, reads the file settings, and builds an
 * ordered list of file base names with a map from each name to its table. Each work call first
 * deletes files whose names match a pattern. Then, in "IN" mode, it exports every mapped table to
 * its file. In "OUT" mode it reads every existing file and batch-inserts its rows, converting each
 * field by the JDBC type of the matching table column. A failure on one file is logged and clears
 * the success flag, but the remaining files are still processed.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.ArrayUtil;
import com.telnorio.t3series.util.time.TimeStamp;
import com.telnorio.t3simpleserver.data.DataSourceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own factory, and each createWorker call returns a fresh instance with empty file
 * lists.
 */
public class FileDataSourceWorker extends AbstractWorker implements WorkerFactoryInterface {

    private final Logger logger = LoggerFactory.getLogger(FileDataSourceWorker.class);
    
    private JdbcDataHandler datasource;
    
    /**
     * Compared with "IN" and "OUT"; any other value makes work perform only the regex deletion.
     */
    private String sourceType;
    private String deleteRegex;
    private boolean fileHeaderInclude;
    private String fileRowDelimeter;
    private String fileColDelimeter;
    private String filePath;
    private String fileExt;
    
    /**
     * Duplicate source names stay in the list and are processed once per entry, while the map
     * keeps the last target given for a name.
     */
    private List<String> sourceNames = new ArrayList<>();
    private Map<String, String> targetNameMap = new HashMap<>();
    
    @Override
    public WorkerInterface createWorker() {
        return new FileDataSourceWorker();
    }

    @Override
    public void configure(Map<String, ?> configParams) throws ConfigurationException {
        super.configure(configParams);
        
        DataSourceManager dataSourceManager = ConfigParameterUtil.getDataSourceManager(configParams);
        String dataSourceId = Configuration.ConfigurationMapUtil.firstChildValue(configParams, "data-source-id");
        
        this.datasource = dataSourceManager.getDataSource(dataSourceId);
        
        this.sourceType = Configuration.ConfigurationMapUtil.firstChildValue(configParams, "source-type");
        this.deleteRegex = Configuration.ConfigurationMapUtil.firstChildValue(configParams, "delete-regex");
        this.fileHeaderInclude = Boolean.valueOf(Configuration.ConfigurationMapUtil.firstChildValue(configParams, "file-header-include"));
        // Starts as "\n" and becomes "\r\n" below when os.name starts with WINDOWS in any case. It
        // only affects writing, because reading uses readLine, which accepts either ending.
        this.fileRowDelimeter = new String(new char[] { '\n' });
        // Lets the configuration spell tab, newline or carriage return as the two-character
        // escapes "\t", "\n" or "\r".
        this.fileColDelimeter = replaceDelimiter(Configuration.ConfigurationMapUtil.firstChildValue(configParams, "file-delimeter"));
        this.filePath = Configuration.ConfigurationMapUtil.firstChildValue(configParams, "file-path");
        this.fileExt = Configuration.ConfigurationMapUtil.firstChildValue(configParams, "file-ext");
        
        if (System.getProperty("os.name", "").toUpperCase().startsWith("WINDOWS")) {
            this.fileRowDelimeter = new String(new char[] { '\r', '\n' });
        }
        
        // Ensures a separator, so "data" becomes "data/" and file names can be appended directly,
        // as in "data/users.csv".
        if (!this.filePath.endsWith("/") && !this.filePath.endsWith("\\")) {
            this.filePath += "/";
        }
        
        Object fileParent = Configuration.ConfigurationMapUtil.firstChild(configParams, "files");
        List<Object> fileMaps = Configuration.ConfigurationMapUtil.children(fileParent, "file");
        
        for (Object fileMap : fileMaps) {
            Map<String, String> map = (Map)fileMap;
            String sourceName = map.get("source-name");
            String targetName = map.get("target-name");
            
            this.sourceNames.add(sourceName);
            this.targetNameMap.put(sourceName, targetName);
        }
    }

    @Override
    public Map<String, Object> work(Map<String, Object> parameter) {
        // Runs before any transfer on every call. find matches anywhere in the name, so "tmp"
        // deletes "a_tmp.csv". Subdirectories are skipped, the result of delete is ignored, and a
        // path that is not a directory makes listFiles return null, so nothing is deleted.
        if (!this.deleteRegex.isEmpty()) {
            Pattern pattern = Pattern.compile(this.deleteRegex);
            File dir = new File(this.filePath);

            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        continue;
                    }

                    Matcher matcher = pattern.matcher(file.getName());
                    if (matcher.find()) {
                        file.delete();
                    }
                }
            }
        }
        
        if (this.sourceType.equals("IN")) {
            this.sourceNames.forEach((String sourceName) -> {
                File file = new File(this.filePath + sourceName + "." + this.fileExt);
                // The exported file is removed when the JVM exits normally, not when this method
                // ends.
                file.deleteOnExit();
                String targetName = this.targetNameMap.get(sourceName);

                // FileWriter truncates any existing file with this name before the table is
                // written.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    List<Object[]> data = this.datasource.executeQuery(1000, String.format("SELECT * FROM %s", targetName));
                    if (this.fileHeaderInclude) {
                        // The always-false condition returns no rows, only column metadata.
                        // Element [0] of each column info is used as the column name, and element
                        // [2] is used later as the JDBC type.
                        List<Object[]> header = this.datasource.getColumnInfos(String.format("SELECT * FROM %s WHERE 1 = 0", targetName));
                        for (int i = 0; i < header.size(); i++) {
                            writer.write((header.get(i))[0].toString());
                            if (i < header.size() - 1) {
                                writer.write(this.fileColDelimeter);
                            }
                        }

                        // Delimiters go only between rows, never after the last one. Two rows with
                        // a header give "id,name\n1,a\n2,b" with no final line break.
                        if (!data.isEmpty()) {
                            writer.write(this.fileRowDelimeter);
                        }
                    }

                    for (int i = 0; i < data.size(); i++) {
                        Object[] row = data.get(i);
                        for (int j = 0; j < row.length; j++) {
                            // A null cell is written as an empty field.
                            writer.write(row[j] == null ? "" : row[j].toString());
                            if (j < row.length - 1) {
                                writer.write(this.fileColDelimeter);
                            }
                        }

                        if (i < data.size() - 1) {
                            writer.write(this.fileRowDelimeter);
                        }
                    }

                    writer.flush();
                    logger.info("Writed table data to file. (file name: {}, table name: {})", sourceName, targetName);
                } catch (Exception e) {
                    logger.warn(ExceptionUtils.getStackTrace(e));
                    // Only this table's export fails; forEach moves on to the next source name.
                    setSuccess(false);
                }
            });
        } else if (this.sourceType.equals("OUT")) {
            this.sourceNames.forEach((sourceName) -> {
                // save
                try {
                    String targetName = this.targetNameMap.get(sourceName);
                    // Column metadata is fetched before the existence check, so a table lookup can
                    // fail even for a missing file.
                    List<Object[]> header = this.datasource.getColumnInfos(String.format("SELECT * FROM %s WHERE 1 = 0", targetName));
                    List<Object[]> data = new ArrayList<>();
                    File file = new File(this.filePath + sourceName + "." + this.fileExt);
                    // This return leaves only the lambda, so a missing file is skipped without
                    // marking the work as failed.
                    if (!file.exists()) {
                        return;
                    }

                    boolean headerPassed = false;
                    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // The file's header line is discarded, and the insert columns come
                            // from table metadata, so file columns must already be in table column
                            // order.
                            if (this.fileHeaderInclude && !headerPassed) {
                                headerPassed = true;
                                continue;
                            }
                            // The delimiter is split on as plain text and trailing empty fields
                            // are kept, so "a,b," gives three values. A conversion error stops
                            // the reading, and nothing of this file is saved.
                            data.add(convertValues(header, line.split(Pattern.quote(this.fileColDelimeter), -1)));
                        }
                    } catch (Exception e) {
                        logger.warn(ExceptionUtils.getStackTrace(e));
                        setSuccess(false);
                        return;
                    }
                    // Rows are inserted in one batch only after the whole file has been read and
                    // converted.
                    this.datasource.executeBatch(makeSaveQuery(targetName, header), data);
                    logger.info("Saved file data to table. (file name: {}, table name: {})", sourceName, targetName);
                } catch (Exception e) {
                    logger.warn(ExceptionUtils.getStackTrace(e));
                    setSuccess(false);
                }
            });
        }
        
        return parameter;
    }
    
    /**
     * Any other text, such as ",", is returned unchanged and then split on as a literal string.
     */
    private String replaceDelimiter(String delimiter) {
        if ("\\t".equals(delimiter)) {
            return new String(new char[] { '\t' });
        }
        if ("\\n".equals(delimiter)) {
            return new String(new char[] { '\n' });
        }
        if ("\\r".equals(delimiter)) {
            return new String(new char[] { '\r' });
        }
        return delimiter;
    }

    @SuppressWarnings("unchecked")
    private String makeSaveQuery(String tableName, List<Object[]> header) {
        // The column list is joined from element [0] of each column info, and the placeholder list
        // follows the column count, so table users with columns id and name yields INSERT INTO
        // users(id, name) with one placeholder per column.
        List<String> columnNames = header.stream().map(columnInfo -> (String)columnInfo[0]).collect(Collectors.toList());
        return String.format("INSERT INTO %s(%s) VALUES(%s)", tableName, ArrayUtil.join(columnNames.toArray(new String[0]), ", "), ArrayUtil.join("?", columnNames.size(), ", "));
    }
    
    /**
     * Converts fields by position against the table's column infos. BIT and INTEGER give Integer,
     * NUMERIC through DOUBLE give Double, DATE and TIMESTAMP give TimeStamp, and other types give
     * the trimmed text. Each field is trimmed first, so " 42 " in an INTEGER column becomes 42,
     * while a non-numeric value throws and stops reading the file.
     */
    private Object[] convertValues(List<Object[]> header, String[] values) throws ParseException {
        Object[] convertedValues = new Object[values.length];
        
        int type;
        for (int i = 0; i < values.length; i++) {
            type = (int)header.get(i)[2];
            switch (type) {
                case Types.BIT:
                case Types.INTEGER:
                    convertedValues[i] = Integer.valueOf(values[i].trim());
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    convertedValues[i] = Double.valueOf(values[i].trim());
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                    convertedValues[i] = new TimeStamp(values[i].trim());
                    break;
                default:
                    convertedValues[i] = values[i].trim();
            }
        }
        return convertedValues;
    }
    
}
