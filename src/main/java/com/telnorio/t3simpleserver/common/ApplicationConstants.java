/*
 * Holds fixed server and file names and builds the configuration folder path from JVM system
 * properties once, when the class loads; the private constructor throws so no instance is made.
 */
package com.telnorio.t3simpleserver.common;

import java.io.File;

public class ApplicationConstants
{
	private ApplicationConstants()
	{
		throw new IllegalStateException("Utility class");
	}

	public static final String SERVER_REGISTRY = "REGISTRY";
	public static final String SERVER_LICENSE = "LicenseServer";
	public static final String MISSING_CONFIGURATION = "MISSING_CONFIGURATION";
	public static final String FILE_LICENSE_XML = "license.xml";
	public static final String FILE_LICENSE_BIN = "license.bin";

	public static final String FILE_SEPARATOR = System.getProperty("file.separator", "/");
	public static final String PATH_HOME = getHomePath();
	public static final String FOLDER_CONFIGS = System.getProperty("cfgdir", "configs");
	/**
	 * Joins home, folder and separators and ends with a separator, e.g. user.home /home/app, no
	 * cfgdir and a '/' separator give /home/app/configs/.
	 */
	public static final String PATH_CONFIG = PATH_HOME + FILE_SEPARATOR + FOLDER_CONFIGS + FILE_SEPARATOR;
	public static final String QUARTZ_FILENAME = "quartz.properties";

	protected static String getHomePath() {
		// An unset user.home falls back to "..", a path that exists is made absolute, and any
		// other path is returned as given.
		String path = System.getProperty("user.home", "..");
		File file = new File(path);
		if(file.exists())
			return file.getAbsolutePath();
		return path;
	}
	
	public static String getQuearzPropertiesFilePath(){
		return PATH_CONFIG + QUARTZ_FILENAME;
	}
	public static String getConfigPath(){
		return PATH_CONFIG;
	}
}
