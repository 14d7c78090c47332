package de.braretix.notificationservice.model;

/**
 * The position of a shard within the cluster.
 *
 */
public enum ClusterPosition {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering the constants changes them.
	 */
	PRIMARY, SECONDARY;
}
