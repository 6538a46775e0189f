/*
 * Runs inside a session query to either delete a batch of event rows or stamp them with a fail
 * time, chosen by the delete flag. It then asks the session to flush again when rows remain or the
 * loader is empty.
 */
package app.event.store;

import android.database.sqlite.SQLiteDatabase;

import app.db.model.DbOrder;
import app.sdk.core.db.model.OrderCallback;
import app.db.queue.ResultCursor;
import app.cache.loader.RowBatch;

/**
 * Marks a batch of event rows as failed or deletes them, then schedules the next flush.
 */
class DeleteByIdCallback implements OrderCallback {

	final EventDbSession session;
	final RowBatch batch;
	final boolean delete;

	DeleteByIdCallback(EventDbSession _session, RowBatch _batch, boolean _delete) {
		session = _session;
		batch = _batch;
		delete = _delete;
	}

	@Override
	public void onExecute(DbOrder wo, SQLiteDatabase database) {
		String ids = (String) wo.obj;
		if (batch != null && ids != null) {
			if (!delete) {
				// When marking failure, the ids come from the batch rather than from the order
				// object.
				ids = batch.getIds();
			}
			// A trailing comma is dropped, so "3,7," becomes "3,7" and the clause reads " WHERE ID
			// IN (3,7)".
			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.length() - 1);
			}
			String where = " WHERE ID IN (" + ids + ")";

			if (!delete) {
				session.updateFailTime(database, where);
			} else {
				session.deleteEvents(database, where);
			}


		}
		// This runs even without a batch or ids, so the flush chain continues when the loader is
		// idle with rows left or has emptied.
		if ((session.hasMore && !session.loader.isLoading())
				|| session.loader.size() == 0) {
			session.scheduleFlush();
		}
	}

	@Override
	public void onStart(DbOrder wo, ResultCursor result) {

	}

	@Override
	public void onComplete(DbOrder wo, boolean shouldRollback) {

	}
}
