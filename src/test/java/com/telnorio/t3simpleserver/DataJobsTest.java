/*
 * Runs the data workers of a T3SimpleServer against a local MariaDB and checks results both in the
 * replies and by querying the database over a second JDBC connection. start creates the tables and
 * procedures and starts server D1, whose configuration is built from the same @-marked text; drop
 * removes the database objects once all tests have run. The tests share tables, so each test keeps
 * its LOG rows in its own id range: 11 and 12, 21 to 23, 31 to 34, 41 and 42, and 300.
 */
package com.telnorio.t3simpleserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnorio.t3simpleserver.common.ApplicationConstants;
import com.telnorio.t3simpleserver.data.DataSourceManager;
import com.telnorio.t3simpleserver.data.QueryUtil;
import com.telnorio.t3simpleserver.util.PersistentAttributesUtil;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data jobs on the MariaDB server of this machine: tables and procedures get a suffix of
 * their own, so runs do not meet.
 */
class DataJobsTest {
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
	/**
	 * The current time in milliseconds written in base 36; it replaces every @ in SQL and
	 * configuration text.
	 */
	static final String S = "_t3" + Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Base names only; drop adds the @ that becomes the suffix.
	 */
	static final String[] TABLES = { "ITEMS", "COPY", "LOG" };
	static final String[] PROCEDURES = { "SUMS", "LOGS", "RUNS" };
	/**
	 * FILES holds the TSV files of the file workers; DB_FILES holds the SQLite and H2 files the
	 * folder collector scans.
	 */
	static Path FILES;
	static Path DB_FILES;
	static int port = TestServers.freePort();
	static T3SimpleServer server;
	static Connection db;

