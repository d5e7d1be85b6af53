package solredor.MobileVoip.enums;

/**
 * The list an event list screen shows. m_iValue equals the ordinal, since the screen reads a
 * stored value back through values().
 */
public enum EventListType {
	/**
	 * New constants must be added at the end with the next value.
	 */
	Unknown(0),
	StateChanges(1),
	Events(2);

	public final int m_iValue;

	EventListType(int value) {
		this.m_iValue = value;
	}
}
