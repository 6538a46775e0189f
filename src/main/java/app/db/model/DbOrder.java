/*
 * Mutable holder for one queued request, filled by DbOrders and read by DbWorker.
 */
package app.db.model;

public class DbOrder {
    public String sql;
    public String table;
    public DbCallback callback;
    public OrderType type;
    public Object obj;
}
