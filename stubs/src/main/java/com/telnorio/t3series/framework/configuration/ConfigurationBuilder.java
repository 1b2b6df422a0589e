/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.framework.configuration;

import com.telnorio.t3series.framework.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class ConfigurationBuilder {

	public Configuration empty() {
		return new Configuration(null);
	}

	/**
	 * Parses every *.xml file of the folder, sorted by name, and merges the children of their root
	 * elements under one root.
	 */
	public Configuration buildDir(String dirPath) throws JDOMException, IOException, ConfigurationException {
		File[] files = new File(dirPath).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null) {
			throw new ConfigurationException("not a configuration folder: " + dirPath);
		}
		Arrays.sort(files);
		Element root = new Element("configuration");
		for (File file : files) {
			List<Element> children = new ArrayList<>(parse(file).getChildren());
			for (Element child : children) {
				root.addContent(child.detach());
			}
		}
		return new Configuration(root);
	}

	public Configuration build(String filePath) throws JDOMException, IOException {
		return new Configuration(parse(new File(filePath)));
	}

	private static Element parse(File file) throws JDOMException, IOException {
		return new SAXBuilder().build(file).getRootElement();
	}
}
