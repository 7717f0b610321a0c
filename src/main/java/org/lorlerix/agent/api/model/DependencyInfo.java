/*
 * A mutable node of the dependency tree. artifactId, sha1 and systemPath are set only by the
 * constructor. Scope and children have setters. The analysis stores its
 * VulnerabilityAnalysisResult back on the node.
 */
package org.lorlerix.agent.api.model;

import java.util.Collection;
import java.util.LinkedList;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

/**
 * A library of the analysed project, with the libraries it depends on; its system path is the
 * library's package.json.
 */
public class DependencyInfo {
	private String artifactId;
	private String sha1;
	private String systemPath;
	private String scope;
	private Collection<DependencyInfo> children = new LinkedList<>();
	private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

	public DependencyInfo() {
	}

	public DependencyInfo(String artifactId, String sha1, String systemPath) {
		this.artifactId = artifactId;
		this.sha1 = sha1;
		this.systemPath = systemPath;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getSha1() {
		return sha1;
	}

	public String getSystemPath() {
		return systemPath;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public Collection<DependencyInfo> getChildren() {
		// A null field is replaced with an empty list, so a recursive walk over children never
		// meets null.
		if (children == null) {
			children = new LinkedList<>();
		}
		return children;
	}

	public void setChildren(Collection<DependencyInfo> children) {
		// Copies the given collection, so later changes to the caller's collection do not reach
		// this node. Null is refused, since LinkedList's copy constructor throws on it.
		this.children = new LinkedList<>(children);
	}

	public VulnerabilityAnalysisResult getVulnerabilityAnalysisResult() {
		return vulnerabilityAnalysisResult;
	}

	public void setVulnerabilityAnalysisResult(VulnerabilityAnalysisResult vulnerabilityAnalysisResult) {
		this.vulnerabilityAnalysisResult = vulnerabilityAnalysisResult;
	}
}
