/*
 * Lists the stages of a step with fixed integer codes 0 to 3; fromCode maps a code back to its
 * stage and throws InvalidParameterException for any other value.
 */
package app.common;

import java.security.InvalidParameterException;

public enum Phase
{
	idle(0),
	inStep(1),
	finished_failed(2),
	/** finished with success */
	finished_success(3);

	private final int code;

	Phase(int code)
	{
		this.code = code;
	}

	public static Phase fromCode(int code)
	{
		switch (code)
		{
			case 0:
				return idle;
			case 1:
				return inStep;
			case 2:
				return Phase.finished_failed;
			case 3:
				return finished_success;
		}
		throw new InvalidParameterException();
	}

	public int getCode()
	{
		return code;
	}
}
