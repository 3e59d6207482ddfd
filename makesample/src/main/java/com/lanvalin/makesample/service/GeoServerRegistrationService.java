package com.lanvalin.makesample.service;

import com.lanvalin.makesample.config.GeoServerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/** Service for registering shapefiles as layers in GeoServer. */
@Service
public class GeoServerRegistrationService {

  private static final Logger log = LoggerFactory.getLogger(GeoServerRegistrationService.class);

  private final RestTemplate restTemplate;
  private final GeoServerProperties properties;

  /**
   * Uses a RestTemplate with default settings, built here and not shared.
   */
  public GeoServerRegistrationService(GeoServerProperties properties) {
    this.restTemplate = new RestTemplate();
    this.properties = properties;
  }

  /**
   * Uploads a shapefile to GeoServer and automatically publishes it as a layer.
   *
   * @param filePath Path to the shapefile (.shp) or zip file (.zip)
   * @param layerName Name for the layer in GeoServer
   * @throws RuntimeException if upload fails
   */
  public void uploadShapefileZip(String filePath, String layerName) {
    // zipFilePath is replaced only for .shp input. tempZipCreated makes sure the finally block
    // deletes only that temporary archive, never a caller's .zip.
    String zipFilePath = filePath;
    boolean tempZipCreated = false;

    try {
      log.info("Starting shapefile upload to GeoServer");
      log.info("Input file: {}", filePath);
      log.info("Layer name: {}", layerName);
      log.info("Workspace: {}", properties.getWorkspace());

      // Runs before any zip creation or network call. Its IllegalArgumentException is caught by
      // the generic handler below and rethrown wrapped in a RuntimeException.
      validateInputs(filePath, layerName);

      // If input is .shp file, create a temporary zip with all shapefile components
      if (filePath.toLowerCase().endsWith(".shp")) {
        log.info("Input is .shp file, creating ZIP archive with related files...");
        zipFilePath = createZipFromShapefile(filePath);
        tempZipCreated = true;
        log.info("Temporary ZIP created: {}", zipFilePath);
      }

      // Deletion happens only with overwrite enabled, and only after the existence check reports
      // the layer present.
      if (properties.isOverwriteExisting() && layerExists(layerName)) {
        log.info("Layer '{}' already exists. Deleting...", layerName);
        deleteLayer(layerName);
      }

      Path path = Paths.get(zipFilePath);
      byte[] zipData = Files.readAllBytes(path);
      log.info("ZIP file size: {} bytes", zipData.length);

      // The datastore is named after the layer. For example, workspace ws and layer roads give
      // {baseUrl}/rest/workspaces/ws/datastores/roads/file.shp.
      String url =
          String.format(
              "%s/rest/workspaces/%s/datastores/%s/file.shp",
              properties.getBaseUrl(), properties.getWorkspace(), layerName);

      HttpHeaders headers = createHeaders();
      headers.setContentType(MediaType.valueOf("application/zip"));

      HttpEntity<byte[]> request = new HttpEntity<>(zipData, headers);

      log.info("Uploading to GeoServer: {}", url);

      ResponseEntity<String> response =
          restTemplate.exchange(url, HttpMethod.PUT, request, String.class);

      // Only 200 and 201 count as success. Any other non-error status is only logged, and the
      // method returns normally.
      if (response.getStatusCode() == HttpStatus.CREATED
          || response.getStatusCode() == HttpStatus.OK) {
        log.info("Shapefile uploaded successfully to GeoServer");
        log.info("Layer '{}' is now available in workspace '{}'", layerName, properties.getWorkspace());
      } else {
        log.warn("Unexpected response status: {}", response.getStatusCode());
      }

    } catch (IOException e) {
      log.error("Failed to read file: {}", filePath, e);
      throw new RuntimeException("Failed to read file", e);

    } catch (HttpClientErrorException e) {
      // A 4xx response is logged with GeoServer's response body before it is wrapped.
      log.error("GeoServer upload failed. Status: {}, Response: {}",
          e.getStatusCode(), e.getResponseBodyAsString());
      throw new RuntimeException("GeoServer upload failed", e);

    } catch (Exception e) {
      log.error("Unexpected error during shapefile upload", e);
      throw new RuntimeException("Shapefile upload failed", e);

    } finally {
      // Delete temporary zip file if it was created
      if (tempZipCreated && zipFilePath != null) {
        // Runs on both success and failure. A failed delete is only logged, so it cannot mask the
        // original exception.
        try {
          Files.deleteIfExists(Paths.get(zipFilePath));
          log.info("Temporary ZIP file deleted: {}", zipFilePath);
        } catch (IOException e) {
          log.warn("Failed to delete temporary ZIP file: {}", zipFilePath, e);
        }
      }
    }
  }

  /**
   * Validates input parameters.
   *
   * @param filePath File path to validate
   * @param layerName Layer name to validate
   * @throws IllegalArgumentException if validation fails
   */
  private void validateInputs(String filePath, String layerName) {
    if (filePath == null || filePath.trim().isEmpty()) {
      throw new IllegalArgumentException("File path cannot be empty");
    }

    if (layerName == null || layerName.trim().isEmpty()) {
      throw new IllegalArgumentException("Layer name cannot be empty");
    }

    File file = new File(filePath);
    if (!file.exists()) {
      throw new IllegalArgumentException("File does not exist: " + filePath);
    }

    if (!file.canRead()) {
      throw new IllegalArgumentException("Cannot read file: " + filePath);
    }

    // The type is decided by file name alone, case-insensitively, not by content.
    String lowerPath = filePath.toLowerCase();
    if (!lowerPath.endsWith(".zip") && !lowerPath.endsWith(".shp")) {
      throw new IllegalArgumentException("File must be a .zip or .shp file: " + filePath);
    }
  }

