/*
 * Told the name of the table whose contents changed.
 */
package app.db.helper;

public interface DbObserver {
    void onChange(String table);
}
