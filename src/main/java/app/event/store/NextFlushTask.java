package app.event.store;

/**
 * Schedules the session's next flush, for rows left over by the last pass.
 */
class NextFlushTask implements Runnable {

	final EventDbSession session;

	NextFlushTask(EventDbSession _session) {
		session = _session;
	}

	@Override
	public void run() {
		session.scheduleFlush();
	}
}
