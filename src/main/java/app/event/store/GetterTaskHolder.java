package app.event.store;

/**
 * Schedules the session's next flush, for rows left over by the last pass.
 */
class GetterTaskHolder implements Runnable {

	final EventDbSession session;

	GetterTaskHolder(EventDbSession _session) {
		session = _session;
	}

	@Override
	public void run() {
		session.scheduleFlush();
	}
}
