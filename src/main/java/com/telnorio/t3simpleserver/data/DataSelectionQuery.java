/*
 * Builds a parameterized SELECT from text holding ${NAME} variables and runs it for rows plus
 * column headers. The constructor swaps each variable for '?' (or '?,?,...' for a collection),
 * collecting values in the same order, then passes the text through
 * QueryUtil.removeUselessConditions for the handler's database type; if any variable is left
 * unresolved the query is null. make() must run before data() and columns() return anything but
 * empty results.
 */
package com.telnorio.t3simpleserver.data;

import com.telnorio.t3series.data.ConnectionKey;
import com.telnorio.t3series.data.DataHandlerException;
import com.telnorio.t3series.data.JdbcDataHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * datasource 에 s ql 을 실행시킨다
 * <pre> factory
 *   public static DataSelectionQuery createDataSelectionQuery ( ... )
 * <br> constructor
 *   private DataSelectionQuery ( ... )
 * <br> public methods
 *   public List<Object[]> data() ;
 *   public Object[] columns() ;
 * 
 */
public final class DataSelectionQuery
{
	private static final Logger logger = LoggerFactory.getLogger( DataSelectionQuery.class );

	private final String query;
	
	private final JdbcDataHandler datasource;
	private final List<Object> queryData;
	
	private List<Object[]> data;
	private Object[] columns;

// factory
//--------------------------------------------------------------------------------------------------
	public static DataSelectionQuery createDataSelectionQuery( JdbcDataHandler datasource, String query, @SuppressWarnings("unchecked") Map<String,Object> ... param )
	{
		return new DataSelectionQuery( datasource, query, param );
	}
// constructor
//--------------------------------------------------------------------------------------------------
	@SafeVarargs
	private DataSelectionQuery( JdbcDataHandler datasource, String sqlString, Map<String,Object> ... params )
	{
		this.datasource = datasource;
		String sql = sqlString;
		
		queryData = new ArrayList<Object>();
		if ( params != null && params.length != 0 )  // params specified
		{
			// find variables position : ${VAR}
			Map<String,String> replacements = new LinkedHashMap<>();
			// Matches ${, then a run without $, { or a dot, then }; a name holding a dot is not
			// matched.
			Matcher matcher = Pattern.compile( "\\$\\{[^\\$\\{.]*\\}" ).matcher( sql );
			while ( matcher.find() )
			{
				String findVariable = matcher.group();
				String variableName = findVariable.substring( 2, findVariable.length()-1 );
				
				Object value = null;
				for (Map<String, Object> map : params) 
				{
					// The first params map with a non-null value wins; a key mapped to null is
					// treated as absent and the variable stays in the text.
					if ( map != null && (value = map.get(variableName)) != null )
					{
						break;
					}
				}

				if ( value != null )
				{
					// A collection expands to one '?' per element, e.g. IN (${IDS}) with [1,2]
					// becomes IN (?,?) and adds 1 then 2; an empty collection becomes an empty
					// string with no values.
					if ( value instanceof Collection<?> )
					{
						@SuppressWarnings("unchecked")
						Collection<Object> col = (Collection<Object>)value;
		
						StringBuilder replace = new StringBuilder( "" );
						int cnt = 0;
						for ( Object each:col )
						{
							cnt++;
							replace.append("?");
							if ( cnt < col.size() )
							{
								replace.append(",");
							}
							
							queryData.add(each);
						}
						
						replacements.put( findVariable, replace.toString() );
					}
					else
					{
						queryData.add( value );
						replacements.put( findVariable, "?" );
					}
				}
			}
			
			// String.replace rewrites every occurrence, and the match loop already added values
			// for each occurrence, so a variable used twice stays aligned with its values.
			for (Map.Entry<String, String> entry : replacements.entrySet())
			{
				sql =  sql.replace ( entry.getKey(), entry.getValue() );
			}
			
			sql = QueryUtil.removeUselessConditions(sql, datasource.getType());		// Rdbms Type
			
			// Any leftover variable nulls the query, which make() then rejects by returning false.
			matcher = Pattern.compile( "\\$\\{[^\\$\\{.]*\\}" ).matcher( sql );		// re verify
			if ( matcher.find() )
			{
				logger.warn( "sql could not find the replacement parameter. : {}", sql );
				this.query = null;
			}
			else
			{
				// succeed 
				this.query = sql ;
			}
		}
		else
		{
			this.query = QueryUtil.removeUselessConditions(sql, datasource.getType());			// Rdbms Type
		}
	}

	public String getQuery()
	{
		return query;
	}
	public List<Object> getQueryData()
	{
		return queryData;
	}
// public methods
//--------------------------------------------------------------------------------------------------
	public boolean make( ConnectionKey connectionKey ) throws DataHandlerException
	{
		return this.make(  connectionKey, 0 );
	}

	public boolean make( ConnectionKey connectionKey, int fetchSize ) throws DataHandlerException
	{
		if ( query == null || datasource == null )
			return false;
		
		List<Object[]> dataWithMeta;
		if ( queryData.isEmpty() )
			dataWithMeta = datasource.getDataWithMeta( connectionKey, query, fetchSize );
		else
			dataWithMeta = datasource.getDataWithMeta( connectionKey, query, fetchSize, queryData.toArray() );
		
		// The first entry is kept as columns and the first two entries are removed, so data holds
		// only what follows them.
		columns = dataWithMeta.get(0);
		dataWithMeta.remove(0);
		dataWithMeta.remove(0);
		data = dataWithMeta;
		return true;
	}
	public List<Object[]> data() 
	{
		return data == null? Collections.emptyList(): data;
	}
	public Object[] columns() 
	{
		return columns == null? new String[]{}: columns;
	}
}
