/*
 * Drives GeoServerRegistrationService and the runner against a GeoServerStandIn HTTP server on a
 * loopback port, then checks what that server kept: the ZIP stored per workspace and data store,
 * and its request log. The dynamic properties point the Spring context at that port, with
 * workspace ws, overwrite on and the same user the server checks. Without those settings, uploads
 * would fail Basic auth. The server, its folder and its request log are shared by every test of
 * the class, while each test writes its inputs into a JUnit temporary folder.
 */
package com.lanvalin.makesample.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lanvalin.makesample.DatabaseTestSupport;
import com.lanvalin.makesample.config.GeoServerCredentials;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.HttpClientErrorException;

import stubs.geoserver.GeoServerStandIn;

/** Uploads as the program wires them, against the GeoServer stand-in on a free localhost port. */
class GeoServerRegistrationServiceTest extends DatabaseTestSupport {

    /**
     * Started in the static initializer, which runs before Spring calls geoServerProperties.
     * HttpServer.create binds at once, so getPort already gives the real port when the base URL is
     * registered.
     */
    private static final GeoServerStandIn geoServer = startGeoServer();

    @Autowired
    private GeoServerRegistrationService service;

    @Autowired
    private GeoServerCredentials credentials;

    @TempDir
    File dir;

    @DynamicPropertySource
    static void geoServerProperties(DynamicPropertyRegistry registry) {
        registry.add("geoserver.base-url", () -> "http://localhost:" + geoServer.getPort() + "/geoserver");
        registry.add("geoserver.workspace", () -> "ws");
        registry.add("geoserver.overwrite-existing", () -> "true");
        // These must equal the user and password given to the server in startGeoServer, or every
        // request gets 401.
        registry.add("geoserver.username", () -> "admin");
        registry.add("geoserver.password", () -> "secret");
    }

    @AfterAll
    static void stopGeoServer() {
        geoServer.stop();
    }

    @Test
    void uploadsShapefileComponentsThenReplacesTheLayer() throws Exception {
        // roads.txt and other.shp sit beside the shapefile, but the first check expects only the
        // shp, shx, dbf and prj of base name roads in the uploaded ZIP.
        for (String name : List.of("roads.shp", "roads.shx", "roads.dbf", "roads.prj", "roads.txt", "other.shp")) {
            Files.writeString(dir.toPath().resolve(name), "first " + name);
        }
        String shp = new File(dir, "roads.shp").getPath();

        service.uploadShapefileZip(shp, "roads");

        try (ZipFile zip = new ZipFile(geoServer.storeZip("ws", "roads").toFile())) {
            assertThat(zip.stream().map(ZipEntry::getName))
                    .containsExactlyInAnyOrder("roads.shp", "roads.shx", "roads.dbf", "roads.prj");
        }

        // Only the .dbf changes. Uploading again under the same name with overwrite-existing true
        // must delete the data store with recurse=true and then store the new ZIP.
        Files.writeString(dir.toPath().resolve("roads.dbf"), "second");
        service.uploadShapefileZip(shp, "roads");

        assertThat(geoServer.getRequests())
                .contains("DELETE /geoserver/rest/workspaces/ws/datastores/roads?recurse=true");
        try (ZipFile zip = new ZipFile(geoServer.storeZip("ws", "roads").toFile())) {
            assertThat(zip.getInputStream(zip.getEntry("roads.dbf"))).hasContent("second");
        }

        // Upper-case names are still found and keep their case in the ZIP. LAKES has no shx or
        // prj, so only two entries are expected.
        Files.writeString(dir.toPath().resolve("LAKES.SHP"), "lakes");
        Files.writeString(dir.toPath().resolve("LAKES.DBF"), "lakes");
        service.uploadShapefileZip(new File(dir, "LAKES.SHP").getPath(), "lakes");
        try (ZipFile zip = new ZipFile(geoServer.storeZip("ws", "lakes").toFile())) {
            assertThat(zip.stream().map(ZipEntry::getName)).containsExactlyInAnyOrder("LAKES.SHP", "LAKES.DBF");
        }
    }

