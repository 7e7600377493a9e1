package solnotra.helpers;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Wrappers over java.awt.Desktop handlers. Each call replaces the previous handler of that type.
 */
public class macOS
{

	public static void addAboutDialog(Runnable x)
	{
		Desktop d = Desktop.getDesktop();
		d.setAboutHandler(new AboutHandler()
		{
			@Override
			public void handleAbout(AboutEvent e)
			{
				x.run();
			}
		});
	}

	public static void addPreferencesDialog(Runnable x)
	{
		Desktop d = Desktop.getDesktop();
		d.setPreferencesHandler(new PreferencesHandler()
		{
			@Override
			public void handlePreferences(PreferencesEvent e)
			{
				x.run();
			}
		});
	}

	public static void addQuitHandler(Runnable x)
	{
		Desktop d = Desktop.getDesktop();
		d.setQuitHandler(new QuitHandler()
		{
			@Override
			public void handleQuitRequestWith(QuitEvent e, QuitResponse r)
			{
				x.run();
				// The quit proceeds only after x returns normally; if x throws, performQuit is not
				// reached.
				r.performQuit();
			}
		});
	}

	public static void addOpenFileHandler(Runnable x)
	{
		Desktop d = Desktop.getDesktop();
		d.setOpenFileHandler(new OpenFilesHandler()
		{
			@Override
			public void openFiles(OpenFilesEvent e)
			{
				// The event's file list is not passed on; x only learns that files were opened.
				x.run();
			}
		});
	}
	
	/**
	 * Adds a native macOS Application menu item using JNA.
	 */
	public static void addApplicationMenuItem(String title, Runnable action)
	{
		if (!HelperFunctions.isMac())
		{
			return;
		}

		if (MacApplicationMenuJNA.isAvailable())
		{
			MacApplicationMenuJNA.addApplicationMenuItem(title, action);
		}
	}

	public static void addApplicationMenuSeparator()
	{
		if (!HelperFunctions.isMac())
		{
			return;
		}

		if (MacApplicationMenuJNA.isAvailable())
		{
			MacApplicationMenuJNA.addApplicationMenuSeparator();
		}
	}

	/**
	 * Must be true before items are added, or the inserts are skipped.
	 */
	public static void setAllowMenuMutation(boolean enabled)
	{
		MacApplicationMenuJNA.setAllowMenuMutation(enabled);
	}

}
