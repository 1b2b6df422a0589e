/*
 * Static helpers that turn an entry description map into a RegistryEntry. Only the External type
 * yields an entry, a RemoteEntry; any other type is logged and gives null.
 */
package com.telnorio.t3platform.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryEntryOperator {

	private final static Logger logger = LoggerFactory.getLogger(RegistryEntryOperator.class);
	
	private RegistryEntryOperator() {
		throw new IllegalStateException("Utility class");
	}

	public static RegistryEntry create(Map<String, ?> info) {
		// extract entry information
		String type = (String) info.get("type");
		String server = (String) info.get("server");
		
		// create registry entry
		return create(type, server, getAttributeValues(info));
	}
	
	public static RegistryEntry create(String type, String server, Object... attributes) {
		if (RegistryEntry.EntryType.External.name().equals(type)) {
			logger.info("connections: create entry {}", server);
			return new RemoteEntry(server, attributes);
		}
		logger.warn("invalid information for registration type - [{}] : server - [{}]", type, server);
		return null;
	}
	
	/**
	 * The "attributes" value lists key names, as a String[] or a List, and each name's value is
	 * read from the same map in that order. Example: attributes ["host", "port"] with host "a" and
	 * port 80 gives ["a", 80]. Null names are skipped and unknown names add null. A missing or
	 * null attributes value, or one of any other type, gives an empty array.
	 */
	public static Object[] getAttributeValues(Map<String, ?> info) {
		if (!info.containsKey("attributes")) {
			return new Object[0];
		}
		
		// get needed parameter information for construction
		Object attributeObj = info.get("attributes");
		if (attributeObj == null) {
			return new Object[0];
		}
		
		List<Object> arguments = new ArrayList<>();
		for (String each : getArrayFrom(attributeObj)) {
			if (each != null) {
				arguments.add(info.get(each));
			}
		}

		return arguments.<Object>toArray(new Object[0]);
	}

	private static String[] getArrayFrom(Object data) {
		if (data instanceof String[]) {
			return (String[]) data;
		} else if (data instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<String> toObjectList = (List<String>) data;
			return toObjectList.toArray(new String[0]);
		}
		
		return new String[0];
	}
	
	public static boolean needConnectionCheck(RegistryEntry registryEntry) {
		return !registryEntry.isInternal();
	}


}