  /**
   * Check if a layer already exists in GeoServer.
   *
   * @param layerName Layer name to check
   * @return true if layer exists, false otherwise
   */
  private boolean layerExists(String layerName) {
    // Any client error other than 404 is logged and treated as absent, so no delete is attempted.
    try {
      String url =
          String.format(
              "%s/rest/workspaces/%s/layers/%s",
              properties.getBaseUrl(), properties.getWorkspace(), layerName);

      HttpHeaders headers = createHeaders();
      HttpEntity<Void> request = new HttpEntity<>(headers);

      ResponseEntity<String> response =
          restTemplate.exchange(url, HttpMethod.GET, request, String.class);

      return response.getStatusCode() == HttpStatus.OK;

    } catch (HttpClientErrorException e) {
      if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
        return false;
      }
      log.warn("Error checking if layer exists: {}", e.getMessage());
      return false;
    }
  }

  /**
   * Delete a layer and its datastore from GeoServer.
   *
   * @param layerName Layer name to delete
   */
  private void deleteLayer(String layerName) {
    // recurse=true removes the datastore together with its layers and resources. The store name
    // equals the layer name, as in the upload URL.
    try {
      // Delete store with recurse=true to delete layer + resources
      String datastoreUrl =
          String.format(
              "%s/rest/workspaces/%s/datastores/%s?recurse=true",
              properties.getBaseUrl(), properties.getWorkspace(), layerName);

      HttpHeaders headers = createHeaders();
      HttpEntity<Void> request = new HttpEntity<>(headers);

      restTemplate.exchange(datastoreUrl, HttpMethod.DELETE, request, String.class);
      log.info("Successfully deleted existing layer/datastore: {}", layerName);

    } catch (HttpClientErrorException e) {
      // 404 means there is nothing to delete and stays silent. Other client errors are logged and
      // swallowed, so the upload still proceeds.
      if (e.getStatusCode() != HttpStatus.NOT_FOUND) {
        log.warn("Failed to delete layer: {}", e.getMessage());
      }
    }
  }

  /**
   * Creates a ZIP file containing all shapefile components (.shp, .shx, .dbf, etc.).
   *
   * @param shpFilePath Path to the .shp file
   * @return Path to the created ZIP file
   * @throws IOException if file operations fail
   */
  private String createZipFromShapefile(String shpFilePath) throws IOException {
    // Absolute form guarantees a parent for a bare name. For example, roads.shp in /data gives
    // parentDir /data and baseName roads.
    File shpFile = new File(shpFilePath);
    String parentDir = shpFile.getAbsoluteFile().getParent();
    String baseName = shpFile.getName().replaceAll("(?i)\\.shp$", "");

    // List of extensions to include in the ZIP
    List<String> extensions = Arrays.asList(".shp", ".shx", ".dbf", ".prj", ".cpg", ".qpj");

    // Find all related files
    File[] relatedFiles =
        new File(parentDir)
            .listFiles(
                (dir, name) -> {
                  // Files without an extension cannot be shapefile components
                  int dotIndex = name.lastIndexOf('.');
                  if (dotIndex < 0) {
                    return false;
                  }
                  // Check if filename matches base name and has valid extension
                  String fileBaseName = name.substring(0, dotIndex);
                  // The extension is compared lowercased and the base name exactly. So roads.DBF
                  // is included, but Roads.dbf is not.
                  String ext = name.substring(dotIndex).toLowerCase();
                  return fileBaseName.equals(baseName) && extensions.contains(ext);
                });

    // listFiles returns null when the directory cannot be listed.
    if (relatedFiles == null || relatedFiles.length == 0) {
      throw new IOException("No shapefile components found for: " + shpFilePath);
    }

    log.info("Found {} shapefile components to archive:", relatedFiles.length);
    for (File f : relatedFiles) {
      log.info("  - {}", f.getName());
    }

    // Create temporary ZIP file
    Path tempZip = Files.createTempFile("shapefile_", ".zip");

    // Entries use bare file names, so the archive is flat. Both streams are closed by
    // try-with-resources even if a write fails.
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempZip.toFile()))) {
      for (File file : relatedFiles) {
        try (FileInputStream fis = new FileInputStream(file)) {
          ZipEntry zipEntry = new ZipEntry(file.getName());
          zos.putNextEntry(zipEntry);

          byte[] buffer = new byte[8192];
          int length;
          while ((length = fis.read(buffer)) > 0) {
            zos.write(buffer, 0, length);
          }

          zos.closeEntry();
        }
      }
    } catch (IOException e) {
      Files.deleteIfExists(tempZip);
      throw e;
    }

    return tempZip.toString();
  }

  /**
   * Creates HTTP headers with Basic Auth.
   *
   * @return HttpHeaders with authorization
   */
  private HttpHeaders createHeaders() {
    HttpHeaders headers = new HttpHeaders();

    // Built fresh for every request from the properties. For example, user:pw encodes to
    // dXNlcjpwdw==. getBytes uses the platform default charset for non-ASCII credentials.
    String auth = properties.getUsername() + ":" + properties.getPassword();
    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
    headers.set("Authorization", "Basic " + encodedAuth);

    return headers;
  }
}
