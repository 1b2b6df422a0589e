/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.util.script;

import java.io.File;

import org.python.util.PythonInterpreter;

/**
 * Runs a Jython script file found under the script path.
 */
public abstract class CommonScriptExecutor {
	private PythonInterpreter interpreter;

	protected abstract ModificationObserver getModificationObserver(String scriptFilePath);

	protected abstract String getScriptPath();

	protected abstract String getDefaultScriptPath();

	/**
	 * Called with a new interpreter before each run, to set the script's variables.
	 */
	protected abstract void setInternalInterpreterValues();

	protected PythonInterpreter getInterpreter() {
		return interpreter;
	}

	public void executeScript(String fileName) {
		File file = new File(getScriptPath(), fileName);
		if (!file.isFile()) {
			file = new File(getDefaultScriptPath(), fileName);
		}
		try (PythonInterpreter newInterpreter = new PythonInterpreter()) {
			interpreter = newInterpreter;
			setInternalInterpreterValues();
			interpreter.execfile(file.getPath());
		}
	}
}
