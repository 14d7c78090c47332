/*
 * Tells whether an EntityManager is backed by Hibernate using a PostgreSQL dialect.
 */
package de.braretix.notificationservice.util

import jakarta.persistence.EntityManager
import org.hibernate.dialect.PostgreSQLDialect
import org.hibernate.internal.SessionImpl

/**
 * Any delegate other than SessionImpl yields false before the cast runs.
 */
fun EntityManager.isPostgres(): Boolean {
    return this.delegate is SessionImpl
            && (this.delegate as SessionImpl).sessionFactory
        .getJdbcServices()
        .dialect is PostgreSQLDialect
}
