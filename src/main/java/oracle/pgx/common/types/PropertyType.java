/*
 * Defaults are zero, false, the empty string, the epoch at midnight (UTC where an offset is
 * needed) and an empty set. The ordinal of each constant is the byte GraphTableTuple writes for a
 * column type, so reordering the constants changes that byte form.
 */
package oracle.pgx.common.types;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;

/**
 * The type of a property, each with the value an element gets when it has none.
 */
public enum PropertyType {
  INTEGER(0),
  LONG(0L),
  FLOAT(0f),
  DOUBLE(0d),
  BOOLEAN(false),
  STRING(""),
  DATE(new Date(0)),
  LOCAL_DATE(LocalDate.EPOCH),
  TIME(LocalTime.MIDNIGHT),
  TIMESTAMP(LocalDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT)),
  TIME_WITH_TIMEZONE(OffsetTime.of(LocalTime.MIDNIGHT, ZoneOffset.UTC)),
  TIMESTAMP_WITH_TIMEZONE(OffsetDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT, ZoneOffset.UTC)),
  /**
   * GraphTableTuple has no read or write case for this type and throws IllegalArgumentException
   * for it.
   */
  RO_STRING_SET(Collections.emptySet());

  private final Object defaultValue;

  PropertyType(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }
}
