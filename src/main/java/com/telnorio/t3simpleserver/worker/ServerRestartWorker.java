/*
 * Stops the JVM with System.exit and, unless it runs under a wrapper main class, first registers a
 * shutdown hook that launches a restart script. configure reads the script's base name from
 * "script-file". work detects the wrapper from the first token of sun.java.command, and getCommand
 * picks a .cmd or .sh launch for the OS.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ServerRestartWorker class is used to restart the server.
 *
 */
public class ServerRestartWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(ServerRestartWorker.class);
	private static final String SUN_JAVA_COMMAND = "sun.java.command";

	/**
	 * wrapper support
	 */
	private static final String WRAPPER_MAIN_CLASS = "org.rzo.yajsw.app.WrapperJVMMain";

	private static final String SCRIPT_FILE = "script-file";

	private String scriptFile;

	/* (non-Javadoc)
	 * @see com.telnorio.t3series.service.WorkerFactory#createWorker()
	 */
	@Override
	public WorkerInterface createWorker() {
		return new ServerRestartWorker();
	}

	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		super.configure(configParams);

		this.scriptFile = Configuration.ConfigurationMapUtil.firstChildValue(configParams, SCRIPT_FILE);
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameter) {
		try {
			// sun.java.command holds the main class followed by its arguments, so token 0 is the
			// main class. If the property is absent, the resulting exception is caught below and
			// reported as FAIL.
			String[] command = System.getProperty(SUN_JAVA_COMMAND).split(" ");

			boolean useWrapper = command[0].equals(WRAPPER_MAIN_CLASS);

			if (!useWrapper) {
				// 종료 후 재시작 스크립트 실행
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						try {
							File file = new File(System.getProperty("user.dir"));
							Runtime.getRuntime().exec(getCommand(scriptFile), null, file);
						} catch (IOException e) {
							logger.warn(ExceptionUtils.getStackTrace(e));
						}
					}
				});
			}

			// The result is set before exit because System.exit does not return normally; the
			// return below is reached only through the catch.
			this.setSuccess(true);
			this.setResultCode("RESULT_CODE_SUCCESS");
			this.setResultMessage("SUCCESS");

			logger.info("Server stop...");
			System.exit(0);

		} catch (Exception e) {
			this.setSuccess(false);
			this.setResultCode("RESULT_CODE_FAIL");
			this.setResultMessage("FAIL");
			logger.warn(ExceptionUtils.getStackTrace(e));
		}

		return parameter;
	}

	private String[] getCommand(String scriptFile) {
		// OS 마다 다르게 처리
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.startsWith("windows")) {
			// For example, with scriptFile "restart" Windows runs "cmd.exe /c start restart.cmd",
			// and other systems run "/bin/sh -c ./restart.sh" relative to user.dir.
			return new String[]{"cmd.exe", "/c", "start", scriptFile + ".cmd"};
		} else {
			return new String[]{"/bin/sh", "-c", "./" + scriptFile + ".sh"};
		}
	}
}
