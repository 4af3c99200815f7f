package org.wso2.ws.dataservice.ide.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The column ranking of the CSV dialog and its csv_columns / csv_columnordinal round trip.
 */
public class CSVConnectionTest {

    private static void readHeaders(CSVConnection connection) {
        // what the dialog does with the header row "id,name,city"
        connection.removeAllColumnHeaders();
        connection.addColumnHeader("id");
        connection.addColumnHeader("name");
        connection.addColumnHeader("city");
    }

    private static void rank(CSVConnection connection, String header) {
        connection.setColumnHeaderRanking(header, connection.getNextColumnOrderNumber());
    }

    @Test
    public void rankingAndRoundTrip() {
        CSVConnection connection = new CSVConnection();
        readHeaders(connection);
        assertFalse("headers without an ordering", connection.isColumnHeadersSpecifiedCorrectly());
        rank(connection, "city");
        rank(connection, "name");
        rank(connection, "id");
        // unranking name moves id up to 2
        connection.removeColumnHeaderRanking("name");
        assertEquals(2, connection.getColumnHeaderRanking("id"));
        assertEquals(-1, connection.getColumnHeaderRanking("name"));
        assertTrue(connection.isColumnHeadersSpecifiedCorrectly());

        // Cancel in the dialog: the clone's changes leave the source as it was
        CSVConnection copy = (CSVConnection) connection.clone();
        rank(copy, "name");
        copy.addColumnHeader("zip");
        assertEquals(-1, connection.getColumnHeaderRanking("name"));
        assertEquals(3, connection.getColumnHeaders().size());

        connection.computeCommaSeparatedRankedColumnHeaderList();
        assertEquals("city,id", connection.getColumns());
        assertEquals("3,1", connection.getColumnOrdinal());

        // loading the saved properties gives the same ranking, and saving it again the same values
        CSVConnection loaded = new CSVConnection();
        loaded.setColumnHeaderOrdinals("city,id", "3,1");
        assertEquals(Arrays.asList(new String[] { "id", "", "city" }), loaded.getColumnHeaders());
        loaded.computeCommaSeparatedRankedColumnHeaderList();
        assertEquals("city,id", loaded.getColumns());
        assertEquals("3,1", loaded.getColumnOrdinal());

        // the dialog reads the header row again: the saved ranking stays with the names
        readHeaders(loaded);
        assertEquals(1, loaded.getColumnHeaderRanking("city"));
        assertEquals(2, loaded.getColumnHeaderRanking("id"));
        assertEquals(3, loaded.getNextColumnOrderNumber());
        assertTrue(loaded.isColumnHeadersSpecifiedCorrectly());

        // a source saved without a ranking
        CSVConnection unranked = new CSVConnection();
        unranked.setColumnHeaderOrdinals("", "");
        assertTrue(unranked.getColumnHeaders().isEmpty());
        assertTrue(unranked.isColumnHeadersSpecifiedCorrectly());
    }
}
