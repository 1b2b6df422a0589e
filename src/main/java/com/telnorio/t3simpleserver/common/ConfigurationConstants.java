/*
 * Names the element and attribute keys looked up in parsed configuration maps, grouped by section:
 * connections and server aliases, services and workers, engines, data sources, mail servers and
 * scheduled jobs. Several constants carry the same text (id, to, type), so one key is reached
 * under different names depending on context. The private constructor throws, so the class only
 * carries constants.
 */
package com.telnorio.t3simpleserver.common;

public class ConfigurationConstants
{
	private ConfigurationConstants()
	{
		throw new IllegalStateException("Constants class");
	}

	public static final String DELIMITER_ALIASES = ";";

	/**
	 * ELEMENT_ID and ATTRIBUTE_ID hold the same text; DataSourceConfigurationReader uses
	 * ATTRIBUTE_ID for the id of both query and data-source entries.
	 */
	public static final String ELEMENT_ID = "id";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_FACTORY_CLASS = "factory-class";

	public static final String ELEMENT_CONNECTIONS = "connections";
	public static final String ELEMENT_CONNECTION = "connection";
	public static final String ELEMENT_HOST = "host";
	public static final String ELEMENT_PORT = "port";
	public static final String ELEMENT_CONTEXT_PATH = "context-path";
	public static final String ELEMENT_PROTOCOL = "protocol";
	public static final String ELEMENT_ATTRIBUTES = "attributes";

	public static final String ELEMENT_SERVER_ALIASES = "server-aliases";
	public static final String ELEMENT_SERVER_ALIAS = "alias";
	public static final String ELEMENT_COMMUNICATION_MODE = "communication-mode";
	public static final String ELEMENT_TYPE = "type";
	public static final String ELEMENT_SERVER = "server";
	public static final String ELEMENT_CLIENT = "client";
	/**
	 * ATTRIBUTE_SERVER_TO and ATTRIBUTE_TO below both hold "to" but are separate constants, so
	 * editing one leaves the other unchanged.
	 */
	public static final String ATTRIBUTE_SERVER_TO = "to";
	public static final String ATTRIBUTE_SERVER_FROM = "from";
	public static final String ATTRIBUTE_PLATFORM = "platform";

	public static final String ELEMENT_SERVICES = "services";
	public static final String ELEMENT_SERVICE = "service";
	public static final String ELEMENT_WORKS = "workers";
	public static final String ELEMENT_WORK = "worker";
	public static final String ELEMENT_QUERIES = "queries";
	public static final String ELEMENT_QUERY = "query";
	public static final String ELEMENT_OUTPUT = "output";
	public static final String ELEMENT_RESULT_PROVIDERS = "result-providers";
	public static final String ELEMENT_RESULT_PROVIDER = "result-provider";

	public static final String ATTRIBUTE_ALIASES = "aliases";
	public static final String ATTRIBUTE_TO = "to";
	public static final String ATTRIBUTE_USE_QUERY = "use";
	public static final String ATTRIBUTE_INIT_STEP = "init-step";
	/**
	 * A separator character used with ATTRIBUTE_INIT_STEP, not an attribute name of its own.
	 */
	public static final String ATTRIBUTE_INIT_STEP_SPLITTER = ":";
	public static final String ATTRIBUTE_STEP = "step";
	public static final String ATTRIBUTE_WORK_ON_FAIL = "work-on-fail";
	public static final String ATTRIBUTE_STOP_ON_SUCCESS = "stop-on-success";
	public static final String ATTRIBUTE_INIT_SERVICES = "init-services";

	public static final String ELEMENT_ENGINE = "engine";
	public static final String ELEMENT_CONTAINER = "container";
	public static final String ELEMENT_ENGINE_GROUPS = "engine-groups";
	public static final String ELEMENT_ENGINE_GROUP = "engine-group";
	public static final String ELEMENT_REFERENCES = "references";
	public static final String ELEMENT_REFERENCE = "reference";
	public static final String ATTRIBUTE_REFER = "refer";
	public static final String ATTRIBUTE_MATCHER_CLASS = "matcher-class";

	// Data Source
	public static final String ELEMENT_DATA_SOURCES = "data-sources";
	/**
	 * DataSourceConfigurationReader passes each of these both as the child element to find under a
	 * data-source entry and as the name whose value it reads, so the url text ends up under
	 * datasource.url and so on.
	 */
	public static final String ELEMENT_DATA_SOURCE = "data-source";
	public static final String ELEMENT_DATA_URL = "url";
	public static final String ELEMENT_DATA_USER = "user";
	public static final String ELEMENT_DATA_PASSWORD = "password";
	/**
	 * Read from the user and password children, giving datasource.user.encrypted and
	 * datasource.password.encrypted.
	 */
	public static final String ELEMENT_DATA_ENCRYPTION = "encryption";
	/**
	 * Same text as ELEMENT_TYPE; this one is the name read for the database type that becomes
	 * datasource.type.
	 */
	public static final String ELEMENT_DATA_RDBMSTYPE = "type";
	public static final String ELEMENT_DATA_DRIVER = "driver";
	public static final String ELEMENT_DATA_ROW_PROCESSOR = "row-processor";

	public static final String ATTRIBUTE_DATA_SOURCE_ID = "data-source-id";
	public static final String ATTRIBUTE_FETCH_SIZE = "fetch-size";
	/**
	 * Both pool sizes are read as attributes of a data-source entry and passed on only when not
	 * equal to the empty string.
	 */
	public static final String ATTRIBUTE_MAX_IDLE = "max-idle-connection";
	public static final String ATTRIBUTE_MAX_TOTAL = "max-total-connection";

	// Mail Server
	public static final String ELEMENT_MAIL_SERVERS = "mail-servers";
	public static final String ELEMENT_MAIL_SERVER = "mail-server";

	public static final String ATTRIBUTE_HOST_NAME = "host-name";
	public static final String ATTRIBUTE_SMPT_PORT = "smpt-port";
	public static final String ATTRIBUTE_SSL_CONNECT = "ssl-connect";
	public static final String ATTRIBUTE_START_TLS = "start-tls";
	
	public static final String ELEMENT_SCHEDULE_JOBS = "schedule-jobs";
	public static final String ELEMENT_SCHEDULE_JOB = "schedule-job";
	public static final String ELEMENT_REQUEST = "request";
	public static final String ATTRIBUTE_JOB_PATTERN = "pattern";
	public static final String ATTRIBUTE_JOB_GROUP = "group";
}
