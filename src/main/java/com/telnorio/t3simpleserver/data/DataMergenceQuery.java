/*
 * Prepares one SQL statement for batch execution: variables in its text are filled row by row from
 * a list of row maps, then from fallback parameter maps, and the text is rewritten to
 * prepared-statement placeholders. The constructor builds the final query and one Object[] of
 * values per row; set() hands both to the data handler's batch execution under a connection key,
 * and isValid() checks that placeholders have values. All fields are final once built.
 */
package com.telnorio.t3simpleserver.data;

import com.telnorio.t3series.data.ConnectionKey;
import com.telnorio.t3series.data.DataHandlerException;
import com.telnorio.t3series.data.JdbcDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * datasource 에 s ql 을 실행시킨다
 * <pre> factory
 *   public static DataMergenceQuery createDataMergenceQuery ( ... )
 * <br> constructor
 *   private DataMergenceQuery ( ... )
 * <br> public methods
 *   public int[] set( ConnectionKey connectionKey )
 *   public boolean isValid()
 * 
 */
public final class DataMergenceQuery
{
	private static final Logger logger = LoggerFactory.getLogger(DataMergenceQuery.class);

	private final String query; // like : INSERT INTO SALESGROUP ( DEMAND_ID, DEMAND_STREAM, LOCATION_ID, DEMAND_DATE, CUSTOMER, ITEM, QUANTITY_VALUE VALUES ( ?, ?, ?, ?, ?, ?, ?
	
	private final JdbcDataHandler datasource;
	private final List<Object[]> queryData;

// factory
//--------------------------------------------------------------------------------------------------
	public static DataMergenceQuery createDataMergenceQuery( JdbcDataHandler datasource, String query, List<Map<String,Object>> rows, @SuppressWarnings("unchecked") Map<String,Object> ... param )
	{
		return new DataMergenceQuery( datasource, query, rows, param );
	}
// constructor
//--------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	private DataMergenceQuery( JdbcDataHandler datasource, String sqlString, List<Map<String,Object>> rows, Map<String,Object> ... params )
	{
		this.datasource = datasource;
		String sql = sqlString;
		
		queryData = new ArrayList<>(); 
		// Without rows and without params the text is used as it stands and queryData stays empty.
		if ( (rows != null && !rows.isEmpty()) || (params != null && params.length != 0) )
		{
			// if rows == null then make rows over one record
			if ( rows == null || rows.isEmpty() )
			{
				// Params alone still yield one batch entry: a single empty row makes every value
				// come from params.
				rows = new ArrayList<>();
				rows.add( new HashMap<>() );
			}
			
			// find variables position
				// TODO simple way 
				List<String> variables = QueryUtil.collectQueryVariables(sql);
				
				List<String> replacements = new ArrayList<>() ;
				for ( Map<String, Object> each : rows )
				{
					List<String> replacementLocals = new ArrayList<>() ;
					List<String> variablesLocal = new ArrayList<>(); 
					List<Object> queryDatum = new ArrayList<>();
	
					for ( String variable : variables )
					{
						// each 우선입력
						boolean find = false;
						Object value = null;
						// The row's value wins over params; containsKey means a key mapped to null
						// still counts as found, and params maps are tried in order with the first
						// holder winning.
						if ( each.containsKey(variable) )
						{
							value = each.get(variable);
							find = true;
						}
						
						if ( find == false && params != null )
						{
							for (Map<String, Object> map : params)
							{
								if (map != null && map.containsKey(variable))
								{
									find = true;
									value = map.get(variable);
									break;
								}
							}
						}
						
						if ( find )	// value 추가
						{
							queryDatum.add(value);
							replacementLocals.add(variable);
							variablesLocal.add(variable);
						}
						else if ( !replacements.isEmpty() )
						{
							// Once the placeholder list is fixed, a missing variable becomes null
							// so positions stay aligned; e.g. with ${A}, ${B} and rows {A:1,B:2},
							// {A:3} the arrays are [1,2] and [3,null].
							queryDatum.add(value);
						}
					}
					
					// The first row that resolves any variable fixes which variables become
					// placeholders, and later rows loop only over those.
					if ( replacements.isEmpty() )
					{
						replacements.addAll(replacementLocals);
						variables = variablesLocal;
					}
	
					queryData.add(queryDatum.toArray());
				}
				
				// ${VAR} => ? 
				sql = QueryUtil.convertVariablesToPreparedVariables(sql, replacements);
				
				// remove meaningless where condition 
				this.query = QueryUtil.removeUselessConditions(sql, datasource.getType());
		}
		else
		{
			this.query = QueryUtil.removeUselessConditions(sql, datasource.getType());
		}
	}
// public methods
//--------------------------------------------------------------------------------------------------
	public int[] set( ConnectionKey connectionKey ) throws DataHandlerException
	{
		logger.debug(query);
		return datasource.executeBatch( connectionKey, query, queryData );
	}

	public boolean isValid()
	{
		// A query with a '?' anywhere in its text is valid only if the first row holds at least
		// one value.
		return ( query != null )
				&& !( query.contains("?") && ( queryData == null || queryData.isEmpty() || queryData.get(0) == null || queryData.get(0).length == 0   ) )
				;
	}
}
