/*
 * Stand-in for GeoTools' gt-shapefile ShapefileDataStoreFactory, which no registry here serves:
 * it makes a ShapefileDataStore for the .shp that the "url" parameter names.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/** Creates shapefile data stores. */
public class ShapefileDataStoreFactory {

  /** Key of the .shp URL among the parameters. "create spatial index" is accepted and ignored. */
  public static final String URL_PARAM = "url";

  public ShapefileDataStore createNewDataStore(Map<String, ?> params) throws IOException {
    Object url = params.get(URL_PARAM);
    if (!(url instanceof URL)) {
      throw new IOException("Parameter '" + URL_PARAM + "' must be the URL of a .shp file");
    }
    return new ShapefileDataStore((URL) url);
  }
}
