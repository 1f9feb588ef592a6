package oracle.pgx.common;

/**
 * A value of an element could not be parsed.
 */
public class GmParseException extends Exception {
  private final long elementId;
  private final int propId;

  public GmParseException(String message, long elementId, int propId) {
    super(message);
    this.elementId = elementId;
    this.propId = propId;
  }

  @Override
  public String getMessage() {
    return super.getMessage() + " (element " + elementId + ", property " + propId + ")";
  }
}
