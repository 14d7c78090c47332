/*
 * Builds the RestOperations bean used to call the internal REST API and registers it under a
 * constant name so callers can select it by qualifier. Relative request paths are resolved against
 * a base URL taken from configuration.
 */
package de.braretix.notificationservice;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Configuration
public class RestTemplateConfiguration {
    public static final String JUCO_SERVICE_INTERNAL_REST_OPERATIONS = "JUCO_SERVICE_INTERNAL_REST_OPERATIONS";

    /**
     * Defaults to empty when the property is not set.
     */
    @Value("${service.jucoServiceInternalRestApiBaseUrl:}")
    @SuppressWarnings({"unused", "NullableProblems"})
    private String _jucoServiceInternalRestApiBaseUrl;

    @Bean(name = JUCO_SERVICE_INTERNAL_REST_OPERATIONS)
    @Nonnull
    public RestOperations createJucoServiceInternalRestOperations() {
        final RestTemplate restTemplate = new RestTemplate();
        // A path such as "/notification/mail" is appended to this base URL when a request is
        // built.
        final DefaultUriBuilderFactory uriTemplateHandler = new DefaultUriBuilderFactory(_jucoServiceInternalRestApiBaseUrl);
        restTemplate.setUriTemplateHandler(uriTemplateHandler);
        return restTemplate;
    }
}
