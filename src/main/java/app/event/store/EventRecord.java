package app.event.store;

/**
 * The Class EventRecord.
 */
public class EventRecord {

	/** The create time. */
	public long createdAt;

	/**
	 * Now.
	 * 
	 * @return the event record
	 */
	public static EventRecord now() {
		EventRecord instance = new EventRecord();
		// FlushTask compares this with lastRequestTime to skip near-duplicate requests.
		instance.createdAt = System.currentTimeMillis();
		return instance;
	} 
}
