package solnotra;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Test helper: runs code on the JavaFX thread, starting the toolkit once, and waits for it.
 */
public final class FX
{
	private static boolean started;

	private static synchronized void start()
	{
		if (!started)
		{
			started = true;
			try
			{
				Platform.startup(() -> { });
			}
			catch (IllegalStateException alreadyStarted)
			{
				// started by the code under test
			}
			Platform.setImplicitExit(false);
		}
	}

	/** Runs the action on the FX thread and returns its value, or throws what it threw. */
	public static <T> T call(Callable<T> action) throws Exception
	{
		start();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() ->
		{
			try
			{
				result.complete(action.call());
			}
			catch (Throwable failure)
			{
				result.completeExceptionally(failure);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	public static void run(Runnable action) throws Exception
	{
		call(() -> { action.run(); return null; });
	}
}
