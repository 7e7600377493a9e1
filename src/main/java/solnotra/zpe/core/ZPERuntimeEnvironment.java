package solnotra.zpe.core;

import java.io.PrintStream;
import java.util.List;

/**
 * The settings that scripts run with: where their output goes and what runs before each
 * statement.
 */
public class ZPERuntimeEnvironment
{
	private static final List<String> BUILT_IN_FUNCTIONS = List.of("print", "exit");

	private PrintStream out = System.out;
	private Runnable traverseAction;

	public void setOut(PrintStream out)
	{
		this.out = out;
	}

	PrintStream getOut()
	{
		return out;
	}

	public void setTraverseAction(Runnable action)
	{
		this.traverseAction = action;
	}

	Runnable getTraverseAction()
	{
		return traverseAction;
	}

	/**
	 * The names of the functions every script can call.
	 */
	public List<String> getBuiltInFunctions()
	{
		return BUILT_IN_FUNCTIONS;
	}
}