    @Test
    void uploadFailsOnBadInputAndCredentials() throws Exception {
        Path zip = writeZip("layer.zip");
        Files.writeString(dir.toPath().resolve("layer.geojson"), "{}");

        // A missing path and a .geojson path are both rejected by the service itself; only the
        // root cause's message is checked.
        assertThatThrownBy(() -> service.uploadShapefileZip(new File(dir, "missing.zip").getPath(), "l"))
                .hasRootCauseMessage("File does not exist: " + new File(dir, "missing.zip").getPath());
        assertThatThrownBy(() -> service.uploadShapefileZip(new File(dir, "layer.geojson").getPath(), "l"))
                .rootCause().hasMessageContaining("must be a .zip or .shp file");

        // credentials is the context's shared bean, so the password is saved and put back in
        // finally. Left changed, later tests in the same context would fail.
        String password = credentials.getPassword();
        try {
            ReflectionTestUtils.setField(credentials, "password", "wrong");
            // A wrong password reaches the server, which answers 401, and the
            // HttpClientErrorException is the direct cause of what the service throws.
            assertThatThrownBy(() -> service.uploadShapefileZip(zip.toString(), "layer"))
                    .cause().isInstanceOfSatisfying(HttpClientErrorException.class,
                            e -> assertThat(e.getStatusCode().value()).isEqualTo(401));

            ReflectionTestUtils.setField(credentials, "password", null);
            assertThatThrownBy(() -> service.uploadShapefileZip(zip.toString(), "layer"))
                    .rootCause().hasMessageContaining("GeoServer credentials not configured");
        } finally {
            ReflectionTestUtils.setField(credentials, "password", password);
        }
        // None of the failed calls left a layer store on the server.
        assertThat(geoServer.storeZip("ws", "layer")).doesNotExist();
    }

    @Test
    void runnerNamesTheLayerAfterTheFileAndPrintsUsageForShortHelp() throws Exception {
        // Parcels.ZIP checks that an upper-case extension is accepted and that the layer takes the
        // file name without its extension, case kept.
        Path zip = writeZip("Parcels.ZIP");

        runner.run("--upload-shp", zip.toString());

        assertThat(geoServer.storeZip("ws", "Parcels")).exists();

        // With -h the runner prints usage and must send no request, so the request log keeps its
        // size.
        int requests = geoServer.getRequests().size();
        runner.run("--upload-shp", "-h");
        assertThat(geoServer.getRequests()).hasSize(requests);
    }

    @Test
    void batchJobRegistersItsZip() throws Exception {
        long batchId = 930_001L;
        clearBatch(batchId);
        insertRow(batchId, "g1", "m1", "road", SQUARE);
        configure("GS", dir, List.of(batchId), null, null);

        // --geoserver.enabled=true makes the batch run register its ZIP under the data store name
        // inference_ followed by the output name GS.
        runner.run("--batch", "--geoserver.enabled=true");

        try (ZipFile zip = new ZipFile(geoServer.storeZip("ws", "inference_GS").toFile())) {
            assertThat(zip.getEntry("GS.shp")).isNotNull();
        }
    }

    /**
     * One three-byte layer.shp entry is enough, since the server keeps any ZIP upload holding an
     * entry that ends in .shp.
     */
    private Path writeZip(String name) throws IOException {
        Path zip = dir.toPath().resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("layer.shp"));
            out.write(new byte[] {1, 2, 3});
            out.closeEntry();
        }
        return zip;
    }

    /**
     * Port 0 lets the system choose a free port. The IOException is wrapped because a static field
     * initializer cannot throw a checked exception.
     */
    private static GeoServerStandIn startGeoServer() {
        try {
            GeoServerStandIn standIn =
                    new GeoServerStandIn(0, "admin", "secret", Files.createTempDirectory("geoserver"));
            standIn.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
