/*
 * Stand-in for GeoTools' gt-shapefile ShapefileDataStore, which no registry here serves. It holds
 * the one feature type given to createSchema. Features added through its feature store wait in
 * their transaction (gt-main's ContentFeatureStore keeps them in a Diff) and reach the files on
 * commit: .shp, .shx and .dbf written by h2gis' shapefile and dBase writers, a .prj holding the
 * schema CRS's WKT and a .cpg naming the dBase encoding.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.geotools.api.data.FeatureReader;
import org.geotools.api.data.FeatureWriter;
import org.geotools.api.data.Query;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.feature.type.Name;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.CollectionFeatureReader;
import org.geotools.data.EmptyFeatureReader;
import org.geotools.data.store.ContentDataStore;
import org.geotools.data.store.ContentEntry;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.data.store.ContentFeatureStore;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.URLs;
import org.h2gis.functions.io.dbf.internal.DBFDriver;
import org.h2gis.functions.io.dbf.internal.DbaseFileException;
import org.h2gis.functions.io.dbf.internal.DbaseFileHeader;
import org.h2gis.functions.io.shp.internal.ShapeType;
import org.h2gis.functions.io.shp.internal.ShapefileWriter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Lineal;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygonal;

/** A data store over one shapefile, written anew on each commit. */
public class ShapefileDataStore extends ContentDataStore {

  private static final String DBF_ENCODING = "UTF-8";

  private final File shpFile;
  private final List<SimpleFeature> features = new ArrayList<>();
  private SimpleFeatureType featureType;

  ShapefileDataStore(URL url) {
    this.shpFile = URLs.urlToFile(url);
  }

  @Override
  public void createSchema(SimpleFeatureType featureType) {
    // Only the type is kept here, whereas GeoTools' shapefile store already creates the empty
    // files in createSchema.
    this.featureType = featureType;
  }

  @Override
  protected List<Name> createTypeNames() {
    return featureType == null ? List.of() : List.of(new NameImpl(featureType.getTypeName()));
  }

  @Override
  protected ContentFeatureSource createFeatureSource(ContentEntry entry) {
    return new ShapefileFeatureStore(entry);
  }

  /**
   * Writes every committed feature. Shapes whose geometry is null are written after the others as
   * null shapes, since the shape writer takes the file's bounds from the first shape.
   */
  private void writeFiles() throws IOException {
    List<SimpleFeature> ordered = new ArrayList<>();
    features.stream().filter(f -> f.getDefaultGeometry() != null).forEach(ordered::add);
    features.stream().filter(f -> f.getDefaultGeometry() == null).forEach(ordered::add);
    // Null-geometry features are moved to the end, and a store with no geometry at all throws.
    // GeoTools writes them in place as null shapes and can write an empty shapefile.
    if (ordered.isEmpty() || ordered.get(0).getDefaultGeometry() == null) {
      throw new IOException("A shapefile needs at least one feature with a geometry");
    }
    ShapeType shapeType = shapeType((Geometry) ordered.get(0).getDefaultGeometry());

    DbaseFileHeader header = new DbaseFileHeader();
    header.setEncoding(DBF_ENCODING);
    List<String> columns = new ArrayList<>();
    for (AttributeDescriptor descriptor : featureType.getAttributeDescriptors()) {
      if (descriptor instanceof GeometryDescriptor) {
        continue;
      }
      try {
        addColumn(header, descriptor);
      } catch (DbaseFileException e) {
        throw new IOException("Cannot add column " + descriptor.getLocalName(), e);
      }
      columns.add(descriptor.getLocalName());
    }
    header.setNumRecords(ordered.size());

    String base = shpFile.getPath().substring(0, shpFile.getPath().lastIndexOf('.'));
    DBFDriver dbf = new DBFDriver();
    dbf.initDriver(new File(base + ".dbf"), header);
    try (FileOutputStream shp = new FileOutputStream(shpFile);
        FileOutputStream shx = new FileOutputStream(base + ".shx")) {
      ShapefileWriter shapes = new ShapefileWriter(shp.getChannel(), shx.getChannel());
      shapes.writeHeaders(shapeType);
      for (SimpleFeature feature : ordered) {
        // The shape writer normalizes the geometry it is given, so it gets a copy.
        Geometry geometry = (Geometry) feature.getDefaultGeometry();
        shapes.writeGeometry(geometry == null ? null : geometry.copy());
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < row.length; i++) {
          row[i] = feature.getAttribute(columns.get(i));
        }
        dbf.insertRow(row);
      }
      shapes.writeHeaders(shapeType);
      shapes.close();
    } finally {
      dbf.close();
    }

