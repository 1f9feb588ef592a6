package oracle.pgx.loaders.spark;

import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A parser for vertex/edge streams delivered by Spark, reading one table of vertices and one table of edges. This parser is not thread safe.
 */

public final class TwoTablesSparkParser extends SparkParser {

    private TableType tableType;

    private long lastEdgeKey = 0;
    private boolean elementRead = false;
    private GmParseException parseException = null;

    private int numVertices = 0;

    private final LoaderVertex vertex;
    private final LoaderEdge edge;
    private final IdType keyType;

    public enum TableType {
        VERTEX_TABLE, EDGE_TABLE
    }

    public TwoTablesSparkParser(AbstractSparkGraphConfig config, SparkTableRangeInputStream stream) {
        super(config, stream);
        this.keyType = config.getVertexIdType();

        this.vertex = new LoaderVertex(config.numNodeProperties());
        this.edge = new LoaderEdge(config.numEdgeProperties());
    }

    @Override
    public boolean hasMoreElements() throws IOException {
        // With no prepare call yet, tableType is null and this falls to the edge branch.
        if (tableType == TableType.VERTEX_TABLE) {
            // Look-ahead: this reads the next element into the shared object and sets elementRead,
            // so the next getNextVertex returns it without reading. Calling this twice in a row
            // reads only once, because the cached element is returned and flagged again.
            try {
                getNextVertex();
                elementRead = true;
            } catch (EOFException e) {
                return false;
            } catch (GmParseException e) {
                parseException = e;
                elementRead = true;
            }
        } else {
            try {
                getNextEdge();
                elementRead = true;
            } catch (EOFException e) {
                return false;
            } catch (GmParseException e) {
                parseException = e;
                elementRead = true;
            }
        }
        return true;
    }

    @Override
    public void prepareVertexLoading() throws LoaderException {
        tableType = TableType.VERTEX_TABLE;
    }

    @Override
    public void prepareEdgeLoading() throws LoaderException {
        tableType = TableType.EDGE_TABLE;
    }

    public void prepareRowLoading() throws LoaderException {
        throw new NotImplementedException("row table loading from spark is not implemented");
    }

    @Override
    public LoaderVertex getNextVertex() throws IOException, GmParseException {
        assert tableType == TableType.VERTEX_TABLE;
        if (isElementRead()) {
            return vertex;
        }

        // The key is read before clear(), so an EOF here leaves the previous vertex intact.
        Object vertexId = parseKey(keyType);
        this.vertex.clear();
        this.vertex.setVertexKey(vertexId);
        if (config.isVertexLabelsLoadingEnabled()) {
            this.vertex.addLabel(parseLabel());
        }
        parseVertexProperties();
        // Counted after its properties parse, so a property error reports the zero-based index of
        // the failing vertex.
        numVertices++;
        return this.vertex;
    }

    private void parseVertexProperties() throws GmParseException {
        parseProperties(config.getVertexProps(), vertex, "WRONG_NO_OF_NODE_PROPERTIES", numVertices);
    }

    @Override
    public LoaderEdge getNextEdge() throws IOException, GmParseException {
        assert tableType == TableType.EDGE_TABLE;
        if (isElementRead()) {
            return edge;
        }

        this.edge.clear();

        // Stream layout per edge: optional long key, source key, destination key, optional label,
        // then properties.
        if (config.isLoadEdgeKeys()) {
            lastEdgeKey = stream.readLong();
            this.edge.setEdgeKey(lastEdgeKey);
        } else {
            // Post-increment: the first edge gets key 0 and lastEdgeKey becomes 1, so lastEdgeKey
            // is one past the current key.
            this.edge.setEdgeKey(lastEdgeKey++);
        }

        Object srcVertex = parseKey(keyType);
        Object destVertex = parseKey(keyType);
        this.edge.setSourceVertex(srcVertex);
        this.edge.setDestinationVertex(destVertex);

        if (config.isEdgeLabelLoadingEnabled()) {
            this.edge.setEdgeLabel(parseLabel());
        }

        parseEdgeProperties();

        return this.edge;
    }

