// Stand-in for the maker's JWT filter library (not served by any registry), written from the
// service's calls: authenticates a request by its bearer token.
package de.braretix.jwtfilter

import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpHeaders
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.context.RequestAttributeSecurityContextRepository
import org.springframework.web.filter.OncePerRequestFilter

/**
 * A valid `Authorization: Bearer` token authenticates the request as its subject; an invalid or
 * missing one leaves it unauthenticated. Requests the ignore matcher accepts are not looked at.
 */
class JwtAuthenticationProcessingFilter(private val verifier: JwtVerifier) : OncePerRequestFilter() {
    private var ignoreMatcher: (HttpServletRequest) -> Boolean = { false }
    private val contextRepository = RequestAttributeSecurityContextRepository()

    fun applyIgnoreFilterMatcher(matcher: (HttpServletRequest) -> Boolean): JwtAuthenticationProcessingFilter =
        apply { ignoreMatcher = matcher }

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        val header = request.getHeader(HttpHeaders.AUTHORIZATION)
        if (!ignoreMatcher(request) && header != null && header.startsWith(BEARER)) {
            runCatching { verifier.verify(header.removePrefix(BEARER).trim()) }
                .onSuccess { claims ->
                    // kept in the request, so that its error dispatch is authenticated too
                    val context = SecurityContextHolder.createEmptyContext()
                    context.authentication = JwtAuthenticationToken(claims.subject, claims.claims - REGISTERED_CLAIMS)
                    SecurityContextHolder.setContext(context)
                    contextRepository.saveContext(context, request, response)
                }
                .onFailure { logger.debug("Rejected JWT", it) }
        }
        chain.doFilter(request, response)
    }

    private companion object {
        const val BEARER = "Bearer "
        val REGISTERED_CLAIMS = setOf("sub", "iat", "exp", "nbf", "iss", "aud", "jti")
    }
}
