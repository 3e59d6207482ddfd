package com.lanvalin.makesample.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * GeoServer REST settings from "geoserver.*". The user name and password come from
 * {@link GeoServerCredentials}, which refuses to hand them out while they are not configured.
 */
@Component
public class GeoServerProperties {

  @Value("${geoserver.base-url}")
  private String baseUrl;

  @Value("${geoserver.workspace}")
  private String workspace;

  @Value("${geoserver.overwrite-existing:false}")
  private boolean overwriteExisting;

  private final GeoServerCredentials credentials;

  public GeoServerProperties(GeoServerCredentials credentials) {
    this.credentials = credentials;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getWorkspace() {
    return workspace;
  }

  public boolean isOverwriteExisting() {
    return overwriteExisting;
  }

  public String getUsername() {
    credentials.validate();
    return credentials.getUsername();
  }

  public String getPassword() {
    credentials.validate();
    return credentials.getPassword();
  }
}
