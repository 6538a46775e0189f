package app.event.store;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;

/**
 * The Class FlushTask.
 */
class FlushTask implements Runnable {

	/** The session. */
	final EventDbSession session;

	/**
	 * Instantiates a new flush task.
	 * 
	 * @param _session
	 *            the _session
	 */
	FlushTask(EventDbSession _session) {
		session = _session;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// While running is true, scheduleFlush only appends to the queue, and the loop below
		// drains those entries.
		session.lockRead();
		session.scheduled = false;
		session.running = true;
		session.unlockRead();
		boolean shouldGo = true;
		// With no user id the flush stops and resumeRequested is set so resumePending can retry.
		// hasUser is not asked again while a resume is pending.
		if (session.sessionManager != null && !session.hasUserId) {
			if (!session.resumeRequested) {
				session.hasUserId = session.sessionManager.hasUser();
			}
			if (!session.hasUserId) {
				shouldGo = false;
				session.resumeRequested = true;
				if (ALYSDKConstant.DEBUG) {
					LogUtil.log("tryExeQueryRequest, " + "userid，未获取");
				}
			}
		}
		while (shouldGo) {
			session.lockRead();
			EventRecord instance = null;
			if (session.queue.size() > 0) {
				instance = session.queue.remove(0);
			} else {
				shouldGo = false;
				// Cleared under the lock that scheduleFlush reads it under, so a request added
				// from here on posts a new task.
				session.running = false;
			}
			session.unlockRead();

			if (instance != null) {
				// Ignore requests made within 20 ms of the last query
				boolean scheduled = false;
				// For example, a record created at 1005 after a request at 990 is 15 ms apart and
				// skipped.
				if (session.lastRequestTime > 0 && instance.createdAt > 0
						&& Math.abs(instance.createdAt - session.lastRequestTime) < 20) {
					scheduled = true;
				}
				if (!scheduled) {
					if (session.sessionManager != null) {
						session.lastRequestTime = System.currentTimeMillis();
						session.sessionManager.query(new LoadCallback(this), null);
					} else if (ALYSDKConstant.DEBUG) {
						LogUtil.log("tryExeQueryRequest, "
								+ "未设置_dbSessionCallback，无法查询发送数据");
					}

				}

			}
		}
		// Also cleared here when no user id stopped the flush before the loop.
		session.lockRead();
		session.running = false;
		session.unlockRead();
	}
}
