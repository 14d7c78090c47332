/*
 * Type tags written before the comma in ProfileId and UserGroupId strings.
 */
package de.braretix.notificationservice.persistence.model;

public enum IdType {
  USER_GROUP,
  PROFILE,
}
