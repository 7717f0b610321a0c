package org.lorlerix.agent.via.api;

import java.util.LinkedList;
import java.util.List;

/**
 * A vulnerable element that the project reaches, with the traces that reach it.
 */
public class VulnerableElement {
	private final String element;
	/**
	 * Starts empty and is never null. Callers add traces through the live list that
	 * getVulnerabilityTraces returns.
	 */
	private final List<VulnerabilityTrace> vulnerabilityTraces = new LinkedList<>();

	public VulnerableElement(String element) {
		this.element = element;
	}

	public String getElement() {
		return element;
	}

	public List<VulnerabilityTrace> getVulnerabilityTraces() {
		return vulnerabilityTraces;
	}
}
