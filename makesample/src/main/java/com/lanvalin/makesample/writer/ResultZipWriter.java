/*
 * Packs the files in one directory that share a base name into a single zip, writing a temporary
 * file first and then moving it over the final name in one atomic step.
 */
package com.lanvalin.makesample.writer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ResultZipWriter {

    /**
     * 1 MiB, used both for the copy buffer and as the BufferedInputStream size.
     */
    private static final int BUF = 1024 * 1024; // 1MB

    public static void createZip(Path dirPath, String baseName) {
        // The order here is the entry order in the zip, and an extension without a matching file
        // is skipped, so a directory holding only base.geojson yields a one-entry zip.
        final List<String> exts = List.of("shp", "shx", "dbf", "prj", "fix", "geojson");

        final Path zip = dirPath.resolve(baseName + ".zip");
        final Path tmp = dirPath.resolve(baseName + ".zip.tmp");

        try (OutputStream os = Files.newOutputStream(tmp);
             BufferedOutputStream bos = new BufferedOutputStream(os);
             ZipOutputStream zos = new ZipOutputStream(bos)) {

            // Trades compression ratio for speed.
            zos.setLevel(java.util.zip.Deflater.BEST_SPEED);

            byte[] buffer = new byte[BUF];

            for (String ext : exts) {
                Path file = dirPath.resolve(baseName + "." + ext);
                if (!Files.exists(file)) {
                    continue;
                }

                // Entry names are bare file names, so the archive has no folders.
                ZipEntry entry = new ZipEntry(file.getFileName().toString());
                zos.putNextEntry(entry);

                try (InputStream is = Files.newInputStream(file);
                     BufferedInputStream bis = new BufferedInputStream(is, BUF)) {

                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }

        } catch (IOException e) {
            throw new RuntimeException("ZIP 생성 실패", e);
        }

        try {
            // Replaces any earlier zip in one step, so readers see either the old archive or the
            // complete new one; a file system that cannot move atomically makes this throw,
            // wrapped as RuntimeException.
            Files.move(tmp, zip,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RuntimeException("ZIP 완료 처리 실패", e);
        }
    }
}
