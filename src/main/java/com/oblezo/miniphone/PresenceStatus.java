package com.oblezo.miniphone;

/**
 * Basic presence status (RFC 3863): open or closed.
 */
public class PresenceStatus
{
	public enum PresenceValue
	{
		open, closed
	}

	private final PresenceValue value;

	public PresenceStatus(PresenceValue value)
	{
		this.value = value;
	}

	/**
	 * The value as written in the PIDF basic element.
	 */
	@Override
	public String toString()
	{
		// The constants are lower case, so the names match the PIDF values "open" and "closed".
		return value.name();
	}
}
