/*
 * Base for workers that run configured SQL queries. configure reads a "queries" section and
 * handles each query entry in turn. For each entry it resolves a JdbcDataHandler from the shared
 * DataSourceManager, loads the query text for that handler, and records the result alias and fetch
 * size in maps keyed by query id. Subclasses read these maps through the protected getters during
 * work, and getStandardQueryParameters builds the parameters for a call. The getters return
 * nothing useful until configure has filled the maps, which start empty.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3series.util.ObjectUtil;
import com.telnorio.t3simpleserver.data.DataSourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB 업무를 처리하는 Worker 추상화 클래스.
 * DB 업무에서 필요한 Query 관련 구성 정보를 관리합니다.
 */
public abstract class DBWorkerAbstract extends AbstractWorker {
	
	private static final Logger logger = LoggerFactory.getLogger(DBWorkerAbstract.class);
	
	private DataSourceManager dataSourceManager;

	protected static final String QUERY_PARAMETERS = "QUERY_PARAM";
	
	/**
	 * A LinkedHashMap, so queries stay in configuration order; it holds only queries whose use
	 * flag is true.
	 */
	protected Map<String,String> queryInfo = new LinkedHashMap<String,String>();
	
	private Map<String,JdbcDataHandler> queryDataSourceRelation = new HashMap<String,JdbcDataHandler>();
	private Map<String,String> aliasInfo = new HashMap<String,String>();
	
	private Map<String,Integer> queryFectchSize = new HashMap<String,Integer>();
	
	/**
	 * 적용할 Query 정보 Map을 반환합니다.
	 * @param parameter Worker에 전달된 데이터
	 * @return Query 정보. key는 query id, value는 query content
	 */
	protected Map<String,String> getQueryInfo(Map<String,Object> parameter){
		return queryInfo;
	}
	
	/**
	 * 쿼리 ID로부터 데이타 소스를 취득합니다.
	 * @param parameter Worker 처리 데이터
	 * @return 데이타 소스 정보. key는 query id, value는 JdbcDataHandler
	 */
	protected Map<String,JdbcDataHandler> getQueryDataSourceRelation(Map<String,Object> parameter) {
		return queryDataSourceRelation;
	}
	
	/**
	 * 쿼리 ID에 대한 FectchSize 정보를 취득합니다.
	 * @param queryId 쿼리 ID
	 * @return fetch size
	 */
	protected int getFetchSize(String queryId) {
		// A missing or negative configured size yields 0, so fetch-size -5 gives 0 and 200 gives
		// 200.
		Integer fetchSize = queryFectchSize.get(queryId);
		if ( fetchSize == null || fetchSize < 0 )
			return 0;
		else
			return fetchSize;
	}
	
	/**
	 * 쿼리 ID에 대한 결과를 담을 키 정보를 취득합니다.
	 * @param queryId 쿼리 ID
	 * @return result key
	 */
	protected String getAlias(String queryId) {
		return aliasInfo.get(queryId);
	}
	
	@Override
	public void configure(Map<String, ? extends Object> map) throws ConfigurationException {

		super.configure(map);

		// Must be assigned before the loop below, because configureQuery looks up data sources and
		// query text through getDataSourceManager.
		dataSourceManager = ConfigParameterUtil.getDataSourceManager(map);
		
		Map<String,Object> queries = (Map<String,Object>) map.get("queries");

		// 구성 정보에 queries가 포함되지 않았을 경우 추가적인 작업을 하지 않음.
		if ( queries == null ) {
			logger.warn("queries for {} is not defined. valid only for data-engine.", getClass().getSimpleName());
			return;
		}

		for(Map.Entry<String,Object> entry: queries.entrySet()) {
			Object value = entry.getValue();
			
			// An entry under queries may be a list of query maps or a single query map, and both
			// are configured the same way.
			if ( value instanceof List ) {
				List<Map<String,String>> listValue = (List<Map<String,String>>) value;
				for (Map<String,String> mapValue: listValue) {
					configureQuery(mapValue);
				}
			}
			else {
				Map<String,String> mapValue = (Map<String,String>) value;
				configureQuery(mapValue);
			}
		}
	}

