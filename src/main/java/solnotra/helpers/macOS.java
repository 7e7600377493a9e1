/*
 * Routes macOS desktop events to plain Runnables through java.awt.Desktop and forwards
 * application-menu changes to MacApplicationMenuJNA. Each handler method replaces the handler of
 * that kind Desktop held before, and none passes its event object to the action.
 */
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

public class macOS
{

	public static void addAboutDialog(Runnable action)
	{
		Desktop d = Desktop.getDesktop();
		d.setAboutHandler(new AboutHandler()
		{
			@Override
			public void handleAbout(AboutEvent e)
			{
				action.run();
			}
		});
	}

	public static void addPreferencesDialog(Runnable action)
	{
		Desktop d = Desktop.getDesktop();
		d.setPreferencesHandler(new PreferencesHandler()
		{
			@Override
			public void handlePreferences(PreferencesEvent e)
			{
				action.run();
			}
		});
	}

	public static void addQuitHandler(Runnable action)
	{
		Desktop d = Desktop.getDesktop();
		d.setQuitHandler(new QuitHandler()
		{
			@Override
			public void handleQuitRequestWith(QuitEvent e, QuitResponse r)
			{
				action.run();
				// The quit proceeds only after the action returns normally; if it throws, performQuit is
				// not reached.
				r.performQuit();
			}
		});
	}

	public static void addOpenFileHandler(Runnable action)
	{
		Desktop d = Desktop.getDesktop();
		d.setOpenFileHandler(new OpenFilesHandler()
		{
			@Override
			public void openFiles(OpenFilesEvent e)
			{
				// The event's file list is not passed on; the action only learns that files were opened.
				action.run();
			}
		});
	}
	
	/**
	 * Adds a native macOS Application menu item using JNA.
	 */
	public static void addApplicationMenuItem(String title, Runnable action)
	{
		// Returns quietly off macOS, and also when JNA or the objc library is missing, so callers
		// need no platform check.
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
	 * Only sets the flag; it must be true before items or separators are added, since the check
	 * runs during the add.
	 */
	public static void setAllowMenuMutation(boolean enabled)
	{
		MacApplicationMenuJNA.setAllowMenuMutation(enabled);
	}

}
