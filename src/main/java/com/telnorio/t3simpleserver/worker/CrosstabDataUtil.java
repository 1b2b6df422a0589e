/*
 * Converts tabular service results between a flat form, with a header list under COLUMNS_1 and
 * rows under TABLEDATA, and crosstab forms. Each public static method builds a private converter
 * that holds its parameters for that one call. ITC1toITC1Converter spreads the distinct values of
 * one key column into new columns and can fold them back. ITC1toITC2Converter groups rows by data
 * keys under multi-level headers in COLUMNS_2 and can rebuild flat rows, and ITC2toITC1Converter
 * joins multi-level headers into single strings. The convert methods write their output into the
 * map they receive, and every failure is returned through
 * ServiceResultContentOperator.updateServiceResult. MiniSummaryData collects the values that fall
 * into one cell when a summary type is given, and interpret parses the name, alias and group specs
 * used by the ITC2 paths.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.ArrayUtil;
import com.telnorio.t3series.util.time.DayofWeekBasedCalendar;
import com.telnorio.t3series.util.time.ISO8601Calendar;
import com.telnorio.t3series.util.time.TimeStamp;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members are used, and the nested converters are created fresh for each call, so no
 * converter state carries over between calls.
 */
@SuppressWarnings("unchecked")
public class CrosstabDataUtil {
	private static Logger logger = LoggerFactory.getLogger(CrosstabDataUtil.class);

	public static final String ELEMENT_ITC1TO1 = "itc1to1";
	public static final String ELEMENT_ITC1TO2 = "itc1to2";
	public static final String ELEMENT_ITC2TO1 = "itc2to1";
	/**
	 * Keys under which the ITC1-to-ITC1 pivot records, in an existing INFO map, the name of the
	 * spread key column and of the value column.
	 */
	public static final String GROUP_KEY = "group-key";	
	public static final String GROUP_VALUE = "group-value";
	public static final String PREFIX_GROUP_KEY = "prefix-group-key";
	public static final String STANDARD_DELIM = ",";

	/**
	 * Labels of generated ITC2 headers: CATEGORY marks the column holding each row's vertical
	 * value alias, CATEGORY_GROUP the column holding its group label, and VALUE is the last header
	 * level of the cell that carries the vertical value.
	 */
	protected static final String COLUMN_VALUE_CATEGORY = "CATEGORY";
	protected static final String ROW_VALUE_VALUE = "VALUE";
	protected static final String COLUMN_VALUE_CATEGORY_GROUP = "CATEGORY_GROUP";

	/**
	 * INFO keys written by the ITC1-to-ITC2 conversion, each holding a comma-joined list of names;
	 * ITC2toITC1Converter reads GROUP_COLUMNS and GROUP_ROWS back with the same delimiter.
	 */
	public static final String GROUP_ROWS = "group-rows";
	public static final String GROUP_COLUMNS = "group-columns";
	public static final String DATA_KEYS = "data-keys";
	public static final String GROUP_HORIZONTAL_VALUES = "group-horizontal-values";
	public static final String GROUP_VERTICAL_VALUES = "group-vertical-values";

	public static final String ODD_DELIMITER = "delimeter";
	public static final String DELIMITER = "delimiter";
	/**
	 * DATE_FORMAT, DATE_FORMAT_TYPE and NUMBER_FORMAT name the configuration entries read by
	 * configureDateFormat and configureNumberFormat.
	 */
	public static final String DATE_FORMAT = "date-format";
	public static final String DATE_FORMAT_TYPE = "type";
	public static final String NUMBER_FORMAT = "number-format";
	public static final String PREFIX_ROW_NAME = "prefix-rowname";
	public static final String USELESS_ROWNAME = "useless-rowname";

	public static final String GROUP_VALUES = "group-values";
	public static final String GROUP_TYPE = "group-type";
	public static final String GROUP_TYPE_VERTICAL = "vertical";
	public static final String GROUP_TYPE_HORIZONTAL = "horizontal";

	/**
	 * Throwing blocks instantiation even through reflection, since every member is static.
	 */
	private CrosstabDataUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Pivots flat data: the crosstabColumns stay as fixed columns, each distinct sortable value of
	 * the groupKey column becomes a new column, and rows sharing the same fixed values merge into
	 * one row whose new cells hold groupValue. With a summary type the cells hold the summary of
	 * the merged values. The given map is rewritten and returned.
	 */
	public static Map<String, Object> convertITC1ToITC1(Map<String, Object> itc1Data
			,String[] crosstabColumns, String groupKey, String groupValue, String summaryType
			,boolean useGroupKeyAsPrefix, DateFormat dateformat, NumberFormat numberFormat) {
		ITC1toITC1Converter converter = new ITC1toITC1Converter(crosstabColumns, groupKey, groupValue, summaryType, useGroupKeyAsPrefix, dateformat, numberFormat);
		return converter.convert(itc1Data);
	}

	/**
	 * Without a summary type, when several rows fill the same cell the last row read wins.
	 */
	public static Map<String, Object> convertITC1ToITC1(Map<String, Object> itc1Data
			,String[] crosstabColumns, String groupKey, String groupValue
			,boolean useGroupKeyAsPrefix, DateFormat dateformat, NumberFormat numberFormat) {
		return convertITC1ToITC1(itc1Data, crosstabColumns, groupKey, groupValue, null, useGroupKeyAsPrefix, dateformat,  numberFormat);
	}

	/**
	 * Unpivots a table shaped like the output of convertITC1ToITC1: each non-null cell outside the
	 * fixed columns becomes its own row of fixed values, header and cell, under the headers
	 * crosstabColumns, groupKey and groupValue. The formats are passed as null because only
	 * convert uses them.
	 */
	public static Map<String, Object> reverseITC1ToITC1(List<Object> columns1, List<List<Object>> tabledata
			,String[] crosstabColumns, String groupKey, String groupValue
			,boolean useGroupKeyAsPrefix) {
		ITC1toITC1Converter converter = new ITC1toITC1Converter(crosstabColumns, groupKey, groupValue, null, useGroupKeyAsPrefix, null, null);
		return converter.reverse(columns1, tabledata);
	}

	/**
	 * Holds the parameters of one pivot call; convert spreads a key column into columns and
	 * reverse folds such columns back into rows, both locating columns by equals on header values.
	 */
	private static class ITC1toITC1Converter {
		private final String[] crosstabColumns;
		private final String crosstabKey;
		private final String crosstabValue;
		private final String summaryType;
		private final boolean useGroupKeyAsPrefix;
		private final DateFormat dateformat;
		private final NumberFormat numberFormat;

		public ITC1toITC1Converter(String[] crosstabColumns, String crosstabKey, String crosstabValue
				,String summaryType, boolean useGroupKeyAsPrefix, DateFormat dateformat, NumberFormat numberFormat) {
			this.crosstabColumns = crosstabColumns;
			this.crosstabKey = crosstabKey;
			this.crosstabValue = crosstabValue;
			this.summaryType = summaryType;
			this.useGroupKeyAsPrefix = useGroupKeyAsPrefix;
			this.dateformat = dateformat;
			this.numberFormat = numberFormat;
		}

		/**
		 * Example with fixed ID, key MONTH and value QTY: headers [ID, 01, 02] and the row [7, 5,
		 * null] give headers [ID, MONTH, QTY] and the single row [7, 01, 5], because null cells
		 * produce no row. A fixed column missing from columns1 is dropped from the output rather
		 * than failing the call.
		 */
		@SuppressWarnings("rawtypes")
		public Map<String, Object> reverse(List<Object> columns1, List<List<Object>> tabledata) {
			Map<String, Object> result = new HashMap<>();

			// With the prefix on, headers such as MONTH_01 are reduced to 01, so the restored key
			// values match those seen before the pivot.
			List<Object> flattenColumns = this.flatten(columns1, this.crosstabColumns);
			List<Object> skipColumns = this.findskips(columns1, this.crosstabColumns);
			String[] crosstabColumns2 =  modify(crosstabColumns, columns1);

			ArrayList<Object> neoColumns1 = new ArrayList<>();

			// columnIdx holds the input positions of the fixed columns; they are copied first into
			// every output row and are excluded from the unpivot by the contains check below.
			int[] columnIdx = new int[crosstabColumns2.length];
			for (int i = 0, s = crosstabColumns2.length; i < s; i++) {
				columnIdx[i] = findIndex(crosstabColumns2[i], columns1);
				if (columnIdx[i] < 0) {
					String message = "invalid column info.." + crosstabColumns2[i];
					logger.warn(message);

					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, result);
				}
				neoColumns1.add(crosstabColumns2[i]);
			}
			// The key and value headers come last, matching the two cells appended to each
			// unpivoted row.
			neoColumns1.add(this.crosstabKey);
			neoColumns1.add(this.crosstabValue);

