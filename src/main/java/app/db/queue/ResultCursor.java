/*
 * Wraps a Cursor handed to query callbacks and turns a missing cursor, unknown column name or
 * out-of-range index into a default value instead of an exception. The int shortcuts default to
 * -1, strings to null, and longs to the caller's default.
 */
package app.db.queue;

import android.database.Cursor;

/**
 * an encapsulated SQL result cursor
 */
public class ResultCursor {
    private Cursor cursor;

    public void setCursor(Cursor cursor){ this.cursor = cursor; }


    public int getColumnCount(){
        return cursor != null ? cursor.getColumnCount() : 0;
    }

    public int getIntByName(String name){ return getIntByNameOr(name, -1); }

    public int getIntByNameOr(String name, int def){
        if(cursor!=null && name != null){
            int indx = cursor.getColumnIndex(name);
            // getColumnIndex gives -1 for an unknown name, which selects def.
            return indx >= 0 ? cursor.getInt(indx) : def;
        }
        return def;
    }

    public int getIntAt(int at){ return getIntAtOr(at, -1); }

    public int getIntAtOr(int at, int def){
        if(cursor!=null && at >= 0 && at < cursor.getColumnCount()){
            return cursor.getInt(at);
        }
        return def;
    }

    public String getStringByName(String name){
        if(cursor != null && name != null){
            int indx = cursor.getColumnIndex(name);
            if(indx >= 0) return cursor.getString(indx);
        }
        return null;
    }

    public long getLongByName(String name, long def){
        if(cursor != null && name != null){
            int indx = cursor.getColumnIndex(name);
            if(indx >= 0) return cursor.getLong(indx);
        }
        return def;
    }

    public String getStringAt(int at){
        return cursor != null && at >= 0 && at < cursor.getColumnCount() ? cursor.getString(at) : null;
    }

    /**
     * The getters read whatever row the cursor is on; the boolean results of these moves are
     * discarded.
     */
    public void moveToFirst(){
        if(cursor!=null) cursor.moveToFirst();
    }
    
    public void moveToNext(){
        if(cursor!=null) cursor.moveToNext();
    }
    
    public int getCount(){
        // A closed cursor counts as zero rows instead of throwing.
        return cursor != null ? (cursor.isClosed() ? 0 : cursor.getCount()) : 0;
    }
    public boolean hasNext(){
        try{
            // True while the cursor is not past its last row, and also when there is no cursor or
            // it is closed.
            return cursor == null || cursor.isClosed() || (!cursor.isAfterLast());
        } catch(Throwable ex){
            this.close();
            // Any cursor failure closes this wrapper first and is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
    
    public void close(){
        if(cursor != null){
            try{
                if(!cursor.isClosed()){
                    cursor.close();
                }
            } catch (Exception ex){
                // ignore
            } finally {
                // Nulled even when close throws, so a second close does nothing and the getters
                // return their defaults.
                cursor = null;
            }
        }
    }
}
