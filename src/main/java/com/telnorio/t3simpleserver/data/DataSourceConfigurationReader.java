/*
 * Reads a parsed configuration map and registers its queries and data sources with a
 * DataSourceManager. configureQuery stores each query text under its id and a type name: one per
 * representative RDBMSType with a non-empty child of that name, plus a DEFAULT entry.
 * configureDataSources turns each data-source entry into a flat map of datasource.* keys,
 * initializes a new JdbcDataHandler from it and adds it under the entry's id, marking the one
 * whose id equals the default attribute. Problems are logged as warnings rather than thrown to the
 * caller.
 */
package com.telnorio.t3simpleserver.data;

import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3series.data.RDBMSType;
import com.telnorio.t3series.framework.InitializationException;
import com.telnorio.t3series.framework.configuration.Configuration.ConfigurationMapUtil;
import com.telnorio.t3simpleserver.common.ConfigurationConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for {@link JdbcDataHandler} configuration.
 * 
 * <pre>
 * 
 *  data-source config example
 *  
 *      <properties>
            <queries>
            	... query configureation ...
            </queries>
            <data-sources default="ALIAS01">
                <data-source id="ALIAS01">
                    <url>jdbc:oracle:thin:@db1.example:1521:ORCL</url>
                    <user encryption="Y">SYSTEM</user>
                    <password encryption="Y">SYSTEM</password>
                    <type>ORACLE</type>
                    <driver></driver>
                </data-source>
                
                <data-source id="ALIAS02">
                    <url>jdbc:oracle:thin:@db2.example:1521:ORCL2</url>
                    <user encryption="Y">dbuser</user>
                    <password encryption="Y">dbpassword</password>
                    <type>ORACLE</type>
                    <driver></driver>
                    <row-processor>EUC-KR</row-processor>
                </data-source>
            </data-sources>
        </properties>
 *  
 *  query config
 *      <properties>
            <queries>
                ... query와 datasource는 하나만 와야 함
                <query id="ALIAS01">
                    SELECT BBB, AAA FROM ANYTABLE
                    <ORACLE><![CDATA[SELECT BBB, AAA FROM ANYTABLE WHERE BBB like '%TTESTT' ]]></ORACLE>
                    <MSOLEDBSQL> SELECT BBB =+&&& , AAA FROM ANYTABLE  WHERE BBB like '%TTESTT*' </MSOLEDBSQL>
                </query>
                <query id="ALIAS02">
                    select AAA, BBB from you_table where bbb like '*ccc*'
                </query>
            </queries>
            ...
 *      
 * </pre>
 * 
 */
public class DataSourceConfigurationReader
{

