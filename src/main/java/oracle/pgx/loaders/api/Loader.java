package oracle.pgx.loaders.api;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Loads a graph from a datastore.
 */
public interface Loader {

  /**
   * Loads the graph, fills the property maps and, where the config loads them, sets the vertex
   * labels and the edge label.
   */
  GmGraph loadGraphAndProperties(PropertyMap vertexProps, PropertyMap edgeProps,
      ObjectHolder<GmSetProperty<String>> vertexLabels, ObjectHolder<GmStringProperty> edgeLabel)
      throws LoaderException;

  void close() throws LoaderException;
}
