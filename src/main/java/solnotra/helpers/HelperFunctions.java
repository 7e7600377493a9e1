package solnotra.helpers;

/**
 * Small platform helpers shared by the desktop pieces.
 */
public final class HelperFunctions
{
	private HelperFunctions()
	{
	}

	public static boolean isMac()
	{
		return System.getProperty("os.name", "").toLowerCase().contains("mac");
	}
}
