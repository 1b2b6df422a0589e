/*
 * Starts a GreenMail SMTP server, a temporary folder of shell scripts and a Jython script, and
 * then server S6, whose services wrap JythonExecutor, CommandExecutorWorker and
 * CommandRuntimeWorker. The shell scripts append their arguments to a shared log file, so the
 * command tests compare the log text that a run leaves behind. The mail test runs SendEmail and
 * inspects what GreenMail received. Each service is run behind the licence check, and only the
 * reply's INFO map is returned. The restart test launches this class's main in a child JVM and
 * waits for server.sh to write its marker file.
 */
package com.telnorio.t3simpleserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telnorio.t3simpleserver.common.ApplicationConstants;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mail, scripts and commands behind the licence check, and RestartServer in a child process. */
class MailScriptCommandTest {
	/**
	 * Declared before mail so that the port is set when the static initialiser builds GreenMail,
	 * since static fields initialise in textual order.
	 */
	static int mailPort = TestServers.freePort();
	static GreenMail mail = new GreenMail(new ServerSetup(mailPort, "localhost", "smtp"));
	/**
	 * Holds the scripts, the shared log file and the mail attachment.
	 */
	static Path dir;
	static T3SimpleServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// The account me@localhost with password secret matches the sender credentials that the
		// mail test sends.
		mail.start();
		mail.setUser("me@localhost", "me@localhost", "secret");
		dir = Files.createTempDirectory("t3commands");
		// $* joins the arguments with spaces, so a call with "one two" appends the line "[one
		// two]" to the log next to the script.
		script(dir.resolve("log.sh"), "#!/bin/sh\necho \"[$*]\" >> \"$(dirname \"$0\")/log\"\n");
		// exec makes the process itself sleep for 5 s, well past the 1 s timeout of the Slow
		// service.
		script(dir.resolve("slow.sh"), "#!/bin/sh\nexec sleep 5\n");
		// This copy lies in a folder named like its file and writes through an absolute path,
		// because dirname $0 would point into that subfolder.
		script(Files.createDirectories(dir.resolve("log.sh.d")).resolve("log.sh"), "#!/bin/sh\necho \"[$*]\" >> " + dir + "/log\n");
		Path scripts = Files.createDirectories(Path.of(ApplicationConstants.PATH_HOME, "script"));
		// With IN "hello" and the variable GREETING " world", the script sets OUT to "hello
		// world".
		Files.writeString(scripts.resolve("t6.py"), "parameter['OUT'] = parameter['IN'] + GREETING\n");
		// Shared working folder and target file for each execute entry of the Runtime service.
		String log = "<working-dir>" + dir + "/</working-dir><target-file>log.sh</target-file>";
		// Configures one mail server on the GreenMail port and declares the services; none.py and
		// none.sh are never created, so NoScript and Missing fail.
		server = TestServers.start("S6", TestServers.configFolder(TestServers.NO_PLATFORM,
				"<mail-servers><mail-server id=\"local\" host-name=\"localhost\" smpt-port=\"" + mailPort
						+ "\" ssl-connect=\"false\" start-tls=\"false\"/></mail-servers>",
				"<services>" + service("Script", "JythonExecutor",
						"<script-path>t6.py</script-path><variables><variable id=\"GREETING\" value=\" world\"/></variables>")
						+ service("NoScript", "JythonExecutor", "<script-path>none.py</script-path>")
						+ service("Run", "CommandExecutorWorker", "<engine-path>" + dir + "/log.sh one two</engine-path>")
						+ service("Slow", "CommandExecutorWorker",
								"<engine-path>" + dir + "/slow.sh</engine-path><process-timeout-sec>1</process-timeout-sec>")
						+ service("Missing", "CommandExecutorWorker", "<engine-path>" + dir + "/none.sh</engine-path>")
						+ service("Runtime", "CommandRuntimeWorker",
								"<execute id=\"b\" step=\"2\">" + log + "<parameters><parameter param-key=\"WHO\"/></parameters></execute>"
										+ "<execute id=\"c\" step=\"1\">" + log + "<parameters><parameter param-key=\"MODE\"/>"
										+ "<parameter param-key=\"NONE\"/><parameter param-key=\"WHO\"/></parameters><conditions>"
										+ "<condition param-key=\"MODE\" param-value=\"go\"/></conditions></execute>"
										+ "<execute id=\"a\" step=\"1\">" + log + "<parameters><parameter param-key=\"MODE\"/></parameters>"
										+ "<conditions><condition param-key=\"MODE\" operator=\"notEqual\" param-value=\"go\"/></conditions></execute>")
						+ service("OldRuntime", "CommandRuntimeWorker", "<engine-path>" + dir + "/log.sh.d/log.sh</engine-path>")
						+ "</services>"),
				TestServers.freePort());
	}

	@AfterAll
	static void stopMail() {
		mail.stop();
	}

	static void script(Path file, String text) throws Exception {
		Files.writeString(file, text);
		// The shebang scripts have to be executable to run; the boolean this call returns is
		// ignored.
		file.toFile().setExecutable(true);
	}

	/**
	 * Wraps one worker with the given body as step 1 of a service.
	 */
	static String service(String id, String worker, String body) {
		return "<service id=\"" + id + "\"><workers><worker id=\"" + worker + "\" step=\"1\">" + body + "</worker></workers></service>";
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> run(String service, Map<String, Object> contents) {
		// Only INFO is returned; callers read any other output from the contents map they passed
		// in, which the service may change.
		return (Map<String, Object>) TestServers.runBehindCheck(server, service, contents).get("INFO");
	}

	/** Runs a service and gives the lines the commands logged. */
	static String logged(String service, Map<String, Object> contents) throws Exception {
		// The log is deleted first so only this run's lines are read; a run that logs nothing
		// leaves no file, and readString then throws.
		Files.deleteIfExists(dir.resolve("log"));
		assertEquals(true, run(service, contents).get("RESULT_SUCCESS"));
		return Files.readString(dir.resolve("log"));
	}

	@Test
	void sendEmailMailsEachRecipientWithTheAttachment() throws Exception {
		Path attachment = Files.writeString(dir.resolve("report.txt"), "numbers");
		// A HashMap so that TO_USER_ADDRESS can be removed later; two recipients separated by "; "
		// lead to two received messages.
		Map<String, Object> contents = new HashMap<>(Map.of("FROM_USER_ADDRESS", "me@localhost", "FROM_USER_PASSWORD", "secret",
				"TO_USER_ADDRESS", "a@localhost; b@localhost", "TITLE", "Report", "CONTENT", "See the file.",
				"ATTACHED", attachment.toString()));
		assertEquals(true, run("SendEmail", contents).get("RESULT_SUCCESS"));

		// GreenMail keeps every received message, one per recipient, so the count is 2.
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("Report", received[0].getSubject());
		// The body is multipart: the text comes first and the attached file second, under its file
		// name.
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		assertEquals("See the file.", parts.getBodyPart(0).getContent());
		assertEquals("report.txt", parts.getBodyPart(1).getFileName());
		assertEquals("numbers", parts.getBodyPart(1).getContent());

		contents.remove("TO_USER_ADDRESS");
		// With no recipient, SendEmail answers RESULT_CODE_MISSING_MESSAGE.
		assertEquals("RESULT_CODE_MISSING_MESSAGE", run("SendEmail", contents).get("RESULT_CODE"));
	}

	@Test
	void jythonScriptReadsParameterAndVariablesAndWritesBack() {
		Map<String, Object> contents = new HashMap<>(Map.of("IN", "hello"));
		assertEquals(true, run("Script", contents).get("RESULT_SUCCESS"));
		// The script wrote OUT into the same map that was passed in as contents.
		assertEquals("hello world", contents.get("OUT"));

		Map<String, Object> info = run("NoScript", new HashMap<>());
		assertEquals(false, info.get("RESULT_SUCCESS"));
		// A missing script fails with a message that starts with its path.
		assertTrue(((String) info.get("RESULT_MESSAGE")).startsWith("script exception occur: none.py"));
	}

	/** The engine path may carry arguments; a wait that is interrupted fails. */
	@Test
	void commandExecutorRunsTimesOutAndNeedsItsFile() throws Exception {
		// The words after the path in engine-path reach the script as its arguments.
		assertEquals("[one two]\n", logged("Run", new HashMap<>()));
		// The 1 s process timeout ends the 5 s sleep and gives this message.
		assertEquals("Fail to execute engine", run("Slow", new HashMap<>()).get("RESULT_MESSAGE"));
		assertEquals("Can not find file : " + dir + "/none.sh", run("Missing", new HashMap<>()).get("RESULT_MESSAGE"));
		// With the flag set before the run, the wait for the process fails, and the flag must
		// still be set afterwards; Thread.interrupted also clears it so later tests on this thread
		// are not hit.
		Thread.currentThread().interrupt();
		assertEquals(false, run("Slow", new HashMap<>()).get("RESULT_SUCCESS"));
		assertTrue(Thread.interrupted());
	}

	/** Conditions choose the entries, steps order them, message values are their arguments; an engine-path may lie in a folder named like its file. */
	@Test
	void commandRuntimeRunsMatchingEntriesInStepOrder() throws Exception {
		// MODE go: at step 1 only entry c matches, logging MODE and WHO while the absent NONE adds
		// nothing, which gives "[go me]". Step 2's entry b then logs "[me]".
		assertEquals("[go me]\n[me]\n", logged("Runtime", new HashMap<>(Map.of("MODE", "go", "WHO", "me"))));
		// MODE stop: entry a matches instead of c and logs "[stop]", and b again logs "[me]".
		assertEquals("[stop]\n[me]\n", logged("Runtime", new HashMap<>(Map.of("MODE", "stop", "WHO", "me"))));
		// The engine-path form passes no arguments, so the copy in log.sh.d logs "[]".
		assertEquals("[]\n", logged("OldRuntime", new HashMap<>(Map.of("MODE", "go"))));
	}

	/** The restart test's child process: a server that runs RestartServer behind the licence check. */
	public static void main(String[] args) {
		// args[0] is the configuration folder; the test expects this process to exit with code 0
		// after RestartServer.
		TestServers.runBehindCheck(TestServers.start("R1", Path.of(args[0]), TestServers.freePort()), "RestartServer", new HashMap<>());
	}

	/** RestartServer exits the server's process and runs ./server.sh from its folder. */
	@Test
	void restartServerExitsAndRunsServerSh() throws Exception {
		Path home = TestServers.configFolder(TestServers.NO_PLATFORM);
		// The script writes into its working folder, which is home, because the child JVM is
		// started there.
		script(home.resolve("server.sh"), "#!/bin/sh\necho back > restarted\n");
		// Uses the same Java binary and classpath, so the child can run this class's main.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), MailScriptCommandTest.class.getName(), home.toString()).directory(home.toFile()).inheritIO().start();
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
		Path restarted = home.resolve("restarted");
		// The marker may appear after the child has exited, so this polls for up to 100 × 100 ms =
		// 10 s until the file exists and is not empty.
		for (int i = 0; i < 100 && (!Files.exists(restarted) || Files.size(restarted) == 0); i++) {
			Thread.sleep(100);
		}
		assertEquals("back\n", Files.readString(restarted));
	}
}
