package oracle.pgx.config;

/**
 * A setting of a config class. Its JSON key is the lower-case name of the enum constant.
 */
public interface ConfigField {
  Class<?> getType();

  Object getDefaultVal();
}
