package oracle.pgx.runtime.graphconstruction;

/**
 * Told the progress of building a graph.
 */
public interface GraphBuilderListener {
  void onPhaseEntered(String phase);
}