	private static final Logger logger = LoggerFactory.getLogger( DataSourceConfigurationReader.class );

// utility class
//--------------------------------------------------------------------------------------------------
	private DataSourceConfigurationReader()
	{
		throw new IllegalStateException("Utility class");
	}
// public methods
//--------------------------------------------------------------------------------------------------
	public static void configureQuery( final Map<String, ?> configuration, DataSourceManager dataSourceManager )
	{
		// Query configuration
		try
		{
			// Without a queries section nothing is configured.
			Object children = configuration.get( ConfigurationConstants.ELEMENT_QUERIES );
			if ( children == null )
					return;
			
			for ( Object entryObj : ConfigurationMapUtil.children( children, ConfigurationConstants.ELEMENT_QUERY ) )
			{
				// Entries without an id, or with an empty one, are skipped.
				String id = ConfigurationMapUtil.attribute( entryObj, ConfigurationConstants.ATTRIBUTE_ID );
				if ( id == null || id.isEmpty() ) 
						continue;
				
				// configure variable type query
				boolean categorized = false;
				for ( RDBMSType type : RDBMSType.values() )
				{
					String typeStr = type.toString();
					
					// Only types that are their own representative are looked up, each by its
					// toString text as the child name, so other types sharing that representative
					// are never read as children.
					if ( type.getRepresentativeType() == type )
					{
						Object firstChild = ConfigurationMapUtil.firstChild( entryObj, typeStr );
						String value = ConfigurationMapUtil.value( firstChild, typeStr );
						// Any non-empty type child marks the query as categorized, which changes
						// where the default text is read from below.
						if ( !value.isEmpty() )
						{
							dataSourceManager.addQuery(id, typeStr, value);
							categorized = true;
							logger.info( "configure Query ({}) : {}", type, id );
							logger.debug( "configure Query ({}) : {} {} {}", type, id, value, typeStr ); 
						}
					}
				}
				
				// configure default type query
				final String value;
				final String typeStr = "DEFAULT";
				// With type children the default text comes only from a DEFAULT child; otherwise
				// the query element's own value is used, e.g. ALIAS02 in the example above has no
				// children, so its whole text is stored as DEFAULT.
				if ( categorized )
				{
					Object firstChild = ConfigurationMapUtil.firstChild( entryObj, typeStr );
					value = ConfigurationMapUtil.value( firstChild, typeStr );
				} 
				else 
				{
					value = ConfigurationMapUtil.value( entryObj, ConfigurationConstants.ELEMENT_QUERY );
				}
				// The default is stored only when its text is non-null and non-empty.
				if ( value != null && !value.isEmpty() )
				{
					dataSourceManager.addQuery( id, typeStr, value );
					logger.info( "configure Query (DEFAULT) : {}", id );
					logger.debug( "configure Query (DEFAULT) : {} {} {}", id, value, typeStr );
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends query configuration at the entry that raised it; queries added
			// before it stay registered.
			logger.warn( "Query configuration is not valid : {} ", e.getMessage() );
			logger.debug( ExceptionUtils.getStackTrace( e ) );
		}
	}
			

	public static void configureDataSources( final Map<String, ?> configuration, DataSourceManager dataSourceManager )
	{
		List<Object> datasourcesesObj;
		try
		{
			// Every data-sources element is read, so entries may be spread over several sections.
			datasourcesesObj = ConfigurationMapUtil.children( configuration, ConfigurationConstants.ELEMENT_DATA_SOURCES );
			for ( Object datasourcesObj : datasourcesesObj )
			{
				// The default attribute is compared to each entry id with equals; if none matches,
				// setDefaultDatasourceId is never called, and with several matches the last one
				// processed is set last.
				Object defaultDatasource = ConfigurationMapUtil.attribute( datasourcesObj, "default" );
				Iterable<Object> datasourceList = ConfigurationMapUtil.children( datasourcesObj, ConfigurationConstants.ELEMENT_DATA_SOURCE );

				for ( Object entryObj : datasourceList )
				{
					try 
					{
						String id = ConfigurationMapUtil.attribute( entryObj, ConfigurationConstants.ATTRIBUTE_ID );
						String maxIdleConn = ConfigurationMapUtil.attribute( entryObj, ConfigurationConstants.ATTRIBUTE_MAX_IDLE );
						String maxTotalConn = ConfigurationMapUtil.attribute( entryObj, ConfigurationConstants.ATTRIBUTE_MAX_TOTAL );
						Map<String, String> datasourceConfig = new HashMap<>();
						
						datasourceConfig.put( "datasource.id", id );
						
						// The check compares only against the empty string, so a null attribute
						// passes it and is put as a null value.
						if ( !"".equals( maxIdleConn ) )
							datasourceConfig.put( "datasource.pool.max.idle", maxIdleConn );
						if ( !"".equals( maxTotalConn ) )
							datasourceConfig.put( "datasource.pool.max.total", maxTotalConn );
	
						// Each value is read from the first child of that name; these flat
						// datasource.* keys are what JdbcDataHandler.initialize receives in
						// registerDatasource.
						datasourceConfig.put( "datasource.url", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_URL ), ConfigurationConstants.ELEMENT_DATA_URL ) );
						datasourceConfig.put( "datasource.user", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_USER ), ConfigurationConstants.ELEMENT_DATA_USER ) );
						datasourceConfig.put( "datasource.user.encrypted", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_USER ), ConfigurationConstants.ELEMENT_DATA_ENCRYPTION ) );
						datasourceConfig.put( "datasource.password", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_PASSWORD ), ConfigurationConstants.ELEMENT_DATA_PASSWORD ) );
						datasourceConfig.put( "datasource.password.encrypted", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_PASSWORD ), ConfigurationConstants.ELEMENT_DATA_ENCRYPTION ) );
						datasourceConfig.put( "datasource.type", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_RDBMSTYPE ), ConfigurationConstants.ELEMENT_DATA_RDBMSTYPE ) );
						datasourceConfig.put( "datasource.driver", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_DRIVER ), ConfigurationConstants.ELEMENT_DATA_DRIVER ) );
						datasourceConfig.put( "datasource.rowprocessor", ConfigurationMapUtil.value( ConfigurationMapUtil.firstChild( entryObj, ConfigurationConstants.ELEMENT_DATA_ROW_PROCESSOR ), ConfigurationConstants.ELEMENT_DATA_ROW_PROCESSOR ) );

						// Registration runs before the default check, so an entry that fails to
						// initialize is never marked default.
						registerDatasource(dataSourceManager, datasourceConfig, id);
						
						if ( defaultDatasource != null && defaultDatasource.equals( id ) )
						{
							logger.debug( "defaultDatasource id is {}", defaultDatasource );
							dataSourceManager.setDefaultDatasourceId( id );
						}
					}
					catch ( InitializationException e )
					{
						// Only InitializationException is caught per entry, so that data source is
						// skipped and the rest still load; any other exception leaves both loops
						// through the outer catch.
						logger.warn( e.getMessage() );
						continue;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Data sources registered before the failure stay registered.
			logger.warn( "Data Source configuration is not valid : {}", e.getMessage() );
			logger.debug( ExceptionUtils.getStackTrace( e ) );
		}
	}
	/**
	 * register Datasource
	 */
	public static void registerDatasource( DataSourceManager dataSourceManager, Map<String, ?> datasourceConfig, String id ) throws InitializationException 
	{
		logger.info( "configure DataSource: {}", id );
		logger.debug( "configure DataSource: {} {}", id, datasourceConfig );
		// A new handler is made per call and added to the manager only after initialize returns,
		// so a failed initialize registers nothing.
		JdbcDataHandler dataSourceHandler = new JdbcDataHandler();
		dataSourceHandler.initialize( datasourceConfig );
		dataSourceManager.addDataSource(id, dataSourceHandler);
	}
}