	@BeforeAll
	static void start() throws Exception {
		FILES = Files.createTempDirectory("t3files");
		DB_FILES = Files.createTempDirectory("t3dbfiles");
		// A direct connection, apart from the server's pool, used to prepare tables and to check
		// what the workers wrote.
		db = DriverManager.getConnection(URL, "root", "");
		// SUMS adds a to up to three optional values, treating null as 0, and also returns the
		// items with id up to a. LOGS inserts one row and sets ok to 'true' only for a positive n.
		sql("CREATE TABLE ITEMS@ (id INT, name VARCHAR(20), price DECIMAL(8,2), made DATETIME)",
				"INSERT INTO ITEMS@ VALUES (1, 'apple', 1.50, '2024-01-02 03:04:05'), (2, 'pear', 2.25, '2024-02-03 04:05:06'),"
						+ " (3, 'plum', 0.75, '2024-03-04 05:06:07')",
				"CREATE TABLE COPY@ LIKE ITEMS@", "CREATE TABLE LOG@ (id INT, note VARCHAR(20))",
				"CREATE PROCEDURE SUMS@(IN a INT, IN v1 INT, IN v2 INT, IN v3 INT, OUT total INT) BEGIN"
						+ " SET total = a + IFNULL(v1, 0) + IFNULL(v2, 0) + IFNULL(v3, 0); SELECT id, name FROM ITEMS@ WHERE id <= a ORDER BY id; END",
				"CREATE PROCEDURE LOGS@(IN n INT, IN note VARCHAR(20), OUT ok VARCHAR(5)) BEGIN"
						+ " INSERT INTO LOG@ VALUES (n, note); SET ok = IF(n > 0, 'true', 'false'); END",
				"CREATE PROCEDURE RUNS@() BEGIN INSERT INTO LOG@ VALUES (300, 'run'); END");
		// MAIN is the default source, and BAD has an unusable URL and is expected to stay
		// unregistered. In SEL the bracketed condition is optional and ${IDS} takes a list. TYPED
		// and TYPED2 hold one text per database type. The final replace puts the suffix into every
		// table and procedure name of the configuration.
		server = TestServers.start("D1", TestServers.configFolder(TestServers.NO_PLATFORM, ("<data-sources default=\"MAIN\">"
				+ "<data-source id=\"MAIN\" max-idle-connection=\"2\" max-total-connection=\"8\"><url>" + URL + "</url>"
				+ "<user>root</user><password encryption=\"\"></password><type>MARIADB</type><driver></driver></data-source>"
				+ "<data-source id=\"BAD\"><url>jdbc:nothing:here</url><type>MARIADB</type></data-source></data-sources>"
				+ "<queries><query id=\"SEL\">SELECT id, name FROM ITEMS@ WHERE id IN (${IDS}) [AND name = ${NAME}] ORDER BY id</query>"
				+ "<query id=\"TYPED\"><POSTGRESQL>SELECT 'pg' AS db</POSTGRESQL><MARIADB>SELECT 'maria' AS db</MARIADB></query>"
				+ "<query id=\"TYPED2\"><POSTGRESQL>SELECT 'pg' AS db</POSTGRESQL><DEFAULT>SELECT 'default' AS db</DEFAULT></query>"
				+ "<query id=\"MERGE\">INSERT INTO LOG@ (id, note) VALUES (${ID}, ${NOTE})</query>"
				+ "<query id=\"SET\">UPDATE LOG@ SET note = '${NOTE}' WHERE id BETWEEN ${FROM} AND ${TO}</query>"
				+ "<query id=\"FQ\">SELECT name, qty FROM items ORDER BY name</query><query id=\"FPRE\">SELECT 'PREV', '${LAST}', 'N', qty FROM items</query>"
				+ "<query id=\"FMAIN\">SELECT name, '${PREV}' AS prev, ${N} AS n FROM items</query><query id=\"FPOST\">SELECT 'LAST', name FROM ${TBL}</query></queries>"
				+ "<workers><worker id=\"DBSet\" factory-class=\"com.telnorio.t3simpleserver.worker.DBSetWorker\"/>"
				+ "<worker id=\"Files\" factory-class=\"com.telnorio.t3simpleserver.worker.FileDataSourceWorker\"/>"
				+ "<worker id=\"Folder\" factory-class=\"com.telnorio.t3simpleserver.worker.FolderDataCollectorWorker\"/></workers>"
				+ "<services>" + service("Select", "<worker id=\"DBSelectionWorker\"><queries><query id=\"SEL\" to=\"A\"/>"
						+ "<query id=\"TYPED\" to=\"T\"/><query id=\"TYPED2\" to=\"U\"/></queries></worker>", "A_COLUMN,A_TABLEDATA,T_TABLEDATA,U_TABLEDATA")
				+ service("Merge", "<worker id=\"DBMergenceWorker\"><queries><query id=\"MERGE\"/></queries></worker>", null)
				+ service("Set", "<worker id=\"DBSet\"><queries><query id=\"SET\"/></queries></worker>", "SET")
				+ service("Proc", "<worker id=\"DBProcedureWorker\"><procedures><procedure id=\"SUMS@\"><parameters>"
						+ "<parameter param-type=\"IN\" param-id=\"A\"/><parameter param-id=\"V\" target=\"VALS\" param-cnt=\"3\"/>"
						+ "<parameter param-type=\"OUT\" sql-type=\"INTEGER\" result-key=\"TOTAL\" to=\"SUM\"/>"
						+ "<parameter param-type=\"OUT\" sql-type=\"CURSOR\" to=\"ROWS\"/></parameters></procedure></procedures></worker>",
						"SUM,ROWS_COLUMN,ROWS_TABLEDATA")
				+ service("ProcTx", "<worker id=\"DBProcedureWorker\"><procedures><procedure id=\"LOGS@\" transaction=\"true\"><parameters>"
						+ "<parameter param-type=\"IN\" param-id=\"N\"/><parameter param-type=\"IN\" param-id=\"NOTE\"/><parameter"
						+ " param-type=\"OUT\" sql-type=\"VARCHAR\" result-key=\"OK\" rollback-check=\"true\"/></parameters></procedure></procedures></worker>", null)
				+ service("FileIn", files("IN", "ITEMS@"), null) + service("FileOut", files("OUT", "COPY@").replace("</files>",
						"<file source-name=\"logs\" target-name=\"LOG@\"/><file source-name=\"bad\" target-name=\"LOG@\"/></files>"), null)
				+ service("Collect", "<worker id=\"Folder\"><folder-path>" + DB_FILES + "</folder-path><main-work value=\"FQ\"/></worker>", "COLUMNS_1,TABLEDATA")
				+ service("Collect2", "<worker id=\"Folder\"><folder-path>" + DB_FILES + "</folder-path><file-sorters><file-sorter method=\"CREATION_DATE\""
						+ " sort=\"ASC\"/><file-sorter method=\"NAME\" sort=\"DESC\"/></file-sorters><pre-work type=\"sql\" value=\"FPRE\"><replacement>LAST"
						+ "</replacement></pre-work><main-work value=\"FMAIN\"><replacement>PREV</replacement><replacement>N</replacement></main-work>"
						+ "<post-work type=\"sql\" value=\"FPOST\"><replacement>TBL</replacement></post-work></worker>", "TABLEDATA")
				+ "</services>").replace("@", S)), port);
	}

