/*
 * Keyed table operations on TC1 values, each a list of rows plus a list of column names. merge
 * appends chosen secondary columns to every master row from its first matching secondary row.
 * intersect keeps master rows that have a match, and minus keeps those that don't. Keys are
 * compared as strings built by retrive. findLine and SimpleBuffer scan secondary rows lazily
 * across all master rows, so each secondary row is read at most once per call. Invalid inputs are
 * logged and the master is returned unchanged.
 */
package com.telnorio.t3simpleserver.worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TC1MergenceUtil {
	protected static final Logger logger = LoggerFactory.getLogger(TC1MergenceUtil.class);

	private TC1MergenceUtil() {
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * Rows are positional against the column list, and the constructor stores the given lists as
	 * they are.
	 */
	public static class TC1{
		private final List<List<Object>> data;
		private final List<Object> column;
		
		public TC1(List<List<Object>> data, List<Object> column) {
			this.data=data;
			this.column=column;
		}
		public List<List<Object>> getData() {
			return data;
		}
		public List<Object> getColumn() {
			return column;
		}
	}
	
	public static TC1 merge(TC1 master, TC1 secondary, String[] masterKeyColumns, String[] secondaryKeyColumns, String[] targetColumns, String[] targetTos){
		List<Object> masterColumn = master.column;
		List<List<Object>> masterData = master.data;
		List<Object> secondaryColumn = secondary.column;
		List<List<Object>> secondaryData = secondary.data;

		int[] masterColumnIdx = findIdx(masterColumn, masterKeyColumns);
		int[] secondaryColumnIdx = findIdx(secondaryColumn, secondaryKeyColumns);
		int[] secondaryTargetIdx = findIdx(secondaryColumn, targetColumns);
		
		if(secondaryData == null || secondaryData.isEmpty()) {

			logger.warn("one of mandatory data is missing in merge() {}", secondaryColumn);
			return master;
		}
		if(secondaryColumn == null || secondaryColumn.isEmpty()) {

			logger.warn("one of mandatory data is missing in merge() {}", secondaryColumn);
			return master;
		}
		if(masterKeyColumns==null || masterKeyColumns.length==0) {
			logger.warn("one of mandatory data is missing in merge() {}", secondaryColumn);
			return master;
		}
		if(targetColumns==null || targetColumns.length==0){
			logger.warn("one of mandatory data is missing in merge() {}", secondaryColumn);
			return master;
		}
		if(masterColumnIdx == null || masterColumnIdx.length == 0 ||
				secondaryColumnIdx == null || secondaryColumnIdx.length == 0 ||
				secondaryTargetIdx == null || secondaryTargetIdx.length == 0) {

			logger.warn("column for key or target is missing in merge() {}", secondaryColumn);
			return master;
		}

		if(masterColumnIdx.length!=secondaryColumnIdx.length) {

			logger.warn("key column count between master and secondary is not matched in merge() {}", secondaryColumn);
			return master;
		}
		// targetTos supplies one new column name per target column. For example, targets
		// {"price","qty"} with targetTos {"P","Q"} appends P and Q to the master columns.
		if(secondaryTargetIdx.length!=targetTos.length) {

			logger.warn("target column count not matched in merge() {}", secondaryColumn);
			return master;
		}

		List<Object> neoMasterColumn = new ArrayList<Object>();
		List<List<Object>> neoMasterData = new ArrayList<List<Object>>();

		neoMasterColumn.addAll(masterColumn);
		for(String c: targetTos){
			neoMasterColumn.add(c);
		}

		SimpleBuffer buffer = new SimpleBuffer();

		for(List<Object> line: masterData){
			List<Object> neoLine = new ArrayList<Object>();
			neoLine.addAll(line);

			List<Object> found = findLine(line, secondaryData, masterColumnIdx, secondaryColumnIdx, buffer);

			int s = secondaryTargetIdx.length;
			for(int i=0;i<s;i++){
				// A master row with no match gets nulls, so every row stays as wide as the new
				// column list.
				if(found == null){
					neoLine.add(null);
				}else{
					neoLine.add(found.get(secondaryTargetIdx[i]));
				}
			}
			
			neoMasterData.add(neoLine);
		}
		return new TC1(neoMasterData, neoMasterColumn);
	}

	// 이미 읽은 secondary 행은 buffer에 보관하고, 이후에는 읽지 않은 행부터 순차 탐색한다.
	private static List<Object> findLine(List<Object> line,
			List<List<Object>> secondaryData, int[] masterColumnIdx, int[] secondaryColumnIdx, SimpleBuffer buffer) {

		String datum = retrive(line, masterColumnIdx);
		
		// A cached key returns the index last stored for it. With secondary keys a,b,a: master a
		// matches row 0, and master b scans row 1. A later miss scans row 2 and stores a→2, so any
		// master a after that gets row 2.
		if(buffer.has(datum)){
			int i = buffer.get(datum);
			return secondaryData.get(i);
		}

		// The scan resumes after the highest row already read. Once all rows are read, the loop
		// does not run and a miss returns null immediately.
		int i=buffer.till()+1;
		int s = secondaryData.size();
		for(;i<s;i++){
			List<Object> secondaryLine = secondaryData.get(i);
			String secondaryDatum = retrive(secondaryLine, secondaryColumnIdx);
			buffer.keep(secondaryDatum, i);
			buffer.register(i);
			if(secondaryDatum.equals(datum)){
				return secondaryLine;
			}
		}

		return null;
	}
	
	private static String retrive(List<Object> line, int[] columnIdx){
		StringBuilder builder = new StringBuilder();
		for(int idx: columnIdx){
			Object value = line.get(idx);
			// Values are trimmed and joined with "#". For example, "A ", null, 7 becomes
			// "A#null#7#", so " A" and "A" match, and a null matches the string "null".
			builder.append(value==null? "null": value.toString().trim());
			builder.append("#");
		}
		return builder.toString();
	}
	
	private static class SimpleBuffer{
		private Map<String, Integer> map = new HashMap<String, Integer>();
		/**
		 * till is the highest secondary index already scanned, -1 before any scan.
		 */
		private int till = -1;
		
		private void keep(String key, int loc){
			if(loc>=0){
				map.put(key, loc);
			}
		}
		private boolean has(String key){
			return map.containsKey(key);
		}
		private int get(String key){
			return map.get(key);
		}
		private void register(int loc){
			if(till<loc) till=loc;
		}
		private int till(){
			return till;
		}
	}
	
	private static int[] findIdx(List<Object> column, String[] names) {
		int[] idx = new int[names.length];

		int s = names.length;
		for(int i=0;i<s;i++){
			// List.indexOf uses equals, so a column entry must equal the trimmed name. Any missing
			// name makes the whole lookup return null, which callers treat as invalid.
			int indexOf = column.indexOf(names[i].trim());
			if(indexOf<0){
				return null;
			}
			idx[i] = indexOf;
		}

		return idx;
	}
	
	public static TC1 intersect(TC1 master, TC1 secondary, String[] masterKeyColumns, String[] secondaryKeyColumns){
		return select(master,secondary,masterKeyColumns,secondaryKeyColumns,true);
	}
	
	public static TC1 minus(TC1 master, TC1 secondary, String[] masterKeyColumns, String[] secondaryKeyColumns){
		return select(master,secondary,masterKeyColumns,secondaryKeyColumns,false);
	}
	
	/**
	 * include=true keeps master rows with a match, and false keeps those without. Kept rows are
	 * the master's own row objects.
	 */
	private static TC1 select(TC1 master, TC1 secondary, String[] masterKeyColumns, String[] secondaryKeyColumns, boolean include){
		List<Object> masterColumn = master.column;
		List<List<Object>> masterData = master.data;
		List<Object> secondaryColumn = secondary.column;
		List<List<Object>> secondaryData = secondary.data;

		int[] masterColumnIdx = findIdx(masterColumn, masterKeyColumns);
		int[] secondaryColumnIdx = findIdx(secondaryColumn, secondaryKeyColumns);

		// An empty secondary returns the master as it is, for both intersect and minus.
		if(secondaryData == null || secondaryData.isEmpty()) {
			logger.warn("one of mandatory data is missing in intersect() {}", secondaryColumn);
			return master;
		}
		if(secondaryColumn== null || secondaryColumn.isEmpty()) {
			logger.warn("one of mandatory data is missing in intersect() {}", secondaryColumn);
			return master;
		}
		if(masterKeyColumns == null ||
				masterKeyColumns.length==0) {
			logger.warn("one of mandatory data is missing in intersect() {}", secondaryColumn);
			return master;
		}
		if(	masterColumnIdx == null 	||	masterColumnIdx.length == 0 ||
				secondaryColumnIdx == null ||	secondaryColumnIdx.length == 0){
			logger.warn("column for key or target is missing in intersect() {}", secondaryColumn);
			return master;
		}
		if(masterColumnIdx.length!=	secondaryColumnIdx.length){
			logger.warn("key column count between master and secondary is not matched in intersect() {}", secondaryColumn);
			return master;
		}

		List<List<Object>> neoMasterData = new ArrayList<List<Object>>();

		SimpleBuffer buffer = new SimpleBuffer();

		for(List<Object> line: masterData){
			List<Object> found = findLine(line, secondaryData, masterColumnIdx, secondaryColumnIdx, buffer);
			// For example, master keys a,b,c against secondary keys b give [b] when include is
			// true and [a,c] when it is false.
			if((include&&found != null) || (!include &&found == null)){
				neoMasterData.add(line);
			}
		}

		// The result shares the master's column list.
		return new TC1(neoMasterData, masterColumn);
	}
	
}
