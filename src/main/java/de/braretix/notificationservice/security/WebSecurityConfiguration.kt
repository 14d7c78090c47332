/*
 * Builds the HTTP security chain with stateless sessions, CSRF disabled, a JWT filter placed after
 * the pre-authenticated filter slot, and authentication required on every path except four
 * internal path patterns, which are open without credentials. The JWT filter is told to ignore
 * only the monitoring pattern, while authorization permits all four patterns.
 */
package de.braretix.notificationservice.security

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.verifier.JwtVerifier

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher

@EnableWebSecurity
@Configuration
class WebSecurityConfiguration {

    @Bean
    fun configureSecurity(http: HttpSecurity, jwtVerifier: JwtVerifier): SecurityFilterChain {
        // Monitoring requests are exempt from the JWT filter, e.g. /internal/monitoring/health
        // matches the pattern and is skipped, while /internal/notification/x is not in the
        // filter's ignore list.
        val jwt = JwtAuthenticationProcessingFilter(jwtVerifier)
                .applyIgnoreFilterMatcher { PathPatternRequestMatcher.withDefaults().matcher(MONITORING_RESOURCE).matches(it) }

        // No HTTP session is created, so each request must carry its own token; CSRF is disabled
        // to match stateless token calls.
        http.sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
                .exceptionHandling(Customizer.withDefaults())
                .anonymous(Customizer.withDefaults())
                .csrf { it.disable() }
                .headers { it.cacheControl(Customizer.withDefaults()) }
                .authorizeHttpRequests {
                    it.requestMatchers(MONITORING_RESOURCE).permitAll()
                    it.requestMatchers(OPENAPI_RESOURCE).permitAll()
                    it.requestMatchers(MOBILE_PUSH_TOKEN_MIGRATION_RESOURCE).permitAll()
                    it.requestMatchers(INTERNAL_RESOURCE).permitAll()
                    // Rules are checked in order, so the permitAll patterns must stay above this
                    // catch-all, which rejects anonymous and remember-me logins.
                    it.anyRequest().fullyAuthenticated()
                }
                .addFilterAfter(jwt, AbstractPreAuthenticatedProcessingFilter::class.java)
        return http.build()
    }


    companion object {
        /**
         * The trailing double star matches the path and all its sub-paths.
         */
        private const val MONITORING_RESOURCE = "/internal/monitoring/**"
        private const val OPENAPI_RESOURCE = "/internal/openapi/**"
        private const val MOBILE_PUSH_TOKEN_MIGRATION_RESOURCE = "/internal/mobile-push-token-migration/**"
        private const val INTERNAL_RESOURCE = "/internal/notification/**"
    }
}
