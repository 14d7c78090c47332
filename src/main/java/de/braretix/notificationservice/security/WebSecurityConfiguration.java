/*
 * Sets up request security for the service: no HTTP sessions, public Swagger and monitoring paths,
 * and full authentication on every other request. configure builds the JWT filter from the
 * injected verifier and gives it a monitoring-path matcher as its ignore matcher. It places a Toro
 * OAuth filter before Spring's pre-authentication filter slot and the JWT filter after it, so an
 * OAuth token is checked before a JWT.
 */
package de.braretix.notificationservice.security;

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter;
import de.braretix.jwtfilter.verifier.JwtVerifier;
import de.braretix.notificationservice.security.filter.ToroOAuthFilter;
import de.braretix.notificationservice.security.oAuth.RemoteTokenService;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Stateless HTTP security configuration. Swagger and monitoring resources are public, every other request has to be
 * authenticated either by a Toro OAuth2 token or by a JWT.
 */
@Configuration
@EnableWebSecurity
@ParametersAreNonnullByDefault
public class WebSecurityConfiguration extends WebSecurityConfigurerAdapter {
    private final JwtVerifier _jwtVerifier;
    private final RemoteTokenService _remoteTokenService;

    @Autowired
    public WebSecurityConfiguration(final JwtVerifier jwtVerifier, final RemoteTokenService remoteTokenService) {
        // Passing true disables the adapter's default configuration, so only what configure sets
        // up applies.
        super(true);
        _jwtVerifier = jwtVerifier;
        _remoteTokenService = remoteTokenService;
    }

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        final String[] swaggerResources = {"/v3/api-docs/**", "/swagger-ui/**"};
        final String monitoringResources = "/internal/monitoring/**";

        JwtAuthenticationProcessingFilter jwt = new JwtAuthenticationProcessingFilter(_jwtVerifier);
        final AntPathRequestMatcher matcher = new AntPathRequestMatcher(monitoringResources);
        // The same monitoring pattern is also declared permitAll below, so the JWT filter and the
        // authorization rules treat these paths alike.
        jwt.applyIgnoreFilterMatcher(request -> matcher.matches(request));

        // Anonymous tokens let unauthenticated requests reach the permitAll paths, while
        // fullyAuthenticated rejects anonymous and remember-me logins everywhere else. The
        // anyRequest rule must stay after the ant matchers, because Spring Security refuses
        // matchers added after it.
        http.sessionManagement()
            .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and()
            .exceptionHandling()
            .and()
            .anonymous()
            .and()
            .headers()
            .cacheControl()
            .and()
            .and()
            .authorizeRequests()
            .antMatchers(swaggerResources)
            .permitAll()
            .and()
            .authorizeRequests()
            .antMatchers(monitoringResources)
            .permitAll()
            .and()
            .authorizeRequests()
            .anyRequest()
            .fullyAuthenticated()
            .and()
            .addFilterBefore(new ToroOAuthFilter(_remoteTokenService), AbstractPreAuthenticatedProcessingFilter.class)
            .addFilterAfter(jwt, AbstractPreAuthenticatedProcessingFilter.class);
    }
}
