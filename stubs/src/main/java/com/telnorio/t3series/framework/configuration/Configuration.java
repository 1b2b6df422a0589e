/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.framework.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * One XML element (or none, for an empty configuration) read through names.
 */
public class Configuration {
	protected final Element element;

	Configuration(Element element) {
		this.element = element;
	}

	public Configuration getChild(String name) {
		return new Configuration(element == null ? null : element.getChild(name));
	}

	public Configuration[] getChildren(String name) {
		return wrap(element == null ? Collections.<Element>emptyList() : element.getChildren(name));
	}

	public Configuration[] getChildren() {
		return wrap(element == null ? Collections.<Element>emptyList() : element.getChildren());
	}

	private static Configuration[] wrap(List<Element> elements) {
		return elements.stream().map(Configuration::new).toArray(Configuration[]::new);
	}

	public boolean hasChild(String name) {
		return element != null && element.getChild(name) != null;
	}

	public String getName() {
		return element == null ? null : element.getName();
	}

	public String getValue(String defaultValue) {
		String text = element == null ? "" : element.getTextTrim();
		return text.isEmpty() ? defaultValue : text;
	}

	public String getAttribute(String name) {
		return getAttribute(name, null);
	}

	public String getAttribute(String name, String defaultValue) {
		return element == null ? defaultValue : element.getAttributeValue(name, defaultValue);
	}

	public int getAttributeAsInteger(String name, int defaultValue) {
		String value = getAttribute(name);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getAttributeAsBoolean(String name, boolean defaultValue) {
		String value = getAttribute(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public Map<String, String> getAttributes() {
		Map<String, String> attributes = new LinkedHashMap<>();
		if (element != null) {
			for (Attribute attribute : element.getAttributes()) {
				attributes.put(attribute.getName(), attribute.getValue());
			}
		}
		return attributes;
	}

	public boolean isEmpty() {
		return element == null || (element.getChildren().isEmpty() && element.getAttributes().isEmpty()
				&& element.getTextTrim().isEmpty());
	}

	/**
	 * Attributes as Strings, a child as a Map or, when repeated, a List of Maps, and non-blank text
	 * under the element's own name. A fresh map on each call.
	 */
	public Map<String, Object> toMap() {
		return element == null ? new HashMap<>() : toMap(element);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Element element) {
		Map<String, Object> map = new HashMap<>();
		for (Attribute attribute : element.getAttributes()) {
			map.put(attribute.getName(), attribute.getValue());
		}
		for (Element child : element.getChildren()) {
			Map<String, Object> childMap = toMap(child);
			Object previous = map.get(child.getName());
			if (previous instanceof List) {
				((List<Object>) previous).add(childMap);
			} else if (previous instanceof Map) {
				map.put(child.getName(), new ArrayList<>(List.of(previous, childMap)));
			} else {
				map.put(child.getName(), childMap);
			}
		}
		String text = element.getTextTrim();
		if (!text.isEmpty()) {
			map.put(element.getName(), text);
		}
		return map;
	}

	public Configuration cloneConfiguration() {
		return new MutableConfiguration(element == null ? new Element("configuration") : element.clone());
	}

	/**
	 * Static helpers over the maps of toMap() and hand-built maps of the same shape.
	 */
	public static class ConfigurationMapUtil {
		private ConfigurationMapUtil() {
		}

		/**
		 * A Map value gives one child, a List its items; a List parent collects from each item.
		 */
		public static List<Object> children(Object parent, String name) {
			List<Object> children = new ArrayList<>();
			if (parent instanceof List) {
				for (Object item : (List<?>) parent) {
					children.addAll(children(item, name));
				}
			} else if (parent instanceof Map) {
				Object value = ((Map<?, ?>) parent).get(name);
				if (value instanceof List) {
					children.addAll((List<?>) value);
				} else if (value != null) {
					children.add(value);
				}
			}
			return children;
		}

		public static Object firstChild(Object parent, String name) {
			List<Object> children = children(parent, name);
			return children.isEmpty() ? null : children.get(0);
		}

		/**
		 * The text or attribute under name; a String element is its own value.
		 */
		public static String value(Object element, String name) {
			if (element instanceof String) {
				return (String) element;
			}
			if (element instanceof Map) {
				Object value = ((Map<?, ?>) element).get(name);
				if (value instanceof String) {
					return (String) value;
				}
				if (value instanceof Map) {
					return value(value, name);
				}
			}
			return "";
		}

		/**
		 * The first of the names that is present.
		 */
		public static String attribute(Object element, String... names) {
			if (element instanceof Map) {
				for (String name : names) {
					Object value = ((Map<?, ?>) element).get(name);
					if (value instanceof String) {
						return (String) value;
					}
				}
			}
			return "";
		}

		public static String firstChildValue(Object parent, String name) {
			return value(firstChild(parent, name), name);
		}
	}
}
