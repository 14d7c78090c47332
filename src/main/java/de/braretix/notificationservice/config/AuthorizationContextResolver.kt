/*
 * Builds an AuthorizationContext for controller parameters of that exact type from the
 * authentication held in the thread's SecurityContextHolder. resolveArgument accepts only a
 * JwtAuthenticationToken, taking the profile ID from its principal, the tenant ID from the
 * "tenantId" custom claim and the locale from the request. No authentication, any other token
 * type, a missing claim or an unparsable ID all end in UnauthorizedException. Unexpected token
 * types and unparsable IDs are also logged as warnings.
 */
package de.braretix.notificationservice.config

import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.notificationservice.NotificationServiceConfiguration
import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.exception.UnauthorizedException
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.persistence.model.ProfileId
import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.LocaleResolver

/**
 * Resolves [AuthorizationContext]s appearing in the parameter list of a controller method.
 */
class AuthorizationContextResolver(
    private val localeResolver: LocaleResolver,
) : HandlerMethodArgumentResolver {
    /**
     * Compares classes exactly, so a parameter typed as a subclass of AuthorizationContext is not
     * resolved here.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean = AuthorizationContext::class.java == parameter.parameterType

    override fun resolveArgument(parameter: MethodParameter,
                                 mavContainer: ModelAndViewContainer?,
                                 webRequest: NativeWebRequest,
                                 binderFactory: WebDataBinderFactory?): AuthorizationContext {
        val securityContext = SecurityContextHolder.getContext()
        val authentication: Authentication? = securityContext.authentication
        if (authentication != null) {
            if (authentication is JwtAuthenticationToken) {
                // Arguments are evaluated in order, so a bad profile ID throws before the tenant
                // claim is ever read.
                return AuthorizationContext(
                    getProfileId(authentication),
                    getTenantId(authentication),
                    resolveLocale(webRequest)
                )
            } else {
                LOG.warn("We received an unknown type of authentication: ${authentication.javaClass.name}")
                throw UnauthorizedException("An error occurred authorizing your request.")
            }
        }
        // Reached only when no authentication is set at all.
        throw UnauthorizedException("You must be logged in to perform this request")
    }

    private fun getProfileId(token: JwtAuthenticationToken): ProfileId =
        runCatching {
            // Any exception from the ProfileId constructor becomes UnauthorizedException, and the
            // cause itself is not logged.
            ProfileId(token.principal)
        }.getOrElse  {
            LOG.warn("We received an unparsable profile ID: '${token.principal}'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }

    private fun getTenantId(token: JwtAuthenticationToken): TenantId {
        // A missing claim is rejected without a log entry. A non-string value is parsed through
        // its toString form.
        val tenantAttribute = token.customJwtClaims["tenantId"]
                ?: throw UnauthorizedException("You must be logged in a valid tenant")
        runCatching {
            // This return leaves getTenantId directly, so getOrElse runs only when parsing throws.
            return TenantId.fromCanonicalId(tenantAttribute.toString())
        }.getOrElse {
            LOG.warn("We received an unparsable tenant ID: '${tenantAttribute}'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun resolveLocale(webRequest: NativeWebRequest): Locale {
        // Yields null for requests that are not servlet-based, which then get the default locale.
        val nativeRequest = webRequest.getNativeRequest(HttpServletRequest::class.java)
        if (nativeRequest != null) {
            // The default also covers a resolver that returns null.
            return localeResolver.resolveLocale(nativeRequest) ?: NotificationServiceConfiguration.DEFAULT_LOCALE
        }
        return NotificationServiceConfiguration.DEFAULT_LOCALE
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(AuthorizationContextResolver::class.java)
    }
}
