package solnotra.zpe.core;

import java.util.Map;

import solnotra.zpe.core.interfaces.ZPEType;

public final class ZPEKit
{
	/**
	 * Parses the whole script, then runs it with the host's variables (the linked objects, keyed by
	 * id) visible by name. A syntax error is a CompileException before anything runs.
	 */
	public static void interpret(ZPERuntimeEnvironment environment, String code, ZPEType[] arguments, boolean a,
			Map<String, ZPEType> variables, boolean b)
	{
		new ZPEInterpreter(code).run(environment, variables);
	}

	/**
	 * Returns true when the script parses; a syntax error is a CompileException naming its line.
	 */
	public static boolean validateCode(String code)
	{
		new ZPEInterpreter(code);
		return true;
	}
}
