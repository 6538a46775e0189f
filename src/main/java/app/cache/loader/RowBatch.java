package app.cache.loader;

import java.util.List;
import java.util.Map;

import app.cache.strings.KeyNames;

/**
 * Event rows (ID, key, value) sent to the server together.
 */
public class RowBatch {
    final List<Map<String, Object>> rows;

    RowBatch(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** Every row id followed by a comma, e.g. "3,7,". */
    public String getIds() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : rows) {
            sb.append(row.get(KeyNames.COLUMN_ID)).append(",");
        }
        return sb.toString();
    }

    /** The ids of the rows to settle once the batch is done, in the form of getIds. */
    public String getPendingKeys() {
        return getIds();
    }
}
