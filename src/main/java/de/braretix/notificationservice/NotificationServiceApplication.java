/*
 * Starts the notification service as a Spring Boot application with JPA auditing enabled, leaving
 * out the auto-configured composite meter registry and the default user details service.
 */
package de.braretix.notificationservice;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * Spring Boot entry point for notification service.
 */
@SpringBootApplication(
    exclude = {
      CompositeMeterRegistryAutoConfiguration.class,
      UserDetailsServiceAutoConfiguration.class
    })
@EnableJpaAuditing
@ParametersAreNonnullByDefault
public class NotificationServiceApplication {

  public static void main(final String[] args) {
    // Command-line arguments can override configuration properties, and component scanning starts
    // from this class's package, so only beans under it are found by scanning.
    SpringApplication.run(NotificationServiceApplication.class, args);
  }
}
