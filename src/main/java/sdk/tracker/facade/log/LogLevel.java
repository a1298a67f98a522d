/*
 * Pairs each log level with an int priority and finds a level by that number.
 */
package sdk.tracker.facade.log;

import androidx.annotation.NonNull;

/**
 * The levels, valued as the android.util.Log priorities.
 */
public enum LogLevel
{
	TRACE(2),
	DEBUG(3),
	INFO(4),
	WARN(5),
	ERROR(6),
	NONE(7);

	private final int value;

	LogLevel(final int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	// Any other value gives INFO, the default level
	@NonNull
	public static LogLevel fromValue(final int value)
	{
		// Linear scan over the six distinct values. For example, fromValue(5) gives WARN.
		for(final LogLevel level : values()) {
			if(level.value == value) {
				return level;
			}
		}

		return INFO;
	}
}
