/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.framework.configuration;

import org.jdom2.Element;

/**
 * A configuration of its own (a copy) that takes more children.
 */
public class MutableConfiguration extends Configuration {
	MutableConfiguration(Element element) {
		super(element);
	}

	public void addChild(Configuration child) {
		if (child.element != null) {
			element.addContent(child.element.clone());
		}
	}
}
