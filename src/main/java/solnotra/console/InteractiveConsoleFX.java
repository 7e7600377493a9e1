/*
 * Shows a child process's output in a read-only styled text area and lets the user type a reply
 * after the last output. runProcess starts the process, two reader threads post each stdout and
 * stderr line through append onto the FX thread, and a waiter thread joins both readers before
 * reporting the exit. inputStart marks where process text ends: keys and typed characters before
 * it are blocked, and Enter sends the text after it to the process's stdin. acceptingInput turns
 * on after each output line and off after each submit or when the run ends.
 */
package solnotra.console;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

public class InteractiveConsoleFX extends VirtualizedScrollPane<InlineCssTextArea>
{

	/**
	 * Chooses the text colour in style; stdout lines default to OUTPUT and stderr lines to ERROR
	 * unless classify finds a colour code, and the exit line uses KEY.
	 */
	public enum OutputKind
	{
		OUTPUT,
		KEY,
		WARNING,
		ERROR,
		INPUT,
		ADDITIONAL
	}

	private final InlineCssTextArea area;

	private final List<Runnable> finishedListeners = new ArrayList<>();
	private volatile Process process;
	private volatile BufferedWriter input;
	private volatile boolean acceptingInput;
	/**
	 * Offset where the user's reply begins; it is read and written only on the FX thread and moves
	 * to the end after every append.
	 */
	private int inputStart;

	public InteractiveConsoleFX()
	{
		super(new InlineCssTextArea());
		area = getContent();
		area.setEditable(false);
		area.setStyle("-fx-background-color: black; -fx-font-family: Menlo; -fx-font-size: 12px;");
		area.setWrapText(true);
		// A filter, so Enter and Backspace are handled before the area inserts a newline or deletes.
		area.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
		area.addEventFilter(KeyEvent.KEY_TYPED, event ->
		{
			if (!acceptingInput || area.getCaretPosition() < inputStart)
			{
				event.consume();
			}
		});
	}

	public Process getProcess()
	{
		return process;
	}

	public void destroyCurrentProcess()
	{
		if (process != null)
		{
			process.destroy();
		}
	}

	/**
	 * Listeners stay registered across runs, and after each run ends every one is posted to the FX
	 * thread once.
	 */
	public void addProcessFinishedListener(Runnable listener)
	{
		if (listener != null)
		{
			finishedListeners.add(listener);
		}
	}

	public void setContentPadding(Insets padding)
	{
		area.setPadding(padding == null ? Insets.EMPTY : padding);
	}

	public void clear()
	{
		Platform.runLater(() -> {
			area.clear();
			inputStart = 0;
		});
	}

	public void append(String text, OutputKind kind)
	{
		if (text == null || text.isEmpty())
		{
			return;
		}

		Platform.runLater(() -> {
			boolean wasEditable = area.isEditable();
			area.setEditable(true);
			area.appendText(text);
			// Styles exactly the appended span: with 10 characters present and "ab\n" appended,
			// offsets 10 to 13 get the colour and inputStart becomes 13.
			area.setStyle(area.getLength() - text.length(), area.getLength(), style(kind));
			inputStart = area.getLength();
			area.moveTo(area.getLength());
			area.requestFollowCaret();
			area.setEditable(wasEditable && acceptingInput);
		});
	}

	public Process runProcess(ProcessBuilder builder) throws IOException
	{
		return runProcess(builder, null);
	}

	public Process runProcess(ProcessBuilder builder, Consumer<Process> processStarted) throws IOException
	{
		// The clear is queued on the FX thread before any reader can queue output, so the new
		// lines land after it.
		clear();
		process = builder.start();
		final Process active = process;

		try
		{
			if (processStarted != null)
			{
				processStarted.accept(active);
			}
		}
		catch (RuntimeException exception)
		{
			// If the start callback throws, the process is destroyed and no readers or waiter are
			// started for it.
			active.destroy();
			throw exception;
		}

		input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
		Thread output = drain(process.getInputStream(), OutputKind.OUTPUT);
		Thread error = drain(process.getErrorStream(), OutputKind.ERROR);
		new Thread(() -> waitFor(active, output, error), "interactive-console-process").start();
		return active;
	}

	protected void onProcessFinished(int exitCode, long elapsedMillis)
	{
		append("\nProcess exited with code " + exitCode + ".\n", OutputKind.KEY);
	}

