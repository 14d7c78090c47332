/*
 * Resolves an opaque bearer token by letting Spring's introspection client query the configured
 * endpoint with the client credentials, then rebuilding the result: the name is taken from the
 * profileId attribute and authorities are derived only from the scope attribute, so any
 * authorities the delegate computed are dropped.
 */
package de.braretix.notificationservice.security.oAuth

import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector

/**
 * Wraps Spring's opaque token introspector and keeps its attributes, but replaces the principal name and
 * authorities.
 */
class JustOpaqueTokenIntrospector(
    introspectionUri: String,
    clientId: String,
    clientSecret: String
) : OpaqueTokenIntrospector {
    private val delegate: OpaqueTokenIntrospector = SpringOpaqueTokenIntrospector(
        introspectionUri,
        clientId,
        clientSecret
    )

    override fun introspect(token: String): OAuth2AuthenticatedPrincipal {
        val principal = delegate.introspect(token)
        // Null when the introspection response carries no profileId attribute.
        val profileId = principal.getAttribute<String>("profileId")
        return DefaultOAuth2AuthenticatedPrincipal(profileId, principal.attributes, extractAuthorities(principal))
    }

    /**
     * For scope [read, write] this yields SCOPE_read and SCOPE_write; an absent scope attribute
     * gives an empty list, so the principal has no authorities.
     */
    private fun extractAuthorities(principal: OAuth2AuthenticatedPrincipal): List<GrantedAuthority> =
        (principal.getAttribute<List<String>>("scope") ?: emptyList())
            .map { "SCOPE_$it" }
            .map(::SimpleGrantedAuthority)
            .toList()
}
