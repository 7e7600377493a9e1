/*
 * An unchecked exception that holds only its message, so callers need not declare it.
 */
package solnotra.zpe.core.exceptions;

public class BreakPointHalt extends RuntimeException
{
	public BreakPointHalt(String message)
	{
		super(message);
	}
}