	private void configureQuery(Map<String, String> value) {
		DataSourceManager dataSourceManager = getDataSourceManager();
		
		String queryId = value.get("id");
		String datasourceId = value.get("data-source");
		// data-source takes precedence, and data-source-id is read only when it is absent.
		if ( datasourceId == null ) {
			datasourceId = value.get("data-source-id");	
		}		
		String fectchSize = value.get("fetch-size");
		String alias = value.get("to");

		boolean useQuery = ObjectUtil.toBoolean(value.get("use"), Boolean.TRUE);
		
		JdbcDataHandler dataSource = null;
		
		if ( datasourceId == null ) {
			dataSource = dataSourceManager.getDefaultDatasource();
		}
		else {
			dataSource = dataSourceManager.getDataSource(datasourceId);
		}
		
		// An id that names no known handler falls back to the default handler instead of leaving
		// the query unbound.
		if (dataSource == null) {
			logger.warn("Data source '{}' is not found, Server will use default data source.", datasourceId);
			dataSource = dataSourceManager.getDefaultDatasource();
		}
		
		// The relation is stored before the query lookup, so an id whose text is not found still
		// gets a data source but no query, alias or fetch size.
		queryDataSourceRelation.put(queryId, dataSource);
		
		String query = dataSourceManager.getQuery(queryId, dataSource);
		if (query == null) {
			return;
		}
		
		// With use set to false the query is left out of queryInfo, but its alias and fetch size
		// are still recorded below.
		if (useQuery) {
			queryInfo.put(queryId, query);
		}
		
		// An absent or empty to attribute makes the query id itself the result key.
		if (alias != null && !"".equals(alias)) {
			aliasInfo.put(queryId, alias);
		}
		else {
			aliasInfo.put(queryId, queryId);
		}
		
		if (fectchSize != null) {
			queryFectchSize.put(queryId, NumberUtil.toInteger(fectchSize));
		}
	}
	
	/**
	 * Merges the worker parameters with the QUERY_PARAM sub-map when messageContents has one, or
	 * with all of messageContents otherwise. Later puts win, so parameter {a=1} with QUERY_PARAM
	 * {a=2} yields {a=2}.
	 */
	protected Map<String,Object> getStandardQueryParameters(Map<String,Object> parameter, Map<String,Object> messageContents) {
		
		Map<String,Object> standardQueryParameters = (Map<String,Object>) messageContents.get(QUERY_PARAMETERS);
		Map<String,Object> allParameters = new HashMap<String,Object>();
		
		allParameters.putAll(parameter);
		
		if ( standardQueryParameters != null ) {
			allParameters.putAll(standardQueryParameters);
		}		
		else {			
			allParameters.putAll(messageContents);
		}
		
		return allParameters;
	}
	
	protected DataSourceManager getDataSourceManager() {
		return dataSourceManager;
	}

	public static void main(String[] args) {

		String query = "askjfsal ${83&kdm}ids jf${sdkfjdsfjfdls}icdsoicuds";
		
		// Matches ${, then characters other than $, { and ., then }. substring(2, length - 1)
		// strips the ${ and } from each match before printing.
		Pattern p = Pattern.compile("\\$\\{[^\\$\\{.]*\\}");
		
		Matcher matcher = p.matcher(query);

		String value = null;
		List<String> targets = new ArrayList<String>();
		
		while ( matcher.find() ) {
			String findValue = matcher.group();
			
			System.out.println("find: " + findValue);
			value = findValue.substring(2, findValue.length() - 1);
			System.out.println("value: " + value);
			
			targets.add(findValue);
		}
		
	}
}
