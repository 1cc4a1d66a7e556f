/*
 * Stand-in for the platform's governance event types: the event of resources left unclosed.
 */
package kd.bos.govern.eventdata.types;

public abstract class ResourceUnclosedEvent {

	public static final class DataSetUnclosedEvent extends ResourceUnclosedEvent {
		private static final DataSetUnclosedEvent INSTANCE = new DataSetUnclosedEvent();

		private DataSetUnclosedEvent() {
		}

		public static DataSetUnclosedEvent getInstance() {
			return INSTANCE;
		}
	}
}
