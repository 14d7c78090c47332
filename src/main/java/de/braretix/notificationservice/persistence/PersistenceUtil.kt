package de.braretix.notificationservice.persistence

/**
 * maximum number of parameters in an SQL IN clause
 */
const val MAX_IN_CLAUSE_PARAMS = 1000
