/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.data;

/**
 * Database kinds; an X_2 kind stands for X.
 */
public enum RDBMSType {
	ORACLE, ORACLE_2, EXCEL, EXCEL_2, H2, H2_2, SQLITE, SQLITE_2, POSTGRESQL, MARIADB;

	public RDBMSType getRepresentativeType() {
		return name().endsWith("_2") ? valueOf(name().substring(0, name().length() - 2)) : this;
	}
}