			List<List<Object>> neoTabledata = new ArrayList<>();
			List<Object> line;
			List<Object> neoLine;
			Iterator<List<Object>> it = tabledata.iterator();
			while(it.hasNext()) {
				line = it.next();
				neoLine = new ArrayList<>();
				for (int i = 0, s = columnIdx.length; i < s; i++) {
					Object item = line.get(columnIdx[i]);
					neoLine.add(item);
				}

				// Every other position with a non-null cell yields one output row, so an input row
				// with n such cells becomes n rows.
				for (int i = 0, s = line.size(); i < s; i++) {
					Object item = line.get(i);
					if ( (item != null) && (!ArrayUtils.contains(columnIdx, i))) {
						List<Object> neoLine2 = new ArrayList<>();
						// Each output row gets its own copy of the fixed values, so rows produced
						// from the same input line do not share a list.
						neoLine2.addAll(neoLine);

						// The header at the cell's position, reduced when the prefix is on,
						// becomes the restored key value.
						Object groupkeyValue = flattenColumns.get(i);
						// With the prefix on, columns that are neither fixed nor prefixed are left
						// out of the unpivoted rows.
						if (skipColumns.contains(groupkeyValue)) continue;

						neoLine2.add(groupkeyValue);
						neoLine2.add(item);
						neoTabledata.add(neoLine2);
					}
				}
			}

			result.put("COLUMNS_1", neoColumns1);
			result.put("TABLEDATA", neoTabledata);
			return result;
		}

		/**
		 * Returns columns1 itself when the prefix is off. Otherwise fixed columns are kept,
		 * headers starting with the key name and an underscore lose that prefix, null headers are
		 * dropped and all others are kept as they are. With key MONTH, MONTH_03 becomes 03.
		 */
		private List<Object> flatten(List<Object> columns1, String[] crosstabColumns2) {
			if ( !this.useGroupKeyAsPrefix) return columns1;

			List<Object> flatten = new ArrayList<>();

			for (int i=0, s=columns1.size(); i<s; i++) {
				Object each = columns1.get(i);
				if (ArrayUtils.contains(crosstabColumns2, each)) {
					flatten.add(each);
				} else {
					if (each == null) continue;
					if (each.toString().startsWith(crosstabKey + "_")) {
						flatten.add(each.toString().substring(crosstabKey.length()+1));
					} else {
						flatten.add(each);
					}
				}
			}

			return flatten;
		}

		/**
		 * Collects the headers that, with the prefix on, are neither fixed columns nor prefixed
		 * with the key name; reverse skips their cells. Null headers are never collected, and the
		 * list is empty when the prefix is off, so then every non-fixed cell is unpivoted.
		 */
		private List<Object> findskips(List<Object> columns1, String[] crosstabColumns2) {
			if ( !this.useGroupKeyAsPrefix) return new ArrayList<>();

			List<Object> findskips = new ArrayList<>();

			for (int i=0, s=columns1.size(); i<s; i++) {
				Object each = columns1.get(i);
				if (!ArrayUtils.contains(crosstabColumns2, each) 
						&& each != null && !each.toString().startsWith(this.crosstabKey + "_")) {
					findskips.add(each);
				}
			}

			return findskips;
		}
		
		/**
		 * Example with fixed REGION, key MONTH and value QTY: the rows [E, 01, 5], [E, 02, 7] and
		 * [W, 01, 3] give the headers [REGION, 01, 02] and the rows [E, 5, 7] and [W, 3, null].
		 * Every failed check returns before TABLEDATA or COLUMNS_1 is replaced.
		 */
		@SuppressWarnings("nls")
		public Map<String, Object> convert(Map<String, Object> data) {
			String warningMsg = "one or more mandatory data is(are) null";

			List<List<Object>> tableData = null;
			List<Object> columnsOrg = null;
			List<Object> neoColumns = new ArrayList<>();

			try {
				if ( !ServiceResultContentOperator.hasColumn1(data)) {
					String message = warningMsg + " : " + "COLUMNS_1";
					logger.warn(message);

					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
				}
				columnsOrg = ServiceResultContentOperator.getColumn1(data);

				if ( !ServiceResultContentOperator.hasTableData(data)) {
					String message = warningMsg + " : " + "TABLEDATA";
					logger.warn(message);

					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
				}
				tableData = ServiceResultContentOperator.getTableData(data);
			} catch (ServiceResultContentException e){
				return ServiceResultContentOperator
						.updateServiceResult(false, "RESULT_CODE_FAIL", e.getMessage(), data);
			}

			if (crosstabColumns == null || crosstabColumns.length == 0) {
				String message = "Crosstab Columns data is invalid";
				logger.warn(message);
				return ServiceResultContentOperator
						.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
			}

			int crosstabKeyIndex = findIndex(this.crosstabKey, columnsOrg);
			int crosstabValueIndex = findIndex(this.crosstabValue, columnsOrg);

			if (crosstabKeyIndex < 0 || crosstabValueIndex < 0) {
				String message = "group key or group value is invalid";
				logger.warn(message);
				return ServiceResultContentOperator
						.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
			}

			// Input positions of the fixed columns in the configured order; the output keeps that
			// order even when it differs from the input.
			int[] columnIdx = new int[crosstabColumns.length];
			for (int i=0, s=crosstabColumns.length; i<s; i++) {
				columnIdx[i] = findIndex(crosstabColumns[i], columnsOrg);
				if (columnIdx[i] < 0) {
					String message = "invalid column info.." + crosstabColumns[i];
					logger.warn(message);

					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
				}
				neoColumns.add(crosstabColumns[i]);
			}

			// The new headers are the distinct key values sorted in natural order, so the new
			// columns are ordered by value rather than by first appearance.
			List<Object> additionalColumns = getCrosstabedColumns(crosstabKeyIndex, tableData);
			logger.debug("newly added columns are {}", additionalColumns);
			neoColumns.addAll(additionalColumns);

			// Rows are merged by the list of their fixed values; List equality is element-wise,
			// and the linked map keeps output rows in the order their fixed values first appear.
			Map<List<Object>, List<Object>> cData = new LinkedHashMap<>();

			for (List<Object> line : tableData) {
				List<Object> datum = new ArrayList<>();

				for (int i=0, s=columnIdx.length; i<s; i++) {
					Object item = line.get(columnIdx[i]);
					datum.add(item);
				}

				List<Object> neoLine = cData.get(datum);

				// The first row with given fixed values creates the output row: its fixed values,
				// then one placeholder per new column, null or a collector when a summary type is
				// set.
				if (neoLine == null) {
					neoLine = new ArrayList<>();
					neoLine.addAll(datum);
					for (int i=0, j=additionalColumns.size(); i<j ; i++) {
						if (this.summaryType == null) {
							neoLine.add(null);
						} else {
							// Any non-null type is used here without MiniSummaryData.accept; a
							// type outside the five known names makes getSummary return null for
							// every cell.
							neoLine.add(new MiniSummaryData(this.crosstabValue, this.summaryType));
						}
					}
					cData.put(datum, neoLine);
				} 

				Object crosstabKeyObj = line.get(crosstabKeyIndex);
				Object crosstabValueObj = line.get(crosstabValueIndex);

				// A row whose key or value is null still creates its output row but fills no cell.
				if (crosstabKeyObj != null && crosstabValueObj != null) {
					// The cell position is found by looking the key value up among all headers;
					// the new headers follow the fixed ones, so in the example the key value 02
					// lands at index 2.
					int idx = findIndex(crosstabKeyObj, neoColumns);

					Object object = neoLine.get(idx);
					if (object instanceof MiniSummaryData) {
						((MiniSummaryData) object).appendValue(crosstabValueObj);
					} else {
						// Without a collector the cell is overwritten, so the last row read for
						// that cell wins.
						neoLine.set(idx, crosstabValueObj);
					}
				}
			}

			// Collectors are replaced by their summaries, and a collector that never received a
			// value yields null. With SUM, the rows [E, 01, 5] and [E, 01, 2] give the cell 7.0, a
			// Double.
			if (summaryType != null) {
				ArrayList<List<Object>> newTableData = new ArrayList<>();
				for (List<Object> line : cData.values()) {
					List<Object> newline = line.stream()
							.map(v -> v instanceof MiniSummaryData ? ((MiniSummaryData) v).getSummary() : v)
							.collect(Collectors.toList());
					newTableData.add(newline);
				}
				data.put("TABLEDATA", newTableData);
			} else {
				ArrayList<List<Object>> newTableData = new ArrayList<>(cData.values());
				data.put("TABLEDATA", newTableData);
			}

			// Only the new headers, from index crosstabColumns.length on, are formatted and
			// prefixed; fixed headers pass through unchanged.
			List<Object> resultColumns = new ArrayList<>();
			for (int i=0, s=neoColumns.size(); i<s; i++) {
				Object neoColumn = neoColumns.get(i);
				if (i >= crosstabColumns.length) {
					// Date formatting is tried before number formatting, and the prefix is added
					// after formatting: with key MONTH, number format 00 and the value 1, the
					// header becomes MONTH_01.
					if (this.dateformat != null && (neoColumn instanceof Date)) {
						neoColumn = this.dateformat.format((Date)neoColumn);

					} else if (this.dateformat != null 
							&& neoColumn instanceof TimeStamp) {
						neoColumn = this.dateformat.format(((TimeStamp) neoColumn).toDate());
					} else if (this.numberFormat != null
							&& neoColumn instanceof Number) {
						neoColumn = this.numberFormat.format(neoColumn);
					}

					if (this.useGroupKeyAsPrefix) {
						neoColumn = this.crosstabKey + "_" + neoColumn;
					}
				}
				resultColumns.add(neoColumn);
			}
			data.put("COLUMNS_1", resultColumns);

			// The key and value names are recorded only when the data already has INFO; none is
			// created here.
			if (ServiceResultContentOperator.hasInfo(data)) {
				try {
					Map<String, Object> info = ServiceResultContentOperator.getInfo(data);
					info.put(GROUP_KEY, this.crosstabKey);
					info.put(GROUP_VALUE, this.crosstabValue);
				} catch (ServiceResultContentException e) {
					logger.warn(e.getMessage());
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace("New Table Data is : {}", data.get("TABLEDATA"));
				logger.trace("New Table Column is : {}", data.get("COLUMNS_1"));
			}

			return data;
		}

		/**
		 * The TreeSet both removes duplicates and sorts; values that are not Comparable, null
		 * among them, are left out.
		 */
		private List<Object> getCrosstabedColumns(int crosstabKeyIndex, List<List<Object>> data) {
			SortedSet<Object> cData = new TreeSet<>();

			for (List<Object> datum : data) {
				Object object = datum.get(crosstabKeyIndex);
				if (object instanceof Comparable) {
					cData.add(object);
				}
			}

			return new ArrayList<>(cData);
		}
		
		/**
		 * Linear search by equals that returns the first matching position or -1; the searched
		 * value must not be null.
		 */
		private int findIndex(Object crosstabKey, List<Object> columns) {
			int idx = 0;
			for (Object column : columns) {
				if (crosstabKey.equals(column)) {
					return idx;
				}
				idx ++;
			}
			return -1;
		}
	}

