/*
 * Static text helpers for SQL templates that use ${name} placeholders and [ ... ] optional
 * segments. They extract result column names, list placeholder names in order, remove segments
 * whose placeholders are still present, and turn placeholders into JDBC '?' markers. The
 * one-argument convertVariablesToPreparedVariables feeds collectQueryVariables' list straight into
 * the two-argument form.
 */
package com.telnorio.t3simpleserver.data;

import com.telnorio.t3series.data.RDBMSType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QueryUtil {
	private QueryUtil() {
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * Example: "select a.id, count(x) cnt from t" loses the parentheses, the FROM tail and the
	 * SELECT head, leaving " A.ID, COUNT CNT ", which gives ["ID", "CNT"]; a null query throws.
	 */
	public static String[] getColumnNames(String query) {
		String upper = query.toUpperCase();
		
		// Line breaks are removed so that the ".*" patterns below, which do not cross line breaks,
		// can reach the end of the text.
		String temp = upper.replaceAll("[\\r\\n]", ""); //$NON-NLS-1$
		// Innermost brackets first, until none is left, so the columns between two calls stay.
		for(String previous = null; !temp.equals(previous); ) {
			previous = temp;
			temp = temp.replaceAll("(\\()[^()]*(\\))", ""); //$NON-NLS-1$
		}
		// Everything from the first "FROM " onward is cut, and below everything up to the last
		// "SELECT", since both patterns are greedy.
		temp = temp.replaceAll("(FROM .*$)", ""); //$NON-NLS-1$
		temp = temp.replaceAll("(^.*SELECT)", ""); //$NON-NLS-1$
		
		String[] rawColumns = temp.split(","); //$NON-NLS-1$
		
		String[] results = new String[rawColumns.length];
		
		for(int i=0; i < rawColumns.length; i++) {
			// Splitting on whitespace or dots and taking the last piece keeps an alias or the bare
			// column name without its table prefix.
			String[] rawColumn = rawColumns[i].split("(\\s+)|(\\.)"); //$NON-NLS-1$
			results[i] = rawColumn[rawColumn.length - 1];
		}
		
		return results;
	}
	
	/**
	 * Names come back in order of appearance with duplicates kept, so they line up with the '?'
	 * markers produced by the conversion; null gives an empty list.
	 */
	public static List<String> collectQueryVariables(String sql) {
		List<String> variables = new ArrayList<String>();
		
		if(sql == null) {
			return variables; 
		} else {
			Matcher m = Pattern.compile("\\$\\{[^\\$\\{.]*\\}").matcher(sql); //$NON-NLS-1$

			while (m.find()) {
				 String findVariable = m.group();
				 String variableName = findVariable.substring(2, findVariable.length() - 1);

				 variables.add(variableName);
			}
			return variables;
		}
	}
	
	public static String removeUselessConditions(String sql, RDBMSType type) {
		if(sql == null) {
			return sql;
		} else {
			sql = sql.replaceAll("[\\[]([^\\[\\]]+)[\\$\\{]([^\\[\\]]+)[\\}]([^\\[\\]]*)[\\]]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if(type == RDBMSType.EXCEL || type == RDBMSType.EXCEL_2) {
				// For the EXCEL types, only segments containing a character outside letters,
				// digits, + - _ ( ) . and space are unwrapped; "[a >= 1]" becomes "a >= 1", while
				// "[Col 1]" keeps its brackets.
				String regex = "[\\[]([^\\[\\]]*)([^a-zA-Z0-9\\+\\-\\_\\(\\). ])([^\\[\\]]*)[\\]]"; //$NON-NLS-1$
				List<String> replacements = new ArrayList<String>();
				Matcher m = Pattern.compile(regex).matcher(sql);
				while(m.find()) {
					 String findVariable = m.group();
					 replacements.add(findVariable);
				}
				
				for(String replacement : replacements) {
					if(replacement != null && replacement.length() > 2 && replacement.startsWith("[") && replacement.endsWith("]")) {//$NON-NLS-1$ //$NON-NLS-2$
						sql = sql.replace(replacement, replacement.substring(1, replacement.length() - 1));
					}
				}
			} else {
				sql = sql.replaceAll("\\[", ""); //$NON-NLS-1$
				sql = sql.replaceAll("\\]", ""); //$NON-NLS-1$
			}
			return sql;
		}
	}
	
	public static String convertVariablesToPreparedVariables(String sql, List<String> replacements) {
		if(sql == null) {
			return sql;
		} else {
			for(String key : replacements) {
				// Every occurrence of each listed name becomes "?"; a repeated name in the list
				// finds nothing on later passes.
				sql = sql.replace("${"+ key +"}", "?");//$NON-NLS-1$ //$NON-NLS-2$
			}
			return sql;
		}
		
	}
	
	public static String convertVariablesToPreparedVariables(String sql) {
		return convertVariablesToPreparedVariables(sql, collectQueryVariables(sql));
	}
}