    public LoaderRow getNextRow() throws Exception {
        throw new NotImplementedException("row table loading from spark is not implemented");
    }

    /**
     * a simple "one element look-ahead" check before reading a vertex or edge (that can throw EOFException)
     * @return true if the next element is already read
     * @throws GmParseException rethrows the parse error recorded during the look-ahead
     */
    private boolean isElementRead() throws GmParseException {
        if (elementRead) {
            if (parseException != null) {
                throw parseException;
            }
            elementRead = false;
            return true;
        }
        return false;
    }

    /**
     * Reads the edge properties.
     *
     * @throws GmParseException
     *             Thrown if a property could not be read.
     */
    protected void parseEdgeProperties() throws GmParseException {
        // The current edge's key, whether read from the stream or generated.
        parseProperties(config.getEdgeProps(), edge, "WRONG_NO_OF_EDGE_PROPERTIES", edge.getId());
    }

    private void parseProperties(List<GraphPropertyConfig> propConfigs, LoaderElement element, String errorMessage, long elementId)
            throws GmParseException {
        int numProperties = propConfigs.size();
        int propId = 0;
        while (propId < numProperties) {
            Object value = null;
            try {
                // Properties are read in config order with no delimiters, so the config must list
                // them in the stream's column order.
                value = parseValue(propConfigs.get(propId).getType());
                element.setProperty(propId, value);
                propId++;
            } catch (IOException e) {
                throw new GmParseException(ErrorMessages.getMessage(errorMessage,
                        propId, numProperties, String.valueOf(value)), elementId, propId);
            }
        }
    }

    /**
     * Reads a label.
     *
     * @return the label that was read.
     * @throws IOException
     *             Thrown if an I/O error occurred.
     */
    private String parseLabel() throws IOException {
        return stream.readUTF();
    }

    /**
     * Reads the key of a vertex or edge from a data table.
     *
     * @param keyType
     *            Allowed data types for a key.
     * @return Key of vertex or edge.
     * @throws IOException
     *             Thrown if an I/O error occurred during reading.
     */
    private Object parseKey(IdType keyType) throws IOException {
        switch (keyType) {
            case INTEGER:
                return stream.readInt();
            case LONG:
                return stream.readLong();
            case STRING:
                return stream.readUTF();
            default:
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE",
                        keyType));
        }
    }

    /**
     * Reads the value of a given property type and returns it.
     *
     * @param type
     *            Type of value to read. There are no checks to ensure that the read value matches the value type indicated
     *            by {@code type}.
     * @return The value read.
     * @throws IOException
     *             Thrown if an I/O error occurred during reading.
     */
    private Object parseValue(PropertyType type) throws IOException {
        switch (type) {
            case INTEGER:
                return stream.readInt();
            case LONG:
                return stream.readLong();
            case FLOAT:
                return stream.readFloat();
            case DOUBLE:
                return stream.readDouble();
            case BOOLEAN:
                return stream.readBoolean();
            case STRING:
                return stream.readUTF();
            case DATE: {
                return new Date(stream.readLong());
            }
            case LOCAL_DATE: {
                return TemporalTypeUtils.parseLocalDate(stream.readInt());
            }
            case TIME: {
                return TemporalTypeUtils.parseTimeFromMillis(stream.readInt());
            }
            case TIMESTAMP: {
                return TemporalTypeUtils.parseTimestamp(stream.readLong());
            }
            case TIME_WITH_TIMEZONE: {
                // Time comes before zone, as two ints, matching the writer's order.
                int time = stream.readInt();
                int zone = stream.readInt();
                return TemporalTypeUtils.parseTimeWithTimezone(time, zone);
            }
            case TIMESTAMP_WITH_TIMEZONE: {
                // The timestamp is a long and the zone an int, in that order.
                long timestamp = stream.readLong();
                int zone = stream.readInt();
                return TemporalTypeUtils.parseTimestampWithTimezone(timestamp, zone);
            }
        }
        // The switch has no default, so types it does not handle end up here.
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE",
                type));
    }
}