	/**
	 * Overload without summaries: the empty map makes every cell keep the last value read.
	 */
	public static Map<String, Object> convertITC1ToITC2(Map<String, Object> itc1Data
			,String[] crosstabKeys, String[] crosstabColumns, String[] crosstabRows
			,String[] crosstabHorizontalValues, String[] crosstabVerticalValues
			,boolean ignoreEmptyrow) {
		return convertITC1ToITC2(itc1Data, crosstabKeys, crosstabColumns, crosstabRows
				, crosstabHorizontalValues, crosstabVerticalValues
				, Collections.<String, String>emptyMap(), ignoreEmptyrow);
	}

	/**
	 * Keeps rows whose value cells are all empty.
	 */
	public static Map<String, Object> convertITC1ToITC2(Map<String, Object> itc1Data
			,String[] crosstabKeys, String[] crosstabColumns, String[] crosstabRows
			,String[] crosstabHorizontalValues, String[] crosstabVerticalValues) {
		return convertITC1ToITC2(itc1Data, crosstabKeys, crosstabColumns, crosstabRows
				, crosstabHorizontalValues, crosstabVerticalValues, false);		
	}

	/**
	 * Groups flat rows into an ITC2 table. Each name may be written as name or name:alias, and
	 * vertical values also as name:alias:group; summaryTypes maps value names to SUM, AVG, MIN,
	 * MAX or COUNT.
	 */
	public static Map<String, Object> convertITC1ToITC2(Map<String, Object> itc1Data
			,String[] crosstabKeys, String[] crosstabColumns, String[] crosstabRows
			,String[] crosstabHorizontalValues, String[] crosstabVerticalValues
			,Map<String, String> summaryTypes, boolean ignoreEmptyrow) {
		ITC1toITC2Converter converter = new ITC1toITC2Converter(crosstabKeys, crosstabColumns, crosstabRows
				, crosstabHorizontalValues, crosstabVerticalValues, summaryTypes, false, ignoreEmptyrow);
		return converter.convert(itc1Data);
	}

	public static Map<String, Object> convertITC1ToITC2(Map<String, Object> itc1Data
			,String[] crosstabKeys, String[] crosstabColumns, String[] crosstabRows
			,String[] crosstabHorizontalValues, String[] crosstabVerticalValues
			,Map<String, String> summaryTypes) {
		return convertITC1ToITC2(itc1Data, crosstabKeys, crosstabColumns, crosstabRows
				, crosstabHorizontalValues, crosstabVerticalValues, summaryTypes, false);
	}

	/**
	 * Unlike the convert overloads, this one drops empty rows by default.
	 */
	public static Map<String, Object> reverseITC2ToITC1(List<List<Object>> columns2, List<List<Object>> tabledata
			,String[] crosstabKeys, String[] crosstabColumns, String[] crosstabRows
			,String[] crosstabHorizontalValues, String[] crosstabVerticalValues) {
		return reverseITC2ToITC1(columns2, tabledata
				,crosstabKeys , crosstabColumns , crosstabRows
				,crosstabHorizontalValues , crosstabVerticalValues , true);
	}

	/**
	 * Rebuilds flat rows from an ITC2 table laid out by convertITC1ToITC2 with the same specs. The
	 * converter is built in reverse mode, so names are matched against the aliases shown in the
	 * headers, and no summaries apply.
	 */
	public static Map<String, Object> reverseITC2ToITC1(List<List<Object>> columns2, List<List<Object>> tabledata
			,String[] crosstabKeys, String[] crosstabColumns, String[] crosstabRows
			,String[] crosstabHorizontalValues, String[] crosstabVerticalValues
			,boolean ignoreEmptyrow) {
		ITC1toITC2Converter converter = new ITC1toITC2Converter(crosstabKeys, crosstabColumns, crosstabRows
				,crosstabHorizontalValues, crosstabVerticalValues,  Collections.<String, String>emptyMap(), true, ignoreEmptyrow);
		return converter.reverse(columns2, tabledata);
	}

	/**
	 * Holds one ITC2 conversion. The constructor parses the specs through interpret into plain
	 * name arrays and the shared alias maps; convert then lays out headers with makeNeoColumns and
	 * rows with makeNeoData, which must agree position by position, while reverse reads that same
	 * layout back.
	 */
	private static class ITC1toITC2Converter {
		private final String[] crosstabKeys;
		private final String[] crosstabColumns;
		private final String[] crosstabRows;
		private final String[] crosstabHorizontalValues;
		private final String[] crosstabVerticalValues;
		/**
		 * Name to display alias, or to itself when no alias is given; headers written by convert
		 * use these.
		 */
		private final Map<String, String> aliases = new HashMap<>();
		/**
		 * Alias to name, filled only for real aliases; reverse uses it to turn output headers back
		 * into names.
		 */
		private final Map<String, String> aliases2 = new HashMap<>();
		/**
		 * Vertical value name to its group label, shown in the CATEGORY_GROUP column.
		 */
		private final Map<String, String> verticalGroup = new HashMap<>();
		private final boolean ignoreEmpryRow;
		private final Map<String, String> summaryTypes;

		/**
		 * In reverse mode fixed columns and values take their alias form, since those are the
		 * texts found in ITC2 headers. Keys are mapped to aliases through revert only after all
		 * specs are parsed, so an alias given in any spec is known. Rows keep their names in both
		 * modes because convert never writes row names as headers, only their values.
		 */
		public ITC1toITC2Converter(String[] crosstabKeys, String[] crosstabColumns, String[] crosstabRows
				, String[] crosstabHorizontalValues, String[] crosstabVerticalValues, Map<String, String> summaryTypes
				,boolean reverse, boolean ignoreEmpty) {
			String[] crosstabKeysLocal = interpret(crosstabKeys, this.aliases, this.aliases2, null, false);
			this.crosstabColumns = interpret(crosstabColumns, this.aliases, this.aliases2, null, reverse);
			this.crosstabRows = interpret(crosstabRows, this.aliases, this.aliases2, null, false);

			this.crosstabHorizontalValues = interpret(crosstabHorizontalValues, this.aliases, this.aliases2, null, reverse);
			this.crosstabVerticalValues = interpret(crosstabVerticalValues, this.aliases, this.aliases2, this.verticalGroup, reverse);

			this.crosstabKeys = reverse ? revert(crosstabKeysLocal, this.aliases) : crosstabKeysLocal;
			this.summaryTypes = summaryTypes;
			this.ignoreEmpryRow = ignoreEmpty;
		}