	// Picks the output kind from the ANSI colour code in the raw line
	protected OutputKind classify(String raw, OutputKind fallback)
	{
		// The checks run in order, so a line holding both the 31 and 32 codes is ERROR; drain
		// passes the raw line here before stripping the codes.
		if (raw.contains("\u001B[31m"))
		{
			return OutputKind.ERROR;
		}
		if (raw.contains("\u001B[32m"))
		{
			return OutputKind.KEY;
		}
		if (raw.contains("\u001B[33m"))
		{
			return OutputKind.WARNING;
		}
		if (raw.contains("\u001B[36m"))
		{
			return OutputKind.INPUT;
		}
		return fallback;
	}

	private void handleKeyPressed(KeyEvent event)
	{
		// Copying changes nothing, so it reaches the area wherever the caret is.
		if (event.isShortcutDown() && event.getCode() == KeyCode.C)
		{
			return;
		}

		if (!acceptingInput)
		{
			event.consume();
			return;
		}

		// A key pressed with the caret inside old output only moves the caret to the end; the key
		// itself is dropped.
		if (area.getCaretPosition() < inputStart)
		{
			area.moveTo(area.getLength());
			event.consume();
			return;
		}

		if (event.getCode() == KeyCode.BACK_SPACE && area.getCaretPosition() <= inputStart)
		{
			event.consume();
			return;
		}

		if (event.getCode() == KeyCode.ENTER)
		{
			event.consume();
			submitInput();
		}
	}

	private void submitInput()
	{
		// The reply is read before the newline is appended, so the newline is not part of it.
		String line = area.getText(inputStart, area.getLength());
		append("\n", OutputKind.INPUT);
		acceptingInput = false;
		area.setEditable(false);

		try
		{
			// After the run ends input is null, so the reply is shown but sent nowhere.
			if (input != null)
			{
				input.write(line);
				input.newLine();
				input.flush();
			}
		}
		catch (IOException exception)
		{
			append("[Could not write to process]\n", OutputKind.ERROR);
		}
	}

	private Thread drain(InputStream stream, OutputKind fallback)
	{
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					// readLine drops the line ending, so one is added back; a raw line
					// ESC[32mDoneESC[0m is shown as "Done" in the KEY colour.
					append(line.replaceAll("\\u001B\\[[;\\d]*m", "") + "\n", classify(line, fallback));
					// Any printed line counts as a possible prompt, so the user may type after it.
					acceptingInput = true;
					Platform.runLater(() -> area.setEditable(true));
				}
			}
			catch (IOException ignored)
			{
			}
		}, "interactive-console-output");
		thread.start();
		return thread;
	}

	private void waitFor(Process active, Thread output, Thread error)
	{
		long start = System.currentTimeMillis();
		try
		{
			int exit = active.waitFor();
			// The readers may still hold lines; once they end, all output is queued ahead of the exit
			// line.
			output.join();
			error.join();
			// Leaves the fields alone if a newer run has replaced them.
			if (process == active)
			{
				process = null;
				input = null;
				acceptingInput = false;
				Platform.runLater(() -> area.setEditable(false));
			}
			onProcessFinished(exit, System.currentTimeMillis() - start);

			// A snapshot, so listeners added while this loop runs wait for the next run.
			for (Runnable listener : new ArrayList<>(finishedListeners))
			{
				Platform.runLater(listener);
			}
		}
		catch (InterruptedException exception)
		{
			Thread.currentThread().interrupt();
		}
	}

	private String style(OutputKind kind)
	{
		Color colour = kind == OutputKind.KEY ? Color.rgb(0, 200, 0)
				: kind == OutputKind.WARNING ? Color.ORANGE
				: kind == OutputKind.ERROR ? Color.rgb(220, 60, 60)
				: kind == OutputKind.INPUT ? Color.CYAN
				: kind == OutputKind.ADDITIONAL ? Color.LIGHTGRAY
				: Color.WHITE;
		// Color.toString gives 0xRRGGBBAA, so characters 2 to 8 are the RGB hex: rgb(0, 200, 0)
		// becomes "-fx-fill: #00c800;".
		return "-fx-fill: #" + colour.toString().substring(2, 8) + ";";
	}
}
