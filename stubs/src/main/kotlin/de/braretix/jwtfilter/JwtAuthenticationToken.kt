// Stand-in for the maker's JWT filter library (not served by any registry), written from the
// service's calls.
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken

/**
 * An authenticated token's subject and its claims beyond the registered ones.
 */
class JwtAuthenticationToken(
    private val subject: String,
    val customJwtClaims: Map<String, Any>,
) : AbstractAuthenticationToken(emptyList()) {
    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): String = subject

    override fun getCredentials(): Any? = null
}