    CoordinateReferenceSystem crs = featureType.getCoordinateReferenceSystem();
    if (crs != null) {
      Files.writeString(new File(base + ".prj").toPath(), crs.toWKT(), StandardCharsets.UTF_8);
    }
    Files.writeString(new File(base + ".cpg").toPath(), DBF_ENCODING, StandardCharsets.UTF_8);
  }

  /** The schema's geometry binding decides; a generic Geometry binding takes the first shape's. */
  private ShapeType shapeType(Geometry first) throws IOException {
    Class<?> type = featureType.getGeometryDescriptor().getType().getBinding();
    if (Geometry.class.equals(type)) {
      type = first.getClass();
    }
    if (Polygonal.class.isAssignableFrom(type)) {
      return ShapeType.POLYGON;
    } else if (Lineal.class.isAssignableFrom(type)) {
      return ShapeType.ARC;
    } else if (MultiPoint.class.isAssignableFrom(type)) {
      return ShapeType.MULTIPOINT;
    } else if (Point.class.isAssignableFrom(type)) {
      return ShapeType.POINT;
    }
    throw new IOException("No shape type for geometry type " + type.getSimpleName());
  }

  /** Whole numbers become N(18), other numbers N(33,15), everything else C(254). */
  private static void addColumn(DbaseFileHeader header, AttributeDescriptor descriptor)
      throws DbaseFileException {
    Class<?> binding = descriptor.getType().getBinding();
    String name = descriptor.getLocalName();
    if (Long.class.equals(binding) || Integer.class.equals(binding) || Short.class.equals(binding)) {
      header.addColumn(name, 'N', 18, 0);
    } else if (Number.class.isAssignableFrom(binding)) {
      header.addColumn(name, 'N', 33, 15);
    } else {
      header.addColumn(name, 'C', 254, 0);
    }
  }

  /** The feature store of the one type; its writer appends and writes the files on close. */
  private class ShapefileFeatureStore extends ContentFeatureStore {

    ShapefileFeatureStore(ContentEntry entry) {
      super(entry, Query.ALL);
    }

    @Override
    protected SimpleFeatureType buildFeatureType() {
      return featureType;
    }

    @Override
    protected ReferencedEnvelope getBoundsInternal(Query query) {
      // Always null in this stub, whereas GeoTools' shapefile source reads the bounds from the
      // .shp header.
      return null;
    }

    @Override
    protected int getCountInternal(Query query) {
      return features.size();
    }

    @Override
    protected FeatureReader<SimpleFeatureType, SimpleFeature> getReaderInternal(Query query) {
      return features.isEmpty()
          ? new EmptyFeatureReader<>(featureType)
          : new CollectionFeatureReader(new ArrayList<>(features), featureType);
    }

    @Override
    protected FeatureWriter<SimpleFeatureType, SimpleFeature> getWriterInternal(
        Query query, int flags) {
      return new FeatureWriter<>() {
        private final List<SimpleFeature> written = new ArrayList<>();
        private SimpleFeature current;

        @Override
        public SimpleFeatureType getFeatureType() {
          return featureType;
        }

        @Override
        public boolean hasNext() {
          // Always false, so this writer never visits existing features and only appends, whatever
          // the flags. GeoTools' writer walks the stored records first.
          return false;
        }

        @Override
        public SimpleFeature next() {
          current = SimpleFeatureBuilder.template(featureType, null);
          return current;
        }

        @Override
        public void write() {
          written.add(current);
        }

        @Override
        public void remove() throws IOException {
          // This always throws, whereas GeoTools' shapefile writer can remove features.
          throw new IOException("Removing features is not supported");
        }

        @Override
        public void close() throws IOException {
          if (!written.isEmpty()) {
            features.addAll(written);
            writeFiles();
          }
        }
      };
    }
  }
}