		/**
		 * Walks each ITC2 row cell by cell: cells up to the last fixed column fill the fixed
		 * values, the CATEGORY cell names the vertical value for the rest of the row, and every
		 * other cell is placed by its header levels into an output row identified by the data key
		 * and the level values. Input rows sharing key and levels fill the same output row, so the
		 * several vertical rows that convert makes for one key fold back into one row per level
		 * tuple.
		 */
		@SuppressWarnings("rawtypes")
		public Map<String, Object> reverse(List<List<Object>> columns2, List<List<Object>> tabledata) {
			Map<String, Object> result = new HashMap<>();

			// Single-level headers flatten to their only level, so fixed columns, CATEGORY and
			// CATEGORY_GROUP can be found by name; multi-level headers become their list text,
			// such as [01, QTY].
			List<Object> flattenColumn = flatten(columns2);

			// Positions of the data keys among the flattened headers; each key must be present, as
			// subData reads every position.
			int[] crosstabKeyIndexes = findIndexes(this.crosstabKeys, flattenColumn);
			String[] crosstabColumns2 = modify(this.crosstabColumns, flattenColumn);

			ArrayList<Object> neoColumns1 = new ArrayList<>();

			// Output column order before filtering: fixed columns, horizontal values, vertical
			// values, rows. Every output row list is sized and indexed to this order.
			neoColumns1.addAll(Arrays.asList(crosstabColumns2));
			neoColumns1.addAll(Arrays.asList(this.crosstabHorizontalValues));
			neoColumns1.addAll(Arrays.asList(this.crosstabVerticalValues));
			neoColumns1.addAll(Arrays.asList(this.crosstabRows));

			boolean hasVertical = (this.crosstabVerticalValues.length > 0);
			boolean hasHorizontal = (this.crosstabHorizontalValues.length > 0);
			int categoryIdx = hasVertical? findIndex(COLUMN_VALUE_CATEGORY, flattenColumn) : -1;
			int categoryGroupIdx = hasVertical? findIndex(COLUMN_VALUE_CATEGORY_GROUP, flattenColumn) : -1;

			// max is the last position read as a fixed-column cell: the highest position of any
			// fixed column, and at least one less than their count. When no fixed column is found
			// it is -1, since findMaxIndex gives Integer.MIN_VALUE for no names and -1 for none
			// found.
			int max = findMaxIndex(this.crosstabColumns, flattenColumn);
			max = Math.max(max, crosstabColumns2.length - 1);

			// Data key, then level tuple, to output row; both maps keep first-seen order, which is
			// the order in which rows are emitted.
			Map<List<Object>, Map<List<Object>, List<Object>>> neoTabledata2 = new LinkedHashMap<>();
			// Output column names that received a level or a cell at least once; the final header
			// and every row keep only these columns.
			Set<String> columnsExist = new HashSet<>();
			for (List<Object> line : tabledata) {
				Object targetVertical = null;
				List<Object> keydata = subData(crosstabKeyIndexes, line);
				Map<List<Object>, List<Object>> neoLines = neoTabledata2.get(keydata);
				if (neoLines == null) {
					neoLines = new LinkedHashMap<>();
					neoTabledata2.put(keydata, neoLines);
				}

				// Fixed values read from this input row, indexed like the first block of
				// neoColumns1; an output row copies them only when it is first created, so later
				// rows with the same key and levels do not replace them.
				List<Object> columnData = new ArrayList<>();
				for (int i=0, s=crosstabColumns2.length; i<s; i++) {
					columnData.add(null);
				}

				for (int i=0, s=line.size(); i<s ;i++) {
					Object key = null;
					Object item = line.get(i);

					// Every position up to max is read as a fixed cell; convert places the fixed
					// columns first, so in its layout the pivot cells lie beyond max.
					if (i <= max) {
						int indexOf = neoColumns1.indexOf(flattenColumn.get(i));
						if (indexOf >= 0) {
							columnsExist.add((String) flattenColumn.get(i));
							// Fixed columns lead neoColumns1, so a fixed column's index there is
							// also its index in columnData.
							columnData.set(indexOf, item);
						}

					} else if (hasVertical && i == categoryGroupIdx) {
						//vertical grouping 사용할때 category column의 이전 column

					} else if (hasVertical && i == categoryIdx) {
						//vertical grouping 사용할때 vertical values를 가지고 있는 category column
						targetVertical = item;

					} else {
						// Horizontal headers end with the value alias or VALUE; the levels before
						// that are the row values that identify the output row.
						if (hasHorizontal) {
							List<Object> column2Items = columns2.get(i);
							// A single horizontal value without vertical ones gets no value-name
							// level in the header, so that level is the value itself.
							if (!hasVertical && this.crosstabHorizontalValues.length == 1) {
								column2Items = new ArrayList<>(column2Items);
								column2Items.add(this.crosstabHorizontalValues[0]);
							}
							// subList is a view used as the map key; a header with a single level
							// has no row values, and its cell is passed over.
							List<Object> subList = column2Items.subList(0, column2Items.size()-1 );
							if (subList.isEmpty()) continue;

							List<Object> list = neoLines.get(subList);
							if (list == null) {
								list = new ArrayList<>();
								list.addAll(columnData);

								// The new output row gets a null cell for every row, horizontal
								// and vertical column after the fixed values.
								int s2 = this.crosstabRows.length + this.crosstabHorizontalValues.length + this.crosstabVerticalValues.length;
								for (int j=0; j<s2; j++) {
									list.add(null);
								}

								neoLines.put(subList, list);

								// Level j holds the value of the j-th group row, so the levels are
								// written into the row columns; the last level is the value name
								// and is not a row.
								for (int j=0, t=column2Items.size(); j<t-1; j++) {
									key = null;
									Object value = column2Items.get(j);

									key = this.crosstabRows[j];
									int indexOf = neoColumns1.indexOf(key);
									if (indexOf >= 0) {
										columnsExist.add((String) key);
										list.set(indexOf, value);
									}
								}
							}

							// Only the last level places the cell: VALUE sends it to the column of
							// the vertical value named by this row's CATEGORY cell, and any other
							// text is taken as a horizontal value alias, which matches neoColumns1
							// in reverse mode. CATEGORY precedes the data cells in convert's
							// layout, so targetVertical is already set when VALUE is met.
							if (item != null) {
								for (int j=0, t=column2Items.size(); j<t ; j++) {
									key = null;
									Object value = column2Items.get(j);
									if (j == t - 1) {
										if (value.equals(ROW_VALUE_VALUE)) {
											key = targetVertical;
											value = item;
										} else {
											key = value;
											value = item;
										}
										
										int indexOf = neoColumns1.indexOf(key);
										if (indexOf >= 0) {
											columnsExist.add((String) key);
											list.set(indexOf, value);
										}
									}
								}
							}

						} else {
							// Without horizontal values the whole header is the level tuple, or
							// [VALUE] when there are no rows, and the cell goes to the vertical
							// value named by the CATEGORY cell.
							List<Object> column2Items = columns2.get(i);
							List<Object> list = neoLines.get(column2Items);
							if (list == null) {
								list = new ArrayList<>();
								list.addAll(columnData);

								int s2 = this.crosstabRows.length + this.crosstabHorizontalValues.length + this.crosstabVerticalValues.length;
								for (int j=0; j<s2 ; j++) {
									list.add(null);
								}

								neoLines.put(column2Items, list);

								// A header without rows holds only "VALUE", which is no row level.
								for (int j=0, t=Math.min(column2Items.size(), this.crosstabRows.length); j<t; j++) {
									key = this.crosstabRows[j];
									Object value = column2Items.get(j);

									int indexOf = neoColumns1.indexOf(key);
									if (indexOf >= 0) {
										columnsExist.add((String) key);
										list.set(indexOf, value);
									}
								}
							}

							// A null cell still creates its output row with the row values, so a
							// level tuple with no cells can surface as a row that ignoreEmpryRow
							// may drop.
							if (item == null) continue; 

							if (hasVertical && targetVertical != null ) {
								int indexOf = neoColumns1.indexOf(targetVertical);
								if (indexOf >= 0) {
									columnsExist.add((String) targetVertical);
									list.set(indexOf, item);
								}
							}
						}
					}
				}
			}

			// Header of the result: only the filled columns, in neoColumns1 order, with aliases
			// turned back into names through aliases2.
			List<Object> neoColumns2 = new ArrayList<>();
			for (Object c : neoColumns1) {
				if (columnsExist.contains(c)) {
					neoColumns2.add(this.aliases2.containsKey(c)? this.aliases2.get(c) : c);
				}
			}
			result.put("COLUMNS_1", neoColumns2);

			List<List<Object>> data = new ArrayList<>();
			// Rows come out grouped by data key, then by level tuple, each holding only the filled
			// columns. valid turns true when any horizontal or vertical value cell is non-null;
			// with ignoreEmpryRow set, rows without one are dropped.
			for (Map<List<Object>, List<Object>> each : neoTabledata2.values()) {
				for (List<Object> each2 : each.values()) {
					boolean valid = false;
					List<Object> each3 = new ArrayList<>();
					for (int indexOf = 0; indexOf < neoColumns1.size() ; indexOf++) {
						Object neoColumn = neoColumns1.get(indexOf);
						if (columnsExist.contains(neoColumn)) {
							Object t = each2.get(indexOf);
							each3.add(t);
							if (ArrayUtil.contains(crosstabHorizontalValues, neoColumn)
									|| ArrayUtil.contains(crosstabVerticalValues, neoColumn)) {
								valid |= (t != null);
							}
						}
					}
					if (this.ignoreEmpryRow && !valid) continue;
					data.add(each3);
				}
			}
			result.put("TABLEDATA", data);

			return result;
		}

