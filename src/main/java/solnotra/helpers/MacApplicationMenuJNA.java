/*
 * Inserts items into the macOS application menu by calling the Objective-C runtime through JNA. On
 * first use it registers an NSObject subclass whose two methods call back into Java: one runs
 * queued Java tasks, the other runs the Runnable mapped to the clicked item's target object. Each
 * public change is queued and handed to the main thread with performSelectorOnMainThread, waiting
 * until done, and is applied there only if setAllowMenuMutation(true) was called and the runtime
 * confirms the main thread. New entries go in at index 3 of the submenu under the main menu's
 * first item.
 */
package solnotra.helpers;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Adds items to the macOS application menu through the Objective-C runtime via JNA.
 *
 * When diagnostics are enabled, this class logs:
 * - When Java calls into the Objective-C action
 * - Whether [NSThread isMainThread] is true on the AppKit menu action thread
 * - The NSApplication/mainMenu/appMenu state before and after item insertion
 * - Throwable class names/messages from the Java side
 */
public final class MacApplicationMenuJNA
{
	/**
	 * Maps each menu item's target object pointer to its action; entries are never removed.
	 */
	private static final Map<Pointer, Runnable> ACTIONS = new HashMap<>();
	/**
	 * Filled by any calling thread and drained on the main thread by the run callback.
	 */
	private static final Queue<Runnable> MAIN_THREAD_TASKS = new ConcurrentLinkedQueue<>();
	private static Pointer targetClass;
	private static boolean diagnosticsEnabled = false;
	private static boolean allowMenuMutation = false;

	private MacApplicationMenuJNA()
	{
	}

	public static void setDiagnosticsEnabled(boolean enabled)
	{
		diagnosticsEnabled = enabled;
	}

	public static void setAllowMenuMutation(boolean allowed)
	{
		allowMenuMutation = allowed;
	}

	@FunctionalInterface
	private interface ObjCActionCallback extends Callback
	{
		void callback(Pointer self, Pointer cmd, Pointer sender);
	}

	/**
	 * Both callbacks live in static fields so the native stubs JNA makes for them stay reachable
	 * while the runtime class points at them. A target with no mapped action does nothing.
	 */
	private static final ObjCActionCallback ACTION_CALLBACK = (self, cmd, sender) ->
	{
		Runnable action = ACTIONS.get(self);
		if (action != null)
		{
			action.run();
		}
	};

	private static final ObjCActionCallback RUN_ON_MAIN_THREAD_CALLBACK = (self, cmd, sender) ->
	{
		log("RUN_ON_MAIN_THREAD_CALLBACK entered. Java thread=" + Thread.currentThread().getName()
				+ ", NSThread.isMainThread=" + isNSThreadMainThread());
		Runnable runnable;
		// Drains the whole queue, so one callback may run tasks queued by several callers and a
		// later one may find nothing left.
		while ((runnable = MAIN_THREAD_TASKS.poll()) != null)
		{
			runnable.run();
		}
	};