	/**
	 * A null dataKeys leaves out the output element, so the service has no result provider;
	 * otherwise dataKeys lists the keys the IM provider returns.
	 */
	static String service(String id, String worker, String dataKeys) {
		return "<service id=\"" + id + "\">" + worker + (dataKeys == null ? "" : "<output><result-provider id=\"ResultTypeIMProvider\">"
				+ "<parameters><parameter data-keys=\"" + dataKeys + "\"/></parameters></result-provider></output>") + "</service>";
	}

	/**
	 * Builds a FileDataSourceWorker on MAIN. Judging by the checks below, IN writes the table to
	 * items.tsv in FILES and OUT loads that file into the table. Files matching \.old$ are
	 * deleted, the first line holds column names, and fields are split by tabs.
	 */
	static String files(String type, String table) {
		return "<worker id=\"Files\"><data-source-id>MAIN</data-source-id><source-type>" + type + "</source-type><delete-regex>"
				+ "\\.old$</delete-regex><file-header-include>true</file-header-include><file-delimeter>\\t</file-delimeter><file-path>"
				+ FILES + "</file-path><file-ext>tsv</file-ext><files><file source-name=\"items\" target-name=\"" + table + "\"/></files></worker>";
	}

	@AfterAll
	static void drop() throws Exception {
		// IF EXISTS keeps drop from failing on an object that start never created.
		for (String table : TABLES) {
			sql("DROP TABLE IF EXISTS " + table + "@");
		}
		for (String procedure : PROCEDURES) {
			sql("DROP PROCEDURE IF EXISTS " + procedure + "@");
		}
		db.close();
	}

	/**
	 * All statements run in order on one Statement, each with @ replaced by the suffix.
	 */
	static void sql(String... statements) throws Exception {
		try (Statement statement = db.createStatement()) {
			for (String each : statements) {
				statement.execute(each.replace("@", S));
			}
		}
	}