		/**
		 * Example: [REGION] flattens to REGION, while [01, QTY] becomes the text [01, QTY]. Null
		 * headers stay null.
		 */
		private static List<Object> flatten(List<List<Object>> columns2) {
			List<Object> flatten = new ArrayList<>();

			for (List<Object> each : columns2) {
				if (each == null) {
					flatten.add(each);
				} else if (each.size() == 1) {
					flatten.add(each.get(0));
				} else {
					flatten.add(each.toString());
				}
			}

			return flatten;
		}

		/**
		 * Keeps the names found in columns, in the configured order, so absent value names are
		 * dropped without failing; keys, fixed columns and rows do not pass through here, and
		 * their absence leaves an index of -1.
		 */
		private static String[] arrange(String[] keys, List<Object> columns) {
			List<String> neo = new ArrayList<>();
			for(String key : keys) {
				if(columns.contains(key)) {
					neo.add(key);
				}
			}
			return neo.toArray(new String[0]);
		}

		/**
		 * Example with key ID, fixed REGION, row MONTH and the single horizontal value QTY: the
		 * rows [1, E, 01, 5] and [1, E, 02, 7] give the headers [REGION], [01] and [02] and the
		 * single row [E, 5, 7]. COLUMNS_2 and TABLEDATA are written in place and COLUMNS_1 is
		 * removed.
		 */
		@SuppressWarnings("nls")
		public Map<String, Object> convert(Map<String, Object> itc1Data) {
			Map<String, Object> info = null;

			// An INFO map that cannot be read is replaced by a new one, so the INFO keys written
			// below always have a target.
			if (ServiceResultContentOperator.hasInfo(itc1Data)) {
				try {
					info = ServiceResultContentOperator.getInfo(itc1Data);
				} catch ( ServiceResultContentException e ) {
					logger.info(e.getMessage());

					info = ServiceResultContentOperator.
							createServiceResultInfo(true, "RESULT_TYPE_ITC_2", "RESULT_CODE_SUCCESS", "");
					itc1Data.put("INFO",info);
				}
			} else {
				info = ServiceResultContentOperator.
						createServiceResultInfo(true, "RESULT_TYPE_ITC_2", "RESULT_CODE_SUCCESS", "");
				itc1Data.put("INFO",info);
			}

			String warningMsg = "one or more mandatory data is(are) null";
			List<List<Object>> tableData = null;
			List<Object> columns = null;
			
			try{
				if ( !ServiceResultContentOperator.hasColumn1(itc1Data)) {
					String message = warningMsg + " : " + "COLUMNS_1";
					logger.warn(message);
					
					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, itc1Data);
				}

				if ( !ServiceResultContentOperator.hasTableData(itc1Data)) {
					String message = warningMsg + " : " + "TABLEDATA";
					logger.warn(message);
					
					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, itc1Data);
				}
				columns = ServiceResultContentOperator.getColumn1(itc1Data);
				tableData = ServiceResultContentOperator.getTableData(itc1Data);
			} catch (ServiceResultContentException e){
				return ServiceResultContentOperator
						.updateServiceResult(false, "RESULT_CODE_FAIL", e.getMessage(), itc1Data);
			}
			
			// Value names absent from COLUMNS_1 are dropped here, so their columns are not
			// produced.
			String[] crosstabHorizontalValues = arrange(this.crosstabHorizontalValues, columns);
			String[] crosstabVerticalValues = arrange(this.crosstabVerticalValues, columns);
			int[] crosstabKeyIndexes = findIndexes(this.crosstabKeys, columns);

			int[] crosstabHorizontalValueIndexes = findIndexes(crosstabHorizontalValues, columns);
			int[] crosstabVerticalValueIndexes = findIndexes(crosstabVerticalValues, columns);

			int[] crosstabColumnIndexes = findIndexes(this.crosstabColumns, columns);
			int[] crosstabRowIndexes = findIndexes(this.crosstabRows, columns);

			if (logger.isDebugEnabled()) {
				logger.debug("data keys: {}, indexs: {}"
						, Arrays.toString(this.crosstabKeys)
						, Arrays.toString(crosstabKeyIndexes));
				logger.debug("horizontal values : {}, indexs: {}"
						, Arrays.toString(crosstabHorizontalValues)
						, Arrays.toString(crosstabHorizontalValueIndexes));
				logger.debug("vertical values : {}, indexs: {}"
						, Arrays.toString(crosstabVerticalValues)
						, Arrays.toString(crosstabVerticalValueIndexes));
				logger.debug("group columns : {}, indexs: {}"
						, Arrays.toString(this.crosstabColumns)
						, Arrays.toString(crosstabColumnIndexes));
				logger.debug("group rows: {}, indexs: {}",
						Arrays.toString(this.crosstabRows)
						, Arrays.toString(crosstabRowIndexes));
			}

			// Distinct level tuples from the group rows, sorted by ObjectListComparator; each
			// becomes one header group and one group of cells in every output row. With no group
			// rows and at least one data row there is a single empty tuple.
			List<List<Object>> crosstabNeoColumnDataList = getCrosstabNeoColumns(crosstabRowIndexes, tableData);
			logger.debug("grouped new columns: {}", crosstabNeoColumnDataList);

			// Data key, then level tuple, then value name to cell or collector.
			Map<List<Object>, Map<List<Object>, Map<Object, Object>>> valuesByKey = new HashMap<>();
			// Data key to the fixed values of the first row with that key, in first-seen order;
			// this map decides the order of output rows.
			Map<List<Object>, List<Object>> columnDataByKey = new LinkedHashMap<>();
			for (List<Object> datum : tableData) {
				List<Object> crosstabKeyData = subData(crosstabKeyIndexes, datum);

				Map<List<Object>, Map<Object, Object>> map = valuesByKey.get(crosstabKeyData);
				// The first row of a key seeds a cell map for every level tuple, in sorted order,
				// so each output row has the same cells as the headers even where no row fills
				// them.
				if (map == null) {
					List<Object> crosstabColumnData = subData(crosstabColumnIndexes, datum);
					columnDataByKey.put(crosstabKeyData, crosstabColumnData);

					map = new LinkedHashMap<>();
					for (List<Object> crosstabColumnDataEntry :crosstabNeoColumnDataList ) {
						Map<Object, Object> map2 = new LinkedHashMap<>();
						for (String valuekey : crosstabHorizontalValues) {
							String summaryType = summaryTypes.get(valuekey);
							if (MiniSummaryData.accept(summaryType)) {
								map2.put(valuekey, new MiniSummaryData(valuekey, summaryType));
							} else {
								map2.put(valuekey, null);
							}
						}
						for (String valuekey : this.crosstabVerticalValues) {
							String summaryType = summaryTypes.get(valuekey);
							if (MiniSummaryData.accept(summaryType)) {
								map2.put(valuekey, new MiniSummaryData(valuekey, summaryType));
							} else {
								map2.put(valuekey, null);
							}
						}
						map.put(crosstabColumnDataEntry, map2);
					}
					valuesByKey.put(crosstabKeyData, map);
				}

				List<Object> crosstabRowData = subData(crosstabRowIndexes, datum);
				// The lookup finds a map because every tuple was collected from these same rows.
				Map<Object, Object> map2 = map.get(crosstabRowData);

				int idxLocal = 0;
				// Later rows with the same key and levels overwrite a plain cell, while a
				// collector appends instead.
				for (int valueIdx : crosstabHorizontalValueIndexes) {
					String valuekey = crosstabHorizontalValues[idxLocal];
					Object valuevalue = datum.get(valueIdx);

					Object object = map2.get(valuekey);
					if (object instanceof MiniSummaryData) {
						((MiniSummaryData) object).appendValue(valuevalue);
					} else {
						map2.put(valuekey, valuevalue);
					}
					idxLocal++;
				}

				idxLocal = 0;
				for (int valueIdx : crosstabVerticalValueIndexes) {
					if (valueIdx >= 0) {
						String valuekey = crosstabVerticalValues[idxLocal];
						Object valuevalue = datum.get(valueIdx);

						Object object = map2.get(valuekey);
						if (object instanceof MiniSummaryData) {
							((MiniSummaryData) object).appendValue(valuevalue);
						} else {
							map2.put(valuekey, valuevalue);
						}
					}
					idxLocal++;
				}				
			}

