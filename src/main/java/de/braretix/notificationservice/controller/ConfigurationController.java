/*
 * Serves the service's poll interval to clients as a read-only configuration resource. Spring
 * injects the interval once at construction, and every GET on the resource wraps that same value
 * in a new Configuration.
 */
package de.braretix.notificationservice.controller;

import de.braretix.notificationservice.model.Configuration;

import io.swagger.v3.oas.annotations.Operation;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller()
@RequestMapping("/api/configuration")
@ParametersAreNonnullByDefault
public class ConfigurationController
{
	private final int _pollInterval;

	@Autowired
	public ConfigurationController(@Value("${service.pollInterval:60000}") final int pollInterval)
	{
		super();
		_pollInterval = pollInterval;
	}

	@RequestMapping(value = "", method = RequestMethod.GET)
	@ResponseBody
	@Nonnull
	@Operation(summary = "Return configuration for this service")
	public Configuration getConfiguration()
	{
		return new Configuration(_pollInterval);
	}
}
