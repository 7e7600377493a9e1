/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package solnotra.zpe.core.exceptions;

public class CompileException extends RuntimeException
{
	public CompileException(String message)
	{
		super(message);
	}
}