			// Headers and rows are built from the same arrays and tuple order, which keeps each
			// cell under its header.
			List<List<Object>> resultColumns = makeNeoColumns(this.crosstabColumns, this.crosstabRows
					, crosstabNeoColumnDataList, crosstabHorizontalValues, crosstabVerticalValues
					, this.aliases, this.verticalGroup);
			itc1Data.put("COLUMNS_2", resultColumns);
			itc1Data.remove("COLUMNS_1");
			info.put("RESULT_TYPE", "RESULT_TYPE_ITC_2");

			List<List<Object>> resultData = makeNeoData(valuesByKey, columnDataByKey, crosstabHorizontalValues, crosstabVerticalValues
					, this.aliases, this.verticalGroup, this.ignoreEmpryRow);
			itc1Data.put("TABLEDATA", resultData);

			// The lists are stored comma-joined; convertITC2toITC1 splits GROUP_ROWS and
			// GROUP_COLUMNS on the same delimiter.
			info.put(GROUP_ROWS, ArrayUtil.join(this.crosstabRows, STANDARD_DELIM));
			info.put(GROUP_COLUMNS, ArrayUtil.join(this.crosstabColumns, STANDARD_DELIM));
			info.put(GROUP_HORIZONTAL_VALUES, ArrayUtil.join(crosstabHorizontalValues, STANDARD_DELIM));
			info.put(GROUP_VERTICAL_VALUES, ArrayUtil.join(crosstabVerticalValues, STANDARD_DELIM));
			info.put(DATA_KEYS, ArrayUtil.join(this.crosstabKeys, STANDARD_DELIM));

