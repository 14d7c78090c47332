/*
 * Builds three WebClient beans that differ only in the base URL they read from configuration, and
 * each sends an Accept header for JSON. Each one starts from the WebClient.Builder that Spring
 * Boot provides. That builder is prototype-scoped, so every bean gets a fresh builder and one
 * bean's base URL does not leak into another. Outside the "test" profile, a WebClientCustomizer
 * bean swaps the builder's connector for a Reactor Netty client that uses mutual TLS. Spring Boot
 * applies customizer beans to the builders it hands out, so all three clients use it.
 */
package de.braretix.notificationservice.config

import io.netty.handler.ssl.SslContextBuilder
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.ssl.SslBundles
import org.springframework.boot.webclient.WebClientCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType.APPLICATION_JSON_VALUE
import org.springframework.http.client.reactive.ReactorClientHttpConnector
import org.springframework.web.reactive.function.client.WebClient
import reactor.netty.http.client.HttpClient

@Configuration
class MTLSClientConfiguration {

  /**
   * The placeholder has no default, so startup fails if this property is missing; the same holds
   * for the two beans below.
   */
  @Bean("chatWebClient")
  fun chatWebClient(
      @Value("\${just.chat.internal.baseUrl}") baseUrl: String,
      webClientBuilder: WebClient.Builder,
  ): WebClient = webClientBuilder.baseUrl(baseUrl).defaultHeader(HttpHeaders.ACCEPT, APPLICATION_JSON_VALUE).build()

  @Bean("peopleWebClient")
  fun peopleWebClient(
      @Value("\${just.people.internal.baseUrl}") baseUrl: String,
      webClientBuilder: WebClient.Builder,
  ): WebClient = webClientBuilder.baseUrl(baseUrl).defaultHeader(HttpHeaders.ACCEPT, APPLICATION_JSON_VALUE).build()

  @Bean("jucoWebClient")
  fun jucoWebClient(
      @Value("\${service.jucoServiceInternalRestApiBaseUrl}") baseUrl: String,
      webClientBuilder: WebClient.Builder,
  ): WebClient = webClientBuilder.baseUrl(baseUrl).defaultHeader(HttpHeaders.ACCEPT, APPLICATION_JSON_VALUE).build()

  /**
   * Under the "test" profile this customizer is not registered, so the clients keep the default
   * connector and present no client certificate.
   */
  @Profile("!test")
  @Bean
  fun sslRestClientCustomizer(sslBundles: SslBundles): WebClientCustomizer = WebClientCustomizer { webClientBuilder ->
    val context =
        SslContextBuilder.forClient()
            .keyManager(sslBundles.getBundle("just").managers.keyManagerFactory)
            .trustManager(sslBundles.getBundle("just").managers.trustManagerFactory)
            .build()
    val client = HttpClient.create().secure { ssl -> ssl.sslContext(context) }
    // Replacing the connector is what makes the clients use the TLS context above.
    webClientBuilder.clientConnector(ReactorClientHttpConnector(client))
  }
}