	/**
	 * Column values come from getObject, with indexes starting at 1.
	 */
	static List<List<Object>> rows(String query) throws Exception {
		List<List<Object>> rows = new ArrayList<>();
		try (Statement statement = db.createStatement(); ResultSet resultSet = statement.executeQuery(query.replace("@", S))) {
			while (resultSet.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					row.add(resultSet.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Copies the contents into a HashMap, since the Map.of maps the tests pass cannot be changed.
	 */
	static Map<String, Object> run(String service, Map<String, Object> contents) {
		return TestServers.runBehindCheck(server, service, new HashMap<>(contents));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> info(Map<String, Object> result) {
		return (Map<String, Object>) result.get("INFO");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> data(Map<String, Object> result) {
		// If the run did not succeed, this fails with the whole reply as its message before
		// MAPDATA is read.
		assertEquals(true, info(result).get("RESULT_SUCCESS"), () -> result.toString());
		return (Map<String, Object>) result.get("MAPDATA");
	}

	@Test
	void initDatasourceRegistersDataSourcesWithADefaultAndQueriesByType() {
		// InitDatasource is sent directly and must succeed before the manager is read from the
		// configuration parameters.
		assertEquals(true, ServerTest.info(TestServers.send(port, "InitDatasource", new HashMap<>())).get("RESULT_SUCCESS"));
		DataSourceManager manager = ConfigParameterUtil.getDataSourceManager(server.configParameter);
		assertEquals("MAIN", manager.getDefaultDatasource().getId());
		assertNull(manager.getDataSource("BAD"));
		// MAIN has type MARIADB, so TYPED gives its MARIADB text; TYPED2 has none and falls back
		// to its DEFAULT text.
		assertEquals("SELECT 'maria' AS db", manager.getQuery("TYPED", manager.getDefaultDatasource()));
		assertEquals("SELECT 'maria' AS db", manager.createDataSelectionQuery("MAIN", "TYPED").getQuery());
		assertEquals("SELECT 'default' AS db", manager.getQuery("TYPED2", manager.getDefaultDatasource()));
		// Names come from the select list in upper case, and an alias wins over the expression:
		// count(a) as n gives N, and max(nvl(c, 0)) m gives M.
		assertArrayEquals(new String[] {"N", "B", "M"}, QueryUtil.getColumnNames("select count(a) as n, b, max(nvl(c, 0)) m from t"));
	}

	@Test
	void selectionBindsVariablesListsAndOptionalConditions() {
		// The list in IDS fills the IN clause; with NAME absent, the bracketed condition is
		// dropped and ids 1 and 3 both return.
		Map<String, Object> all = data(run("Select", Map.of("IDS", List.of(1, 3))));
		assertEquals(List.of("id", "name"), all.get("A_COLUMN"));
		assertEquals(List.of(List.of(1, "apple"), List.of(3, "plum")), all.get("A_TABLEDATA"));
		// Once NAME is given, the optional condition applies and only plum remains.
		assertEquals(List.of(List.of(3, "plum")), data(run("Select", Map.of("IDS", List.of(1, 3), "NAME", "plum"))).get("A_TABLEDATA"));
		// per database type: the MARIADB text, else DEFAULT
		assertEquals(List.of(List.of("maria")), all.get("T_TABLEDATA"));
		assertEquals(List.of(List.of("default")), all.get("U_TABLEDATA"));

		// Without IDS the run fails with RESULT_CODE_FAIL and a message naming SEL.
		Map<String, Object> unbound = info(run("Select", Map.of()));
		assertEquals("RESULT_CODE_FAIL", unbound.get("RESULT_CODE"));
		assertTrue(unbound.get("RESULT_MESSAGE").toString().contains("[SEL] selection query does not exist."));
	}

	@Test
	void mergenceRunsItsStatementForEachParameterRow() throws Exception {
		// The rows for query MERGE sit under QUERY_PARAM-MERGE, and each map fills ID and NOTE for
		// one insert.
		Map<String, Object> result = run("Merge", Map.of("QUERY_PARAM-MERGE", List.of(Map.of("ID", 11, "NOTE", "a"), Map.of("ID", 12, "NOTE", "b"))));
		assertEquals(true, info(result).get("RESULT_SUCCESS"));
		assertEquals(List.of(List.of(11, "a"), List.of(12, "b")), rows("SELECT * FROM LOG@ WHERE id IN (11, 12) ORDER BY id"));
	}

	@Test
	void setWorkerByFactoryClassRunsItsStatementsAndCountsRows() throws Exception {
		sql("INSERT INTO LOG@ VALUES (21, 'x'), (22, 'x'), (23, 'x')");
		// FROM 21 and TO 22 cover two of the three rows, so SET holds the updated-row count 2.
		assertEquals(2, data(run("Set", Map.of("NOTE", "set", "FROM", 21, "TO", 22))).get("SET"));
		assertEquals(List.of(List.of("set"), List.of("set"), List.of("x")), rows("SELECT note FROM LOG@ WHERE id IN (21, 22, 23) ORDER BY id"));
		// a statement the database refuses (the note is longer than the column) fails the run with its message
		Map<String, Object> refused = info(run("Set", Map.of("NOTE", "a note longer than twenty", "FROM", 21, "TO", 22)));
		assertEquals(List.of(false, true), List.of(refused.get("RESULT_SUCCESS"), refused.get("RESULT_MESSAGE").toString().contains("Data too long")));
	}

	@Test
	void procedureTakesInAndExpandedListValuesAndGivesOutValuesAndItsResultSet() {
		// V has param-cnt 3, so the two VALS entries fill two of v1 to v3 and the third stays
		// null, which IFNULL turns into 0. SUMS then gives 2 + 10 + 30 + 0 = 42 as TOTAL, which
		// lands under SUM.
		Map<String, Object> out = data(run("Proc", Map.of("A", 2, "VALS", List.of(Map.of("V", 10), Map.of("SEQ", 3, "V", 30)))));
		assertEquals(42, out.get("SUM"));
		assertEquals(List.of("id", "name"), out.get("ROWS_COLUMN"));
		// The cursor holds the items with id up to A = 2.
		assertEquals(List.of(List.of(1, "apple"), List.of(2, "pear")), out.get("ROWS_TABLEDATA"));
	}

	@Test
	void transactionRollsBackWhenTheRollbackCheckReadsFalse() throws Exception {
		// Each ROWS entry is one call within one transaction. N = -31 makes OK read false, so the
		// insert for 31 is rolled back as well, yet the run still reports success.
		assertEquals(true, info(run("ProcTx", Map.of("ROWS", List.of(Map.of("N", 31, "NOTE", "a"), Map.of("N", -31, "NOTE", "b"))))).get("RESULT_SUCCESS"));
		assertEquals(List.of(), rows("SELECT * FROM LOG@ WHERE id IN (31, -31)"));
		// Positive ids make OK read true, so both rows commit. A request without ROWS calls the
		// procedure once, using its top-level N and NOTE.
		run("ProcTx", Map.of("ROWS", List.of(Map.of("N", 32, "NOTE", "c"), Map.of("N", 33, "NOTE", "d"))));
		run("ProcTx", Map.of("N", 34, "NOTE", "e"));
		assertEquals(List.of(List.of(32), List.of(33), List.of(34)), rows("SELECT id FROM LOG@ WHERE id IN (32, 33, 34) ORDER BY id"));
	}

	@Test
	void runProcedureCallsTheProcedureNamedBySpId() throws Exception {
		// SP_ID must carry the suffix, since RUNS exists only under its suffixed name.
		assertEquals(true, info(run("RunProcedure", Map.of("SP_ID", "RUNS" + S))).get("RESULT_SUCCESS"));
		assertEquals(List.of(List.of("run")), rows("SELECT note FROM LOG@ WHERE id = 300"));
		// Without SP_ID the service answers RESULT_CODE_MISSING_MESSAGE.
		assertEquals("RESULT_CODE_MISSING_MESSAGE", info(run("RunProcedure", Map.of())).get("RESULT_CODE"));
	}

	@Test
	void fileDataSourceWritesATableToAFileAndLoadsItIntoAnother() throws Exception {
		// stale.old matches the delete-regex, so it must be gone after FileIn.
		Files.writeString(FILES.resolve("stale.old"), "");
		run("FileIn", Map.of());
		assertFalse(Files.exists(FILES.resolve("stale.old")));
		// The header line comes first. The DATETIME value gains a trailing .0 fraction, and the
		// decimal keeps two places.
		assertEquals("id\tname\tprice\tmade\n1\tapple\t1.50\t2024-01-02 03:04:05.0", Files.readAllLines(FILES.resolve("items.tsv")).get(0)
				+ "\n" + Files.readAllLines(FILES.resolve("items.tsv")).get(1));
		run("FileOut", Map.of());
		// FileOut loads items.tsv into COPY, which must then match ITEMS row for row.
		assertEquals(rows("SELECT * FROM ITEMS@ ORDER BY id"), rows("SELECT * FROM COPY@ ORDER BY id"));
		// a trailing empty field is loaded; a file with a bad value midway loads nothing and fails the run
		Files.writeString(FILES.resolve("logs.tsv"), "id\tnote\n41\t");
		Files.writeString(FILES.resolve("bad.tsv"), "id\tnote\n42\tok\nx\tbad");
		// The row 41 checked next shows that logs.tsv, listed before bad.tsv, stays loaded even
		// though the run fails.
		assertEquals(false, info(run("FileOut", Map.of())).get("RESULT_SUCCESS"));
		assertEquals(List.of(List.of(41, "")), rows("SELECT * FROM LOG@ WHERE id IN (41, 42)"));
		// a null cell is written as an empty field
		sql("INSERT INTO ITEMS@ VALUES (9, NULL, 9.99, NULL)");
		run("FileIn", Map.of());
		sql("DELETE FROM ITEMS@ WHERE id = 9");
		// Index 4 is the fifth line: the header, then ids 1 to 3, then id 9.
		assertEquals("9\t\t9.99\t", Files.readAllLines(FILES.resolve("items.tsv")).get(4));
	}

	@Test
	void folderCollectorReadsEverySqliteAndH2File() throws Exception {
		// One SQLite file and one H2 file, each with a one-row items table. MV_STORE=FALSE makes
		// H2 write the b.h2.db file that the sort step below touches.
		for (String url : new String[] { "jdbc:sqlite:" + DB_FILES.resolve("a.sqlite"), "jdbc:h2:" + DB_FILES.resolve("b") + ";MV_STORE=FALSE" }) {
			try (Connection file = DriverManager.getConnection(url, "", ""); Statement statement = file.createStatement()) {
				statement.execute("CREATE TABLE items (name VARCHAR(10), qty INT)");
				statement.execute("INSERT INTO items VALUES ('" + (url.contains("h2") ? "pear', 2)" : "apple', 1)"));
			}
		}
		// FQ runs on each file and their rows are combined: apple from the SQLite file and pear
		// from the H2 file.
		assertEquals(List.of(List.of("apple", 1), List.of("pear", 2)), data(run("Collect", Map.of())).get("TABLEDATA"));
		// both sorters without a step count (equal times, then names descending); each file fills the placeholders of
		// pre-, main- and post-work anew: from the request, the pre-work row (a number too) and the last file's post-work
		try (Connection file = DriverManager.getConnection("jdbc:sqlite:" + DB_FILES.resolve("c.sqlite")); Statement statement = file.createStatement()) {
			statement.execute("CREATE TABLE items (name VARCHAR(10), qty INT)");
			statement.execute("INSERT INTO items VALUES ('plum', 3)");
		}
		for (String name : new String[] { "a.sqlite", "b.h2.db", "c.sqlite" }) {
			// Gives all three files the same modification time, so the names decide the order:
			// c.sqlite, b.h2.db, a.sqlite.
			Files.setLastModifiedTime(DB_FILES.resolve(name), FileTime.fromMillis(0));
		}
		// Each row pairs a file's name with the LAST name from the previous file's post-work and
		// with n, the qty from its own pre-work. For example, pear gets prev plum from c.sqlite
		// and n 2. c.sqlite comes first in the order and adds no row.
		assertEquals(List.of(List.of("pear", "plum", 2), List.of("apple", "pear", 1)), data(run("Collect2", Map.of("TBL", "items"))).get("TABLEDATA"));
	}

	@Test
	void persistentAttributesAreKeptInSqliteUnderTheConfigPath() throws Exception {
		// The attributes store lives under the configuration path, whose directory must exist
		// first.
		Files.createDirectories(Path.of(ApplicationConstants.getConfigPath()));
		String id = "test" + S;
		assertTrue(PersistentAttributesUtil.setAttribute(id, "k", "v1"));
		// Setting an existing key again overwrites its value and still returns true.
		assertTrue(PersistentAttributesUtil.setAttribute(id, "k", "v2"));
		assertEquals("v2", PersistentAttributesUtil.getAttribute(id, "k"));
		assertTrue(PersistentAttributesUtil.removeAttribute(id, "k"));
		// A removed key reads back as null.
		assertNull(PersistentAttributesUtil.getAttribute(id, "k"));
	}
}
