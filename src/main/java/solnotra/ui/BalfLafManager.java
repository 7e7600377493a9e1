package solnotra.ui;

/**
 * Holds the look-and-feel settings that the project's Swing pieces share.
 */
public final class BalfLafManager
{
	private static final BalfLafManager INSTANCE = new BalfLafManager();
	private volatile boolean darkModeEnabled;

	private BalfLafManager()
	{
	}

	public static BalfLafManager getInstance()
	{
		return INSTANCE;
	}

	public boolean isDarkModeEnabled()
	{
		return darkModeEnabled;
	}

	public void setDarkModeEnabled(boolean enabled)
	{
		darkModeEnabled = enabled;
	}
}
