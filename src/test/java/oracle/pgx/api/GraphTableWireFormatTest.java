/*
 * Checks the graph table wire formats: an edge table scheme survives a JSON round trip, and a row
 * holding every column type is read from its flat form, serialized to a byte buffer, recreated by
 * type and flattened back unchanged.
 */
package oracle.pgx.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import oracle.pgx.config.AbstractConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

import org.junit.jupiter.api.Test;

class GraphTableWireFormatTest {

  @Test
  void schemeJsonRoundTripsAndARowOfEveryColumnTypeKeepsItsFlatForm() throws IOException {
    // String vertex ids make source and destination UTF strings in the flat row; there is one edge
    // property per column type.
    TwoTablesSparkGraphConfig config = AbstractConfig.parse("{\"vertex_id_type\": \"string\", "
        + "\"load_edge_keys\": true, \"load_edge_label\": true, \"edge_props\": ["
        + "{\"name\": \"i\", \"type\": \"integer\"}, {\"name\": \"l\", \"type\": \"long\"},"
        + "{\"name\": \"f\", \"type\": \"float\"}, {\"name\": \"d\", \"type\": \"double\"},"
        + "{\"name\": \"b\", \"type\": \"boolean\"}, {\"name\": \"s\", \"type\": \"string\"},"
        + "{\"name\": \"date\", \"type\": \"date\"}, {\"name\": \"ld\", \"type\": \"local_date\"},"
        + "{\"name\": \"t\", \"type\": \"time\"}, {\"name\": \"ts\", \"type\": \"timestamp\"},"
        + "{\"name\": \"tz\", \"type\": \"time_with_timezone\"},"
        + "{\"name\": \"tsz\", \"type\": \"timestamp_with_timezone\"}]}", TwoTablesSparkGraphConfig.class);
    GraphTableScheme scheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, config);
    GraphTableScheme parsed = GraphTableScheme.fromJson(scheme.toString());
    // The parsed scheme is compared by its string form, the same JSON that fromJson read.
    assertEquals(scheme.toString(), parsed.toString());
    assertEquals(GraphTableScheme.Type.EDGE_TABLE, parsed.getTableType());
    // edge key, source, destination, label, then the 12 properties
    assertEquals(16, parsed.getNumCols());

    // one row in flat form, as the writers write it and the parser reads it
    ByteArrayOutputStream flat = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(flat);
    out.writeLong(7);
    out.writeUTF("a");
    out.writeUTF("b");
    out.writeUTF("knows");
    out.writeInt(1);
    out.writeLong(2);
    out.writeFloat(3.5f);
    out.writeDouble(4.25);
    out.writeBoolean(true);
    out.writeUTF("s");
    // The date column is epoch milliseconds: 86,400,000 is one day, read back as a Date of the
    // same millis.
    out.writeLong(86_400_000L);
    // local_date counts days since the epoch: 3 gives 1970-01-04.
    out.writeInt(3);
    // time is milliseconds of day: 3,600,000 is 01:00.
    out.writeInt(3_600_000);
    // timestamp is epoch millis: 90,000,000 is 25 hours, giving 1970-01-02T01:00.
    out.writeLong(90_000_000L);
    // time_with_timezone takes two ints: 01:00 as millis of day, then an offset of 7200 seconds,
    // +02:00.
    out.writeInt(3_600_000);
    out.writeInt(7200);
    // Millis 0 come back as the local time 1970-01-01T00:00, paired with the offset -3600 seconds,
    // -01:00.
    out.writeLong(0);
    out.writeInt(-3600);

    GraphTableTuple row = new GraphEdgeTableTuple();
    row.unflat(new DataInputStream(new ByteArrayInputStream(flat.toByteArray())), parsed);
    assertEquals(List.of(7L, "a", "b", "knows", 1, 2L, 3.5f, 4.25, true, "s", new Date(86_400_000L),
        LocalDate.of(1970, 1, 4), LocalTime.of(1, 0), LocalDateTime.of(1970, 1, 2, 1, 0),
        OffsetTime.of(1, 0, 0, 0, ZoneOffset.ofHours(2)),
        OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.ofHours(-1))), row.getValues());

    ByteBuffer buffer = ByteBuffer.allocate(1024);
    // Only the returned byte count of the backing array is passed on to createTuple.
    int size = row.toByteArray(buffer);
    // createTuple chooses the tuple class from the bytes alone, as the instance check confirms.
    GraphTableTuple received = GraphTableTuple.createTuple(ByteBuffer.wrap(Arrays.copyOf(buffer.array(), size)));
    assertInstanceOf(GraphEdgeTableTuple.class, received);
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    received.flat(new DataOutputStream(again));
    assertArrayEquals(flat.toByteArray(), again.toByteArray());

    // a buffer too small overflows, so that the caller can grow it
    assertThrows(BufferOverflowException.class, () -> row.toByteArray(ByteBuffer.allocate(8)));
  }
}
