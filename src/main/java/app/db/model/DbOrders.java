/*
 * Static factories for DbOrder: a query with SQL, table and callback, a void call that hands the
 * database and a payload to a callback, and a bare SQL order of any given type.
 */
package app.db.model;

public class DbOrders {
    public static DbOrder queryOrder(String sql, String table, DbCallback callback){
        DbOrder order = new DbOrder();
        order.table = table;
        order.sql = sql;
        order.type = OrderType.ALYDBOrderTypeQueryData;
        order.callback = callback;
        return order;
    }
    
    public static DbOrder execVoidCall(DbCallback callback, Object obj){
        DbOrder order = new DbOrder();
        order.type = OrderType.ALYDBOrderTypeExeVoidCall;
        order.callback = callback;
        order.obj = obj;
        return order;
    }

    /**
     * No callback is set, so the worker reports no result for this order; passing InsertData makes
     * it join an insert batch.
     */
    public static DbOrder exec(String sql, OrderType type){
        DbOrder order = new DbOrder();
        order.sql = sql;
        order.type = type;
        return order;
    }
    
}
