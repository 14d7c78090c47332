/*
 * Starts the full context and checks that the changelog table holds at least one applied entry.
 */
package de.braretix.notificationservice

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class ApplicationContextTest : IntegrationTest() {
    @Test
    fun `the context starts on the applied changelog`() {
        assertThat(jdbc.queryForObject("SELECT count(*) FROM databasechangelog", Int::class.java)).isPositive()
    }
}
