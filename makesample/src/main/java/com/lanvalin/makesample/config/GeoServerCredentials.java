package com.lanvalin.makesample.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Secure GeoServer credentials provider. Credentials are loaded from environment variables or
 * configuration properties.
 *
 * <p>Priority order: 1. GEOSERVER_USERNAME/GEOSERVER_PASSWORD environment variables 2.
 * geoserver.username/geoserver.password from application.yml
 *
 * <p>SECURITY: Never commit credentials to version control!
 */
@Component
public class GeoServerCredentials {

  /**
   * The environment variable GEOSERVER_USERNAME wins, then geoserver.username; if neither is set,
   * the #{null} default leaves the field null.
   */
  @Value("${GEOSERVER_USERNAME:${geoserver.username:#{null}}}")
  private String username;

  @Value("${GEOSERVER_PASSWORD:${geoserver.password:#{null}}}")
  private String password;

  /**
   * Validates that credentials are available.
   *
   * @throws IllegalStateException if credentials are not configured
   */
  public void validate() {
    // Only null is rejected. An empty string from either source passes.
    if (username == null || password == null) {
      throw new IllegalStateException(
          "GeoServer credentials not configured. "
              + "Set GEOSERVER_USERNAME and GEOSERVER_PASSWORD environment variables "
              + "or configure geoserver.username and geoserver.password in application.yml");
    }
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
