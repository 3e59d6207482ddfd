package com.lanvalin.makesample;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Main application class for Shapefile Converter Batch.
 * Converts PostgreSQL inference results to ESRI Shapefile format.
 */
@SpringBootApplication
public class MakeSampleApplication {

    public static void main(String[] args) {
        // Starting the context also runs ConverterCommandLineRunner, which performs the whole
        // conversion. Closing it afterwards stops the map-id worker threads, so the process ends.
        System.exit(SpringApplication.exit(SpringApplication.run(MakeSampleApplication.class, args)));
    }
}