			return itc1Data;
		}

		/**
		 * With vertical values each data key yields one row per vertical value: fixed values, the
		 * group label when any group is configured (empty text for a value without one), the value
		 * alias for the CATEGORY column, then per level tuple the vertical cell followed by every
		 * horizontal cell. Without vertical values each key yields one row of fixed values
		 * followed by every horizontal cell per tuple. Horizontal cells thus repeat on every
		 * vertical row of a key.
		 */
		private List<List<Object>> makeNeoData(Map<List<Object>, Map<List<Object>, Map<Object,Object>>> valuesByKey
				, Map<List<Object>, List<Object>> columnDataByKey
				, String[] crosstabHorizontalValues, String[] crosstabVerticalValues, Map<String, String> aliases, Map<String, String> group
				, boolean ignoreEmpty) {
			List<List<Object>> resultData = new ArrayList<>();

			for (Map.Entry<List<Object>, List<Object>> entry : columnDataByKey.entrySet()) {
				Map<List<Object>, Map<Object, Object>> newColumnToValues = valuesByKey.get(entry.getKey());
				if (newColumnToValues == null) continue;

				if (crosstabVerticalValues.length > 0) {
					for (String verticalValuekey : crosstabVerticalValues) {
						// valid is set by any non-null vertical or horizontal cell of the row;
						// with ignoreEmpty, rows where all of them are null are left out.
						boolean valid = false;
						List<Object> each = new ArrayList<>();
						each.addAll(entry.getValue());
						if (!group.isEmpty()) {
							String grpKey = group.get(verticalValuekey);
							if (grpKey != null) {
								each.add(grpKey);
							} else {
								each.add("");
							}
						}
						each.add(aliases.get(verticalValuekey));

						for (Map<Object, Object> values :  newColumnToValues.values()) {
							Object verticalCell = values.get(verticalValuekey);
							valid |= (verticalCell != null);

							if (verticalCell instanceof MiniSummaryData) {
								each.add(((MiniSummaryData) verticalCell).getSummary());
							} else {
								each.add(verticalCell);
							}

							for (String horizontalValuekey : crosstabHorizontalValues) {
								Object horizontalCell = values.get(horizontalValuekey);
								valid |= (horizontalCell != null);

								if (horizontalCell instanceof MiniSummaryData) {
									each.add(((MiniSummaryData) horizontalCell).getSummary());
								} else {
									each.add(horizontalCell);
								}
							}
						}

						if (ignoreEmpty && !valid) continue;
						resultData.add(each);
					}
				} else {
					List<Object> each =  new ArrayList<>();
					each.addAll(entry.getValue());
					boolean valid = false;
					for (Map<Object, Object> values :  newColumnToValues.values()) {
						for (String horizontalValuekey : crosstabHorizontalValues) {
							Object horizontalCell = values.get(horizontalValuekey);

							valid |= (horizontalCell != null);

							if (horizontalCell instanceof MiniSummaryData) {
								each.add(((MiniSummaryData) horizontalCell).getSummary());
							} else {
								each.add(horizontalCell);
							}
						}
					}
					if (ignoreEmpty && !valid) continue;
					resultData.add(each);
				}
			}

			return resultData;
		}

		/**
		 * Header layout mirroring makeNeoData: one single-level header per fixed column shown by
		 * alias, CATEGORY_GROUP when any group is configured and CATEGORY when vertical values
		 * exist, then per level tuple either [levels, VALUE] plus [levels, alias] per horizontal
		 * value, or [levels, alias] per value with horizontal values only, or [levels] with
		 * vertical values only. Example with row MONTH, tuples [01] and [02] and values QTY and
		 * AMT: [01, QTY], [01, AMT], [02, QTY], [02, AMT].
		 */
		private List<List<Object>> makeNeoColumns(String[] crosstabColumns, String[] crosstabRows
				, List<List<Object>> crosstabNeoColumnDataList
				, String[] crosstabHorizontalValues, String[] crosstabVerticalValues
				, Map<String, String> aliases, Map<String, String> group) {

			List<List<Object>> resultColumns = new ArrayList<>();

			for (String crosstabColumn : crosstabColumns) {
				List<Object> each = new ArrayList<>();
				each.add(aliases.get(crosstabColumn));
				resultColumns.add(each);
			}

			if (crosstabVerticalValues.length > 0) {
				if (!group.isEmpty()) {
					List<Object> categoryGroup = new ArrayList<>();
					categoryGroup.add(COLUMN_VALUE_CATEGORY_GROUP);
					resultColumns.add(categoryGroup);
				}
				List<Object> category = new ArrayList<>();
				category.add(COLUMN_VALUE_CATEGORY);
				resultColumns.add(category);
			}

			for (List<Object> crosstabNeoColumnData : crosstabNeoColumnDataList) {
				if (crosstabVerticalValues.length > 0 && (crosstabHorizontalValues.length > 0)) {
					List<Object> verticalList = new ArrayList<>();
					verticalList.addAll(crosstabNeoColumnData);
					verticalList.add(ROW_VALUE_VALUE);
					resultColumns.add(verticalList);

					for (String crosstabHorizontalValue : crosstabHorizontalValues) {
						List<Object> each = new ArrayList<>();
						each.addAll(crosstabNeoColumnData);
						each.add(aliases.get(crosstabHorizontalValue));
						resultColumns.add(each);
					}
				} else if (crosstabVerticalValues.length == 0 && (crosstabHorizontalValues.length > 0)) {
					for (String crosstabValue : crosstabHorizontalValues) {
						List<Object> each = new ArrayList<>();
						each.addAll(crosstabNeoColumnData);
						// A single horizontal value adds no value level, so the header is the
						// level tuple alone; reverse puts that level back.
						if (crosstabHorizontalValues.length > 1) {

							each.add(aliases.get(crosstabValue));
						}
						resultColumns.add(each);
					}
				} else if (crosstabVerticalValues.length > 0 && (crosstabHorizontalValues.length == 0)) {
					List<Object> each = new ArrayList<>();
					each.addAll(crosstabNeoColumnData);
					// Without group rows the tuple is empty, and VALUE keeps the header from being
					// an empty list.
					if (crosstabRows.length == 0) {
						each.add(ROW_VALUE_VALUE);
					}
					resultColumns.add(each);
				}
			}

			return resultColumns;
		}

		/**
		 * Orders longer lists first, then element by element with null elements and null lists
		 * last, using compareTo where both are Comparable and the text form otherwise. Example:
		 * [E, 01] precedes [W, 01], and [E, null] follows [E, 01]. A result of 0 makes the TreeSet
		 * treat two tuples as one.
		 */
		private static class ObjectListComparator implements Comparator<List<Object>> {
			static ObjectListComparator objectListComparator = new ObjectListComparator();

			@Override
			public int compare(List<Object> o1, List<Object> o2) {
				if (o1 == o2) return 0;
				if (o1 == null) return 1;
				if (o2 == null) return -1;

				if (o1.size() > o2.size()) return -1;
				if (o1.size() < o2.size()) return 1;

				for (int i=0, s=o1.size(); i<s; i++) {
					Object object1 = o1.get(i);
					Object object2 = o2.get(i);

					if (object1 == object2) continue;
					if (object1 == null) return 1;
					if (object2 == null) return -1;

					int compare = 0;
					if (object1 instanceof Comparable && object2 instanceof Comparable) {
						compare = ((Comparable)object1).compareTo(object2);
					} else {
						compare = object1.toString().compareTo(object2.toString());
					}
					if (compare != 0) return compare;
				}
				return 0;
			}
		}

		/**
		 * All tuples have one entry per group row, so only the element comparison decides their
		 * order.
		 */
		private List<List<Object>> getCrosstabNeoColumns(int[] crosstabRowIndexes, List<List<Object>> data) {
			SortedSet<List<Object>> cData = new TreeSet<>(ObjectListComparator.objectListComparator);
			for (List<Object> datum : data) {
				List<Object> rData = new ArrayList<>();
				for (int i=0, s=crosstabRowIndexes.length; i<s;i++) {
					Object object = datum.get(crosstabRowIndexes[i]);
					rData.add(object);
				}
				cData.add(rData);
			}

			return new ArrayList<>(cData);
		}

		/**
		 * Values at the given positions, in that order; each index must be a valid position of
		 * data.
		 */
		private List<Object> subData(int[] indexes, List<Object> data) {
			List<Object> rData = new ArrayList<>();
			for (int index : indexes) {
				Object object = data.get(index);
				rData.add(object);
			}
			return rData;
		}

		/**
		 * Gives -1 for each name not found, at the same index as the name.
		 */
		private int[] findIndexes(String[] crosstabKeys, List<? extends Object> columns) {
			int[] idx = new int[crosstabKeys.length];
			int i = 0;
			for (String crosstabKey : crosstabKeys) {
				idx[i] = findIndex(crosstabKey, columns);
				i ++;
			}
			return idx;
		}

		/**
		 * Gives Integer.MIN_VALUE when there are no names and -1 when none is found.
		 */
		private int findMaxIndex(String[] crosstabKeys, List<? extends Object> columns) {
			int max = Integer.MIN_VALUE;
			for (String crosstabKey : crosstabKeys) {
				int v = findIndex(crosstabKey, columns);
				if (max < v) max = v;
			}
			return max;
		}

		/**
		 * A null name gives -1; otherwise the first position whose header equals it.
		 */
		private static int findIndex(String crosstabKey, List<? extends Object> columns) {
			if (crosstabKey == null) return -1;
			int idx = 0;
			for (Object column : columns) {
				if (crosstabKey.equals(column)) return idx;
				idx++;
			}
			return -1;
		}
	}
	
	/**
	 * Flattens ITC2 headers into single strings for COLUMNS_1: levels are formatted, optionally
	 * prefixed with their group row names and joined with the given delimiter, while labels listed
	 * in ignores are left out. TABLEDATA is kept as it is and the result is marked successful.
	 */
	public static Map<String, Object> convertITC2toITC1(Map<String, Object> itc2Data
			,boolean useRowNameAsPrefix,DateFormat dateformat, NumberFormat numberFormat, String[] ignores, String delimeter) {
		ITC2toITC1Converter converter = new ITC2toITC1Converter(useRowNameAsPrefix, dateformat
				,numberFormat, ignores, delimeter);
		return converter.convert(itc2Data);
	}

	/**
	 * Holds the options of one header-flattening call; delimeter is placed between header levels.
	 */
	private static class ITC2toITC1Converter {
		private final boolean useRowNameAsPrefix;
		private final DateFormat dateformat;
		private final NumberFormat numberFormat;
		private final String[] ignores;
		private final String delimeter;

		public ITC2toITC1Converter(boolean useRowNameAsPrefix,DateFormat dateformat,NumberFormat numberFormat, String[] ignores, String delimeter) {
			this.useRowNameAsPrefix = useRowNameAsPrefix;
			this.dateformat = dateformat;
			this.numberFormat = numberFormat;
			this.ignores = ignores;
			this.delimeter = delimeter;
		}

		/**
		 * Example with delimiter | and no prefix: the headers [REGION] and [01, QTY] become REGION
		 * and 01|QTY.
		 */
		@SuppressWarnings("nls")
		public Map<String, Object> convert(Map<String, Object> data) {
			
			Map<String, Object> info = null;

			// A missing or unreadable INFO is replaced by a fresh one, because group-columns and
			// group-rows are read from it and RESULT_TYPE is set on it below.
			if (ServiceResultContentOperator.hasInfo(data)) {
				try {
					info = ServiceResultContentOperator.getInfo(data);
				} catch ( ServiceResultContentException e ) {
					logger.warn(e.getMessage());
					
					info = ServiceResultContentOperator.
							createServiceResultInfo(true, "RESULT_TYPE_ITC_2", "RESULT_CODE_SUCCESS", "");
					data.put("INFO",info);
				}
			} else {
				info = ServiceResultContentOperator.
						createServiceResultInfo(true, "RESULT_TYPE_ITC_2", "RESULT_CODE_SUCCESS", "");
				data.put("INFO",info);
			}
			
			try{
				List<List<Object>> tableData = null;
				if (ServiceResultContentOperator.hasTableData(data)) {
					tableData = ServiceResultContentOperator.getTableData(data);
				}

				List<List<Object>> resultColumns = null;
				if (ServiceResultContentOperator.hasColumn2(data)) {
					resultColumns = ServiceResultContentOperator.getColumn2(data);
				}
				
				String warningMsg = "one or more mandatory data is(are) null";
				if (tableData == null) {
					String message = warningMsg + " : " + "TABLEDATA";
					logger.warn(message);

					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
				}

				if (resultColumns == null) {
					String message = warningMsg + " : " + "COLUMNS_1";
					logger.warn(message);

					return ServiceResultContentOperator
							.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
				}
				
				// group-columns and group-rows were written with ",".
				String[] groupCols = read(info.get(GROUP_COLUMNS));
				// Without the prefix groupRows stays null; the prefix condition checks the flag
				// first, so it is not read then.
				String[] groupRows = null;
				if (this.useRowNameAsPrefix) {
					groupRows = read(info.get(GROUP_ROWS));
				}

				List<Object> neoResultColumns = new ArrayList<>();
				for (List<Object> resultColumn : resultColumns) {
					StringBuilder builder = new StringBuilder();

					// idx counts every level position, null and ignored ones included, so a level
					// keeps its position when matched to groupRows; the delimiter goes before any
					// kept level past the first position.
					int idx = 0;
					for (Object datum : resultColumn) {
						idx ++;
						if (datum == null) continue;
						String item = datum.toString();

						// ignores is matched against the raw text of a level, before date or
						// number formatting.
						if (this.ignores != null && this.ignores.length > 0 && ArrayUtil.contains(this.ignores, item)) continue;
						if (idx > 1) builder.append(this.delimeter);

						if (this.dateformat != null && (datum instanceof Date)) {
							item = this.dateformat.format((Date) datum);
						} else if (this.dateformat != null && datum instanceof TimeStamp) {
							item = this.dateformat.format( ((TimeStamp) datum).toDate());
						} else if (this.numberFormat != null && datum instanceof Number) {
							item = this.numberFormat.format(datum);
						}

						// Level n of a header is prefixed with the n-th group row name, but only
						// while n is within the group rows, so the trailing value level stays
						// bare. With rows "REGION,TYPE" and delimiter "|", ["EAST","A","Qty"]
						// becomes "REGION_EAST|TYPE_A|Qty". groupRows is only read when the prefix
						// is on. The headers of the group columns come first and stay bare, aliased
						// or not.
						if (this.useRowNameAsPrefix 
								&& !COLUMN_VALUE_CATEGORY.equals(item) 
								&& !COLUMN_VALUE_CATEGORY_GROUP.equals(item)
								&& !ArrayUtil.contains(groupCols, item) && neoResultColumns.size() >= groupCols.length
								&& groupRows.length >= idx) {
							item = groupRows[idx-1] + "_" + item;
						}
						builder.append(item);
					}
					neoResultColumns.add(builder.toString());
				}
				data.put("COLUMNS_1", neoResultColumns);
				info.put("RESULT_TYPE", "RESULT_TYPE_ITC_1");
			} catch ( ClassCastException | ServiceResultContentException e) {
				// A ClassCastException while reading the lists is reported as a failed result
				// rather than thrown.
				String message = "ITC1 data is not valid :" + e.getMessage();
				logger.warn(message);

				return ServiceResultContentOperator
						.updateServiceResult(false, "RESULT_CODE_FAIL", message, data);
			}

			return ServiceResultContentOperator
					.updateServiceResult(true, "RESULT_CODE_SUCCESS", "SUCCESS", data);
		}

		/**
		 * Splits a comma-joined INFO value and trims each name; null or blank gives an empty
		 * array. Example: "REGION, TYPE" gives [REGION, TYPE].
		 */
		private String[] read(Object value) {
			if (value == null || "".equals(value.toString().trim())) return new String[0];

			String[] split = value.toString().split(STANDARD_DELIM);
			for (int i=0, s=split.length; i<s; i++) {
				split[i] = split[i] != null ? split[i].trim() : null;
			}
			return split;
		}
	}
	
	/**
	 * Reads the pattern under DATE_FORMAT and builds a SimpleDateFormat. The type attribute
	 * selects the calendar: ISO8601 in any letter case uses ISO8601Calendar, a value starting with
	 * BASE. in any case uses DayofWeekBasedCalendar built from the whole attribute, and anything
	 * else keeps the default calendar. Returns null when no pattern is set or the pattern is
	 * rejected, which is only logged.
	 */
	public static DateFormat configureDateFormat(Map<String, Object> map) {
		DateFormat dateformat = null;

		try {
			Object dateformatObj = Configuration.ConfigurationMapUtil.firstChild(map, DATE_FORMAT);
			String dateformatStr = Configuration.ConfigurationMapUtil.value(dateformatObj, DATE_FORMAT);

			String attribute = Configuration.ConfigurationMapUtil.attribute(map, new String[] { DATE_FORMAT_TYPE });

			if (dateformatStr != null && !"".equals(dateformatStr.trim())) {
				dateformat = new SimpleDateFormat(dateformatStr);
				if (attribute != null) {
					if ("ISO8601".equalsIgnoreCase(attribute)) {
						dateformat.setCalendar(ISO8601Calendar.getInstance());
					} else if (attribute.toUpperCase().startsWith("BASE.")) {
						dateformat.setCalendar(DayofWeekBasedCalendar.getInstance(attribute));
					}
				}
			}
		} catch (IllegalArgumentException e) {
			logger.warn("invalid date format : {}", e.getMessage());
		}
		return dateformat;
	}

	/**
	 * Builds a DecimalFormat from the pattern under NUMBER_FORMAT; returns null when none is set
	 * or the pattern is rejected, after logging the stack trace.
	 */
	@SuppressWarnings("nls")
	public static NumberFormat configureNumberFormat(Map<String, Object> map) {
		NumberFormat numberFormat = null;

		try {
			Object numberformatObj = Configuration.ConfigurationMapUtil.firstChild(map, NUMBER_FORMAT);
			String numberformatStr = Configuration.ConfigurationMapUtil.value(numberformatObj, NUMBER_FORMAT);

			if (numberformatStr != null && !"".equals(numberformatStr.trim())) {
				numberFormat = new DecimalFormat(numberformatStr);
			}
		} catch (IllegalArgumentException e) {
			logger.error("invalid number format : {}", e.getMessage());
			logger.error(ExceptionUtils.getStackTrace(e));
		}

		return numberFormat;
	}

	/**
	 * Keeps the names found among the headers, in the order of original. Example: original [ID,
	 * REGION] with headers [REGION, 01] gives [REGION].
	 */
	private static String[] modify(String[] original, List<Object> flattenColumn) {
		List<String> modified = new ArrayList<>();

		for (String item : original) {
			if (flattenColumn.contains(item)) {
				modified.add(item);
			}
		}
		return modified.toArray(new String[modified.size()]);
	}

	/**
	 * Parses each spec as name, name:alias or name:alias:group, filling aliases with name to
	 * alias, aliases2 with alias to name and, when a group map is given, group with name to a
	 * non-blank label. The result holds names, or aliases when reverse is set and an alias exists.
	 * Example: AMT:Amount:Money gives AMT, or Amount in reverse, with AMT to Amount, Amount to AMT
	 * and AMT to Money. A blank alias maps the name to itself, and only specs with a colon are
	 * trimmed.
	 */
	public static String[] interpret(String[] values, Map<String, String> aliases, Map<String, String> aliases2, Map<String, String> group, boolean reverse) {
		String[] result = new String[values.length];

		for (int i=0, s=values.length; i<s; i++) {
			String value = values[i];
			String[] split = value.split(":");
			if (split.length > 1) {
				String k = split[0]==null ? "" : split[0].trim();
				String v = split[1]==null ? "" : split[1].trim();
				
				if (v.isEmpty()) {
					result[i] = k;
					aliases.put(k, k);
				} else {
					result[i] = reverse ? v : k;
					aliases.put(k, v);
					aliases2.put(v, k);
				}
				if (group != null) {
					if (split.length > 2) {
						String g = split[2]==null ? "" : split[2].trim();
						if (!g.isEmpty()) {
							group.put(k,g);
						}
					}
				}
			} else {
				result[i] = split[0];
				aliases.put(split[0], split[0]);
			}
		}
		return result;
	}
	
	/**
	 * Maps each name to its alias where one is known and keeps other names as they are; with AMT
	 * to Amount, [ID, AMT] becomes [ID, Amount].
	 */
	public static String[] revert(String[] crosstabKeys, Map<String, String> aliases) {
		String[] result = new String[crosstabKeys.length];
		for (int i=0, s=crosstabKeys.length; i<s; i++) {
			String value = crosstabKeys[i];
			result[i] = aliases.containsKey(value) ? aliases.get(value) : value;
		}
		return result;
	}
	
	/**
	 * Collects the values that fall into one cell and reduces them on demand; the converters call
	 * appendValue once per contributing row and read getSummary after all rows are processed.
	 */
	private static class MiniSummaryData {
		private final String valuekey;
		private final String type;
		/**
		 * Numbers appended so far; COUNT stores zeros only so that their number can be counted.
		 */
		private List<Number> data = new ArrayList<>();
		
		private MiniSummaryData(String key, String type) {
			this.valuekey = key;
			this.type = type;
		}
		
		/**
		 * COUNT records a placeholder for every call, null values included, so it counts rows.
		 * Other types record numbers and turn anything else, null included, into 0: AVG of 4 and
		 * null is 2.0. Always returns true.
		 */
		private boolean appendValue(Object value) {
			if ("COUNT".equals(this.type)) {
				this.data.add(0);
				return true;
			}
			if (value instanceof Number) {
				this.data.add((Number) value);
				return true;
			}
			this.data.add(0);
			return true;
		}
		
		/**
		 * Case-sensitive match on the five supported type names; null is rejected.
		 */
		private static boolean accept(String summaryType) {
			if ("SUM".equals(summaryType)) return true;
			if ("AVG".equals(summaryType)) return true;
			if ("MIN".equals(summaryType)) return true;
			if ("MAX".equals(summaryType)) return true;
			if ("COUNT".equals(summaryType)) return true;
			
			return false;
		}

		/**
		 * Gives null when nothing was appended; SUM, AVG, MIN and MAX return a Double, COUNT an
		 * Integer, and an unknown type null.
		 */
		private Object getSummary() {
			if (this.data.isEmpty()) return null;
			if ("SUM".equals(this.type)) {
				return this.data.stream().mapToDouble(Number::doubleValue).sum();
			} else if ("AVG".equals(this.type)) {
				return this.data.stream().mapToDouble(Number::doubleValue).average().orElse(0.0D);
			} else if ("MIN".equals(this.type)) {
				return this.data.stream().mapToDouble(Number::doubleValue).min().orElse(Double.MIN_VALUE);
			} else if ("MAX".equals(this.type)) {
				return this.data.stream().mapToDouble(Number::doubleValue).max().orElse(Double.MAX_VALUE);
			} else if ("COUNT".equals(this.type)) {
				return this.data.size();
			}
			
			return null;
		}
		
		@Override
		public String toString() {
			return this.valuekey + ", " + this.type + ", " + this.data;
		}
	}
}
