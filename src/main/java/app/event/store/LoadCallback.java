/*
 * Adapts a flush task to the queue's order callbacks: only onExecute does work, handing the open
 * database to the task's session, while the start and completion signals are ignored.
 */
package app.event.store;

import android.database.sqlite.SQLiteDatabase;

import app.db.model.DbOrder;
import app.db.queue.ResultCursor;
import app.sdk.core.db.model.OrderCallback;

/**
 * Runs the flush task's database pass on the database queue.
 */
class LoadCallback implements OrderCallback {

	final FlushTask task;

	LoadCallback(FlushTask _task) {
		task = _task;
	}

	@Override
	public void onExecute(DbOrder wo, SQLiteDatabase database) {
		task.session.processDatabase(database);
	}

	@Override
	public void onStart(DbOrder wo, ResultCursor result) {

	}

	@Override
	public void onComplete(DbOrder wo, boolean shouldRollback) {

	}
}
