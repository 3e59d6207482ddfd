/*
 * Holds the settings read from the "converter.*" configuration keys as one Spring bean, with
 * setters that Spring Boot calls during property binding. The nested Batch object groups the
 * "converter.batch.*" tuning values, each with a built-in default. Because the outer fields have
 * no defaults, the code that reads them decides what an unset key means.
 */
package com.lanvalin.makesample.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Fields are filled from "converter.*" configuration keys. Any key left unset stays null, so
 * callers must handle null strings and lists.
 */
@Component
@ConfigurationProperties(prefix = "converter")
public class ConverterProperties {

    private String inferenceId;
    /**
     * A null or empty list makes the runner report merged output instead of processing listed map
     * IDs.
     */
    private List<String> mapIds;
    /**
     * Spring converts each configured entry to a Long during binding, so an entry that is not a
     * number makes binding fail when the application starts.
     */
    private List<Long> batchIds;
    private String outputBaseDir;
    private String crs;
    private String mode;
    /**
     * The Batch object is final and created along with this object, so getBatch never returns
     * null. With no setter for it, Spring binds the "converter.batch.*" keys into this existing
     * instance through the getter.
     */
    private final Batch batch = new Batch();

    public String getInferenceId() {
        return inferenceId;
    }

    public void setInferenceId(String inferenceId) {
        this.inferenceId = inferenceId;
    }

    public List<String> getMapIds() {
        return mapIds;
    }

    public void setMapIds(List<String> mapIds) {
        this.mapIds = mapIds;
    }

    public List<Long> getBatchIds() {
        return batchIds;
    }

    public void setBatchIds(List<Long> batchIds) {
        this.batchIds = batchIds;
    }

    public String getOutputBaseDir() {
        return outputBaseDir;
    }

    public void setOutputBaseDir(String outputBaseDir) {
        this.outputBaseDir = outputBaseDir;
    }

    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) {
        this.crs = crs;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    public Batch getBatch() {
        return batch;
    }

    /**
     * "converter.batch.*" settings of the Spring Batch mode.
     */
    public static class Batch {

        /**
         * These int defaults stay in force whenever the matching key is unset. Unlike the outer
         * fields, they can never be null.
         */
        private int chunkSize = 1000;
        private int fetchSize = 1000;
        /**
         * The default of 4 applies unless "converter.batch.partition-concurrency" or an equivalent
         * relaxed-binding key overrides it.
         */
        private int partitionConcurrency = 4;

        public int getChunkSize() {
            return chunkSize;
        }

        public void setChunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
        }

        public int getFetchSize() {
            return fetchSize;
        }

        public void setFetchSize(int fetchSize) {
            this.fetchSize = fetchSize;
        }

        public int getPartitionConcurrency() {
            return partitionConcurrency;
        }

        public void setPartitionConcurrency(int partitionConcurrency) {
            this.partitionConcurrency = partitionConcurrency;
        }
    }
}
