/*
 * Turns each InferenceResult read from the database into a GeoTools SimpleFeature for the writers.
 * Because the bean is step-scoped, beforeStep runs once per step execution. It takes the geometry
 * type name from the job ExecutionContext, decodes the CRS from the "crs" job parameter (EPSG:5186
 * when absent), and builds a feature type and a single SimpleFeatureBuilder. process reuses that
 * builder for every item. Items whose geometry is null or fails JTS validity return null, which
 * Spring Batch treats as filtered, so they never reach the writer.
 */
package com.lanvalin.makesample.batch.processor;

import com.lanvalin.makesample.batch.util.FeatureTypeFactory;
import com.lanvalin.makesample.model.InferenceResult;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.annotation.BeforeStep;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * InferenceResult를 GeoTools SimpleFeature로 변환하는 프로세서
 * - CRS(좌표계) 설정
 * - SimpleFeature 생성
 */
@Component
@StepScope
public class FeatureConversionProcessor implements ItemProcessor<InferenceResult, SimpleFeature> {

    private static final Logger log = LoggerFactory.getLogger(FeatureConversionProcessor.class);

    private final FeatureTypeFactory featureTypeFactory;

    /**
     * The default applies only when the job parameter is missing; whatever code is given must be
     * one CRS.decode recognises, or beforeStep fails.
     */
    @Value("#{jobParameters['crs'] ?: 'EPSG:5186'}")
    private String crsCode;

    private SimpleFeatureBuilder featureBuilder;
    private SimpleFeatureType featureType;

    public FeatureConversionProcessor(FeatureTypeFactory featureTypeFactory) {
        this.featureTypeFactory = featureTypeFactory;
    }

    /**
     * Step 실행 전 CoordinateReferenceSystem 설정 및 geometryType 추출
     */
    @BeforeStep
    public void beforeStep(StepExecution stepExecution) {
        // ExecutionContext에서 geometryType 추출
        String geomTypeStr =
            stepExecution.getJobExecution().getExecutionContext().getString("geometryType", null);
        // Validation hands "geometryType" on through the job ExecutionContext; absent, it reads null.
        Class<?> geometryType = featureTypeFactory.parseGeometryType(geomTypeStr);

        try {
            CoordinateReferenceSystem crs = CRS.decode(crsCode);
            this.featureType = featureTypeFactory.createFeatureType(crs, geometryType);
            this.featureBuilder = new SimpleFeatureBuilder(featureType);

            log.info("FeatureConversionProcessor initialized with geometry type: {}",
                     geometryType.getSimpleName());
        } catch (FactoryException e) {
            // A CRS that cannot be decoded stops the step here, before any item is processed;
            // otherwise featureBuilder would stay null for process.
            throw new RuntimeException("Failed to initialize FeatureConversionProcessor", e);
        }
    }

    /**
     * InferenceResult를 SimpleFeature로 변환
     *
     * @param result 추론 결과 (geometry는 이미 JTS Geometry로 변환되어 있음)
     * @return SimpleFeature
     */
    @Override
    public SimpleFeature process(InferenceResult result) throws Exception {
        // The geometry is null when the row's geometry_wkt column was NULL, because the row mapper
        // sets it only for non-null WKT.
        Geometry geometry = result.getGeometry();

        // 지오메트리 검증
        if (geometry == null) {
            log.warn("Null geometry detected for uid: {} - skipping", result.getUid());
            return null;
        }

        // The reader's SQL already keeps only ST_IsValid rows; this repeats the check on the
        // parsed JTS geometry and drops any item that fails it.
        if (!geometry.isValid()) {
            log.warn("Invalid geometry detected for uid: {} - skipping. Reason: {}",
                     result.getUid(), geometry.getGeometryType());
            return null;
        }

        return buildFeature(result, geometry);
    }

    private SimpleFeature buildFeature(InferenceResult result, Geometry geometry) {
        // Feature 속성 설정 (속성 순서는 FeatureTypeFactory와 일치해야 함)
        featureBuilder.add(geometry);
        // Values are added by position, so each add must stay in the order of the attributes
        // FeatureTypeFactory declares; inserting or removing one shifts every later value into the
        // wrong attribute.
        featureBuilder.add(result.getUid());
        featureBuilder.add(result.getMapId());
        // Probabilities are stored as text: 0.87 becomes "0.87", and a missing value becomes "0.0"
        // rather than null.
        featureBuilder.add(result.getProbability() != null
                               ? String.valueOf(result.getProbability()) : "0.0");
        // Missing years become 0L, while the class labels beforeC and afterC are passed through
        // unchanged and may be null.
        featureBuilder.add(
            result.getBeforeYear() != null ? result.getBeforeYear().longValue() : 0L);
        featureBuilder.add(
            result.getAfterYear() != null ? result.getAfterYear().longValue() : 0L);
        featureBuilder.add(result.getBeforeC());
        featureBuilder.add(
            result.getBeforeP() != null ? String.valueOf(result.getBeforeP()) : "0.0");
        featureBuilder.add(result.getAfterC());
        featureBuilder.add(result.getAfterP() != null ? String.valueOf(result.getAfterP()) : "0.0");

        // A null ID lets GeoTools generate the feature ID, and the builder clears its values after
        // each build, so the next item starts again at the first attribute.
        return featureBuilder.buildFeature(null);
    }
}
