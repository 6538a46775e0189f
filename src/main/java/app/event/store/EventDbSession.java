/*
 * Stores analytics events in SQLite and pages them out to a DataLoader. scheduleFlush queues a
 * request and posts FlushTask on the session thread, which in turn issues queries through the
 * SessionManager. processDatabase prunes rows, selects a page of sendable rows, marks them and
 * hands them to the loader. The loader calls back through dispatchBatch, whose DeleteByIdCallback
 * deletes or fail-stamps the rows and calls scheduleFlush again.
 */
package app.event.store;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;

import app.db.DbConstants;
import app.db.queue.ResultCursor;
import app.sdk.core.event.EventSink;
import app.sdk.core.event.SessionManager;
import app.event.base.DbSessionBase;
import app.cache.loader.DataLoader;
import app.cache.loader.LoadListener;
import app.cache.loader.RowBatch;
import app.cache.strings.KeyNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDbSession extends DbSessionBase<EventRecord> implements
		EventSink, LoadListener {

	private Runnable flushTask = new FlushTask(this);
	/**
	 * Counts processDatabase passes and sets the timing of the periodic deletes.
	 */
	private int cleanCounter;
	boolean hasUserId;
	boolean resumeRequested;
	boolean hasMore;
	SessionManager sessionManager;
	DataLoader loader;
	/**
	 * Read by FlushTask, which skips a request created within 20 ms of this time.
	 */
	long lastRequestTime;

	public EventDbSession() {
		loader = new DataLoader();
		loader.setListener(this);
	}

	@Override
	public void scheduleFlush() {
		// Skip while the loader already has too much backlog
		if (loader != null && loader.pendingCount() > 16) {
			return;
		}
		// The request is appended and both flags are read under one lock, so FlushTask either sees
		// the new entry or has already cleared running.
		lockWrite();
		queue.add(EventRecord.now());
		boolean running = this.running;
		boolean scheduled = this.scheduled;
		unlockWrite();
		// Only one FlushTask is posted at a time, and later requests pile up in the queue for that
		// task to drain.
		if (!running && !scheduled) {
			this.scheduled = true;
			mHandler.postDelayed(flushTask, 10);
		}
	}

	@Override
	public void resumePending() {
		// FlushTask sets resumeRequested when it stops for lack of a user id, so this retries the
		// flush only once per stop.
		if (resumeRequested) {
			resumeRequested = false;
			scheduleFlush();
		}
	}

	final void updateFailTime(SQLiteDatabase database, String where) {
		// A clause shorter than three characters is ignored.
		if (where != null && where.length() >= 3) {
			long time = System.currentTimeMillis();
			database.execSQL("UPDATE  " + KeyNames.TABLE + KeyNames.SET_FAILTIME
					+ time + where);
		}

	}

	final void deleteEvents(SQLiteDatabase database, String where) {

		database.execSQL(KeyNames.DELETE_FROM + KeyNames.TABLE + where);

	}

	/**
	 * Prunes old rows, then marks up to 200 pending events as sending and
	 * hands them to the loader.
	 */
	void processDatabase(SQLiteDatabase database) {
		if (database == null)
			return;
		
		boolean cleanOld = false;
		// On passes 0, 10, 20 and so on the row trim runs, and on passes 0, 5, 10 and so on the
		// extra_int delete runs.
		if (cleanCounter % 10 == 0) {
			cleanOld = true;
		}

		if (cleanCounter % 5 == 0) {
			database.execSQL(KeyNames.DELETE_FROM + KeyNames.TABLE + " WHERE extra_int > 16");			
		}

		int size = 0;
		long currentTime = System.currentTimeMillis();
		// Restricts rows to those whose fail time lies more than 20000 ms in the past, on top of
		// the conditions in WHERE_START.
		String where = KeyNames.WHERE_START + currentTime
				+ "-failtime>20*1000)";

		String sql = KeyNames.SELECT_COUNT_FROM + KeyNames.TABLE + where;
		ResultCursor rc = new ResultCursor();
		rc.setCursor(database.rawQuery(sql,null));
		if (rc.hasNext()) {
			rc.moveToFirst();
			// The size stays 0 when the count query returns no row.
			size = rc.getIntAtOr(0, 0);
		}
		rc.close();		
		// The counter is incremented after the checks, so the first call runs both deletes.
		cleanCounter++;

		if (cleanOld) {
			// Keep at most 6000 rows, dropping the lowest level and oldest first
			if (size > 6000) {
				// For a count of 6500 this deletes 500 rows, ordered by level and then date, and
				// then counts the rows again.
				String trimClause = where
						+ " ORDER  BY level ASC, date ASC LIMIT "
						+ (size - 6000) + " OFFSET 0 ";
				String trimQuery = "SELECT id FROM " + KeyNames.TABLE
						+ trimClause;
				database.execSQL(KeyNames.DELETE_FROM + KeyNames.TABLE
						+ " WHERE ID in (" + trimQuery + ")");
				sql = KeyNames.SELECT_COUNT_FROM + KeyNames.TABLE + where;
				rc = new ResultCursor();
				rc.setCursor(database.rawQuery(sql,null));
				if (rc.hasNext()) {
					rc.moveToFirst();
					size = rc.getIntAtOr(0, 0);
					rc.close();
				}
			}
		}
		if (size > 0) {
			String pageClause = where + KeyNames.LIMIT + DbConstants.PAGE_SIZE
					+ "  OFFSET 0 ";
			sql = "SELECT ID,key,value FROM " + KeyNames.TABLE + pageClause;
			rc = new ResultCursor();
			rc.setCursor(database.rawQuery(sql,null));
			if (rc.hasNext()) {
				rc.moveToFirst();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				rc.moveToFirst();
				StringBuilder sb = new StringBuilder();
				// Builds " ( 3,7," from the page, and the last comma is swapped for " ) " below.
				sb.append(" ( ");
				while (rc.hasNext()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(KeyNames.COLUMN_ID, rc.getIntByName(KeyNames.COLUMN_ID));
					map.put(KeyNames.COLUMN_KEY, rc.getStringByName(KeyNames.COLUMN_KEY));
					map.put(KeyNames.COLUMN_VALUE, rc.getStringByName(KeyNames.COLUMN_VALUE));
					list.add(map);
					sb.append(rc.getIntByName(KeyNames.COLUMN_ID)).append(",");
					rc.moveToNext();
				}
				rc.close();
				
				if (list.size() > 0) {
					sb.deleteCharAt(sb.length() - 1);
					sb.append(" ) ");
					String updateSendState = "UPDATE " + KeyNames.TABLE
							+ " set sendState='2' WHERE ID IN " + sb.toString();
					database.execSQL(updateSendState);
					// The size left over is how many rows still match beyond this page, and a
					// positive value sets hasMore.
					size -= list.size();
					loader.enqueue(list);
				} else if(ALYSDKConstant.DEBUG){
					LogUtil.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: "
							);
				}

				if (size > 0) {
					hasMore = true;
					if (!loader.isLoading()) {
						if (sessionManager.isConnected()) {
							// The next page is polled only while the loader is idle and the
							// manager reports a connection.
							mHandler.postDelayed(new NextFlushTask(this), 10);
						} else if(ALYSDKConstant.DEBUG){
							LogUtil.log("网络未连接，放弃本次数据库轮循");
						}
					}
				} else {
					hasMore = false;
				}
			}

		}
	}

	@Override
	public boolean isConnected() {
		return sessionManager.isConnected();
	}

	@Override
	public void dispatchBatch(RowBatch batch, boolean remove) {
		if (sessionManager != null) {
			sessionManager.query(new DeleteByIdCallback(this, batch, remove),
					batch.getPendingKeys());
		}
	}
	
	@Override
	public void setSessionManager(SessionManager manager) {
		sessionManager = manager;
	}
}
