/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.data;

import java.sql.Types;

/**
 * SQL types of procedure parameters by name, with their JDBC type codes.
 */
public enum SqlType {
	VARCHAR(Types.VARCHAR), INTEGER(Types.INTEGER), NUMERIC(Types.NUMERIC), DATE(Types.DATE), TIMESTAMP(Types.TIMESTAMP),
	CURSOR(Types.REF_CURSOR);

	private final int typeNumber;

	SqlType(int typeNumber) {
		this.typeNumber = typeNumber;
	}

	public int getTypeNumber() {
		return typeNumber;
	}

	/**
	 * An unknown or empty name gives VARCHAR.
	 */
	public static SqlType parseType(String name) {
		for (SqlType type : values()) {
			if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
				return type;
			}
		}
		return VARCHAR;
	}
}
