/*
 * Configures springdoc in three ways: a base OpenAPI document that requires oauth2 and carries the
 * API title and version, and a customizer that rewrites every component schema's required list.
 * The companion object's static settings show enums as shared references, hide
 * AuthorizationContext from request parameters, and document TenantId and ProfileId as plain
 * strings.
 */
package de.braretix.notificationservice.config

import de.braretix.notificationservice.authorization.AuthorizationContext
import de.braretix.notificationservice.model.TenantId
import de.braretix.notificationservice.persistence.model.ProfileId
import io.swagger.v3.core.jackson.ModelResolver
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.security.SecurityRequirement
import org.springdoc.core.customizers.OpenApiCustomizer
import org.springdoc.core.utils.SpringDocUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OpenAPIConfiguration {

  @Bean
  fun wikiAPIDocumentation(): OpenAPI =
      OpenAPI()
          .security(listOf(SecurityRequirement().addList("oauth2")))
          .info(Info().title("Just Notification API").version("1.0.0"))

  /**
   * A property counts as nullable if its nullable flag is true or its types set contains "null".
   * Every other property becomes required, so for properties a (nullable) and b (no flag) the
   * required list becomes [b]. Any required list already on the schema is replaced.
   */
  @Bean
  fun requiredNotNullFieldsCustomizer(): OpenApiCustomizer = OpenApiCustomizer { openApi ->
    openApi.components?.schemas?.values?.forEach { schema ->
      val requiredProperties =
          schema.properties?.mapNotNull { (name, prop) ->
            val isNullable = prop.nullable == true || prop.types?.contains("null") == true
            if (!isNullable) name else null
          }
      // If a schema has no properties, or all of them are nullable, its existing required list is
      // left as it was.
      if (!requiredProperties.isNullOrEmpty()) {
        @Suppress("UNCHECKED_CAST") (schema as Schema<Any>).required = requiredProperties
      }
    }
  }

  companion object {
    init {
      // Enums are emitted as component schemas referenced by $ref, not inlined at each use.
      ModelResolver.enumsAsRef = true

      // global springdoc settings, applied once when this class is loaded
      SpringDocUtils.getConfig()
          .addRequestWrapperToIgnore(AuthorizationContext::class.java)
          .replaceWithClass(TenantId::class.java, String::class.java)
          .replaceWithClass(ProfileId::class.java, String::class.java)
    }
  }
}
