package solnotra.zpe.core;

import java.util.Map;

import solnotra.zpe.core.interfaces.ZPEType;

public final class ZPEKit
{
	public static void interpret(ZPERuntimeEnvironment environment, String code, ZPEType[] arguments, boolean a,
			Map<String, ZPEType> variables, boolean b)
	{
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean validateCode(String code)
	{
		throw new UnsupportedOperationException("TODO");
	}
}
