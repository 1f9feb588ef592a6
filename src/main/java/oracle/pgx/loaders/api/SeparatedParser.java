package oracle.pgx.loaders.api;

import java.io.IOException;

import oracle.pgx.common.GmParseException;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;

/**
 * Reads the vertices or the edges of a graph, one element at a time.
 */
public interface SeparatedParser {

  void close() throws LoaderException;

  void parseHeader() throws LoaderException;

  boolean hasMoreElements() throws IOException;

  void prepareVertexLoading() throws LoaderException;

  void prepareEdgeLoading() throws LoaderException;

  LoaderVertex getNextVertex() throws IOException, GmParseException;

  LoaderEdge getNextEdge() throws IOException, GmParseException;
}