	public static boolean isAvailable()
	{
		if (!HelperFunctions.isMac())
		{
			return false;
		}

		try
		{
			// Any failure to find JNA or load the objc library, errors included, reports
			// unavailable.
			Class.forName("com.sun.jna.Native");
			NativeLibrary.getInstance("objc");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	public static void runDiagnostics()
	{
		if (!isAvailable())
		{
			log("JNA/Cocoa diagnostics skipped: unavailable.");
			return;
		}

		log("Diagnostics requested. Java thread=" + Thread.currentThread().getName()
				+ ", NSThread.isMainThread=" + isNSThreadMainThread());
		logMenuState("diagnostics/direct");

		runOnMainQueue(() ->
		{
			log("Diagnostics running via runOnMainQueue. Java thread=" + Thread.currentThread().getName()
					+ ", NSThread.isMainThread=" + isNSThreadMainThread());
			logMenuState("diagnostics/main-selector");
		});
	}

	public static void addApplicationMenuItem(String title, Runnable action)
	{
		if (!isAvailable())
		{
			return;
		}

		runOnMainQueue(() ->
		{
			log("addApplicationMenuItem requested: " + title + ". Java thread=" + Thread.currentThread().getName()
					+ ", NSThread.isMainThread=" + isNSThreadMainThread());
			logMenuState("before add item");

			// Both checks run when the task executes on the main thread, so the flag must already
			// be true when the add is called.
			if (!allowMenuMutation)
			{
				log("Menu mutation disabled. Not inserting item: " + title);
				return;
			}

			if (!isNSThreadMainThread())
			{
				log("Refusing to insert menu item because NSThread.isMainThread is false.");
				return;
			}

			try
			{
				ensureTargetClass();

				Pointer appMenu = getApplicationMenu();
				if (isNull(appMenu))
				{
					log("Cannot insert menu item because appMenu is null.");
					return;
				}

				Pointer item = msg(cls("NSMenuItem"), "alloc");
				// The selector matches the method added in ensureTargetClass, and the empty key
				// equivalent gives the item no shortcut.
				item = msg(item, "initWithTitle:action:keyEquivalent:", nsString(title), sel("balfMenuItemClicked:"), nsString(""));

				// Each item gets its own target object, since ACTIONS tells actions apart by
				// target pointer.
				Pointer target = msg(targetClass, "alloc");
				target = msg(target, "init");
				ACTIONS.put(target, action);
				// The extra retain, with no matching release here, keeps the target alive so its
				// pointer key stays valid.
				msg(target, "retain");
				msg(item, "setTarget:", target);

				log("Inserting menu item at index 3: " + title);
				// Each insert lands at index 3 and pushes earlier ones down: adding A then B
				// leaves B at 3 and A at 4; separators behave the same.
				msg(appMenu, "insertItem:atIndex:", item, 3);
				logMenuState("after add item");
			}
			catch (Throwable t)
			{
				log("Java-side throwable while adding menu item: " + t.getClass().getName() + ": " + t.getMessage());
			}
		});
	}

	public static void addApplicationMenuSeparator()
	{
		if (!isAvailable())
		{
			return;
		}

		runOnMainQueue(() ->
		{
			log("addApplicationMenuSeparator requested. Java thread=" + Thread.currentThread().getName()
					+ ", NSThread.isMainThread=" + isNSThreadMainThread());
			logMenuState("before add separator");

			if (!allowMenuMutation)
			{
				log("Menu mutation disabled. Not inserting separator.");
				return;
			}

			if (!isNSThreadMainThread())
			{
				log("Refusing to insert separator because NSThread.isMainThread is false.");
				return;
			}

			try
			{
				Pointer appMenu = getApplicationMenu();
				if (isNull(appMenu))
				{
					log("Cannot insert separator because appMenu is null.");
					return;
				}

				Pointer separator = msg(cls("NSMenuItem"), "separatorItem");
				log("Inserting separator at index 3.");
				msg(appMenu, "insertItem:atIndex:", separator, 3);
				logMenuState("after add separator");
			}
			catch (Throwable t)
			{
				log("Java-side throwable while adding separator: " + t.getClass().getName() + ": " + t.getMessage());
			}
		});
	}

	private static void ensureTargetClass()
	{
		if (targetClass != null)
		{
			return;
		}

		Pointer nsObject = cls("NSObject");
		// Nil comes back when a class of that name already exists, and then the existing class is
		// looked up and used as is.
		targetClass = (Pointer) objc("objc_allocateClassPair").invoke(Pointer.class, new Object[]{nsObject, "BalfJnaMenuTarget", 0});

		if (targetClass == null)
		{
			targetClass = cls("BalfJnaMenuTarget");
			return;
		}

		// The encoding v@:@ means a void method taking self, a selector and one object, the
		// three-pointer shape of ObjCActionCallback.
		objc("class_addMethod").invoke(int.class, new Object[]{targetClass, sel("balfRunOnMainThread:"), RUN_ON_MAIN_THREAD_CALLBACK, "v@:@"});
		objc("class_addMethod").invoke(int.class, new Object[]{targetClass, sel("balfMenuItemClicked:"), ACTION_CALLBACK, "v@:@"});
		objc("objc_registerClassPair").invokeVoid(new Object[]{targetClass});
	}

	private static void runOnMainQueue(Runnable runnable)
	{
		if (runnable == null)
		{
			return;
		}

		try
		{
			ensureTargetClass();
			// Queued before the selector is sent so the callback finds it; if the send fails, the
			// task stays queued and runs with the next call.
			MAIN_THREAD_TASKS.add(runnable);

			Pointer target = msg(targetClass, "alloc");
			target = msg(target, "init");

			log("Calling performSelectorOnMainThread. Current Java thread=" + Thread.currentThread().getName()
					+ ", NSThread.isMainThread=" + isNSThreadMainThread());
			msg(target, "performSelectorOnMainThread:withObject:waitUntilDone:", sel("balfRunOnMainThread:"), null, true);
			// The main thread is done with the target, so the reference from alloc is given up.
			msg(target, "release");
		}
		catch (Throwable t)
		{
			log("runOnMainQueue failed: " + t.getClass().getName() + ": " + t.getMessage());
		}
	}

	private static Pointer getApplicationMenu()
	{
		Pointer nsApp = msg(cls("NSApplication"), "sharedApplication");
		if (isNull(nsApp))
		{
			log("NSApplication.sharedApplication returned null.");
			return null;
		}

		Pointer mainMenu = msg(nsApp, "mainMenu");
		if (isNull(mainMenu))
		{
			log("NSApplication.mainMenu returned null.");
			return null;
		}

		// The application menu is the submenu of the main menu's first item; each missing step is
		// logged and yields null.
		Pointer appMenuItem = msg(mainMenu, "itemAtIndex:", 0);
		if (isNull(appMenuItem))
		{
			log("mainMenu itemAtIndex:0 returned null.");
			return null;
		}

		Pointer appMenu = msg(appMenuItem, "submenu");
		if (isNull(appMenu))
		{
			log("Application menu submenu returned null.");
			return null;
		}

		return appMenu;
	}

	private static void logMenuState(String label)
	{
		try
		{
			Pointer nsApp = msg(cls("NSApplication"), "sharedApplication");
			Pointer mainMenu = isNull(nsApp) ? null : msg(nsApp, "mainMenu");
			Pointer appMenuItem = isNull(mainMenu) ? null : msg(mainMenu, "itemAtIndex:", 0);
			Pointer appMenu = isNull(appMenuItem) ? null : msg(appMenuItem, "submenu");

			// -1 marks that the application menu could not be reached.
			long count = isNull(appMenu) ? -1L : msgLong(appMenu, "numberOfItems");

			log(label + ": nsApp=" + pointerToString(nsApp)
					+ ", mainMenu=" + pointerToString(mainMenu)
					+ ", appMenuItem=" + pointerToString(appMenuItem)
					+ ", appMenu=" + pointerToString(appMenu)
					+ ", appMenu item count=" + count);
		}
		catch (Throwable t)
		{
			log(label + ": failed to log menu state: " + t.getClass().getName() + ": " + t.getMessage());
		}
	}

	private static boolean isNSThreadMainThread()
	{
		try
		{
			return msgBoolean(cls("NSThread"), "isMainThread");
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	private static Pointer cls(String name)
	{
		return (Pointer) objc("objc_getClass").invoke(Pointer.class, new Object[]{name});
	}

	private static Pointer sel(String name)
	{
		return (Pointer) objc("sel_registerName").invoke(Pointer.class, new Object[]{name});
	}

	private static Pointer nsString(String text)
	{
		return msg(cls("NSString"), "stringWithUTF8String:", text);
	}

	private static Pointer msg(Pointer receiver, String selector, Object... args)
	{
		// objc_msgSend takes receiver and selector first, so msg(appMenu, "insertItem:atIndex:",
		// item, 3) passes appMenu, the selector, item and 3. The three helpers differ only in the
		// return type read back.
		Object[] fullArgs = new Object[args.length + 2];
		fullArgs[0] = receiver;
		fullArgs[1] = sel(selector);
		System.arraycopy(args, 0, fullArgs, 2, args.length);
		return (Pointer) objc("objc_msgSend").invoke(Pointer.class, fullArgs);
	}

	private static boolean msgBoolean(Pointer receiver, String selector, Object... args)
	{
		Object[] fullArgs = new Object[args.length + 2];
		fullArgs[0] = receiver;
		fullArgs[1] = sel(selector);
		System.arraycopy(args, 0, fullArgs, 2, args.length);
		return (Boolean) objc("objc_msgSend").invoke(boolean.class, fullArgs);
	}

	private static long msgLong(Pointer receiver, String selector, Object... args)
	{
		Object[] fullArgs = new Object[args.length + 2];
		fullArgs[0] = receiver;
		fullArgs[1] = sel(selector);
		System.arraycopy(args, 0, fullArgs, 2, args.length);
		return (Long) objc("objc_msgSend").invoke(long.class, fullArgs);
	}

	private static Function objc(String name)
	{
		return NativeLibrary.getInstance("objc").getFunction(name);
	}

	private static boolean isNull(Pointer pointer)
	{
		// Both a Java null and a pointer to address zero count as null.
		return pointer == null || Pointer.nativeValue(pointer) == 0L;
	}

	private static String pointerToString(Pointer pointer)
	{
		if (isNull(pointer))
		{
			return "null";
		}
		return "0x" + Long.toHexString(Pointer.nativeValue(pointer));
	}

	private static void log(String message)
	{
		// Messages are printed only while diagnostics are on; the native calls around them happen
		// either way.
		if (diagnosticsEnabled)
		{
			System.out.println("[MacApplicationMenuJNA] " + message);
		}
	}
}
