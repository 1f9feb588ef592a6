package oracle.pgx.runtime.mutation;

/**
 * The graph a mutation produced.
 */
public class MutationResult<G> {
  private final G graph;

  public MutationResult(G graph) {
    this.graph = graph;
  }

  public G getGraph() {
    return graph;
  }
}
