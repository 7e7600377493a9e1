/*
 * An unchecked exception that ends a script run; its message is the argument given to exit, or
 * empty when exit gets none.
 */
package solnotra.zpe.core.exceptions;

public class ExitHalt extends RuntimeException
{
	public ExitHalt(String message)
	{
		super(message);
	}
}
