/*
 * Holds one inference result as plain mutable fields plus a JTS Geometry. It is filled either
 * through the all-arguments constructor or through the no-argument constructor and the setters. No
 * field is checked or given a default, so any of them may be null, including the boxed numbers and
 * the geometry, and readers must handle that. Each instance keeps its own state and does no
 * conversion itself.
 */
package com.lanvalin.makesample.model;

import org.locationtech.jts.geom.Geometry;

/**
 * Data model for inference results from PostgreSQL.
 * This is an internal transfer object (not JPA entity) for mapping database results to shapefile.
 */
public class InferenceResult {

    // Primary Key
    private String uid;

    // Core attributes
    private String mapId;
    /**
     * Boxed rather than primitive, so a missing value stays null instead of becoming 0.0.
     */
    private Double probability;

    // Temporal metadata
    private Long beforeYear;
    /**
     * Years are boxed Longs, so an unknown year can be held as null.
     */
    private Long afterYear;
    private String beforeC;
    private Double beforeP;
    private String afterC;
    private Double afterP;

    // Geometry (converted from WKT)
    private Geometry geometry;

    // Constructors
    public InferenceResult() {
    }

    /**
     * Assigns each argument to the same-named field in order, storing the geometry reference as
     * given without copying or validating it.
     */
    public InferenceResult(String uid, String mapId, Double probability,
                          Long beforeYear, Long afterYear, String beforeC,
                          Double beforeP, String afterC, Double afterP, Geometry geometry) {
        this.uid = uid;
        this.mapId = mapId;
        this.probability = probability;
        this.beforeYear = beforeYear;
        this.afterYear = afterYear;
        this.beforeC = beforeC;
        this.beforeP = beforeP;
        this.afterC = afterC;
        this.afterP = afterP;
        this.geometry = geometry;
    }

    // Getters and Setters
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public Double getProbability() {
        return probability;
    }

    public void setProbability(Double probability) {
        this.probability = probability;
    }

    public Long getBeforeYear() {
        return beforeYear;
    }

    public void setBeforeYear(Long beforeYear) {
        this.beforeYear = beforeYear;
    }

    public Long getAfterYear() {
        return afterYear;
    }

    public void setAfterYear(Long afterYear) {
        this.afterYear = afterYear;
    }

    public String getBeforeC() {
        return beforeC;
    }

    public void setBeforeC(String beforeC) {
        this.beforeC = beforeC;
    }

    public Double getBeforeP() {
        return beforeP;
    }

    public void setBeforeP(Double beforeP) {
        this.beforeP = beforeP;
    }

    public String getAfterC() {
        return afterC;
    }

    public void setAfterC(String afterC) {
        this.afterC = afterC;
    }

    public Double getAfterP() {
        return afterP;
    }

    public void setAfterP(Double afterP) {
        this.afterP = afterP;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Stores the reference as passed, so later changes to that Geometry object show through
     * getGeometry.
     */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
