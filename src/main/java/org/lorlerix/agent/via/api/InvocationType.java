package org.lorlerix.agent.via.api;

/**
 * Where an invocation of a trace stands: in the project itself or in one of its libraries.
 */
public enum InvocationType {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering changes both.
	 */
	APPLICATION, EXTENSION
}
