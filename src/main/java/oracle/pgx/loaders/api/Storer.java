/*
 * Interface for writing a whole graph out: its CSR structure, vertex and edge property maps,
 * per-vertex label sets and per-edge label, followed by close.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Stores a graph to a datastore.
 */
public interface Storer {

  void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, boolean overwrite) throws StorerException;

  void close() throws StorerException;
}
