/*
 * Runs real bash processes through InteractiveConsoleFX and drives its text area with synthetic
 * key events. The tests check that typed lines reach the process, that output and the exit status
 * appear in order, and that ANSI colour codes set the fill. The console is created on the FX
 * thread, and every check polls the area's text through await because process output arrives
 * later. The host must provide bash and seq.
 */
package solnotra.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import solnotra.FX;

class InteractiveConsoleFXTest
{
	private InteractiveConsoleFX console;
	private InlineCssTextArea area;

	@BeforeEach
	void create() throws Exception
	{
		// Built through FX.call so its controls are made on the FX thread.
		console = FX.call(InteractiveConsoleFX::new);
		area = console.getContent();
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !FX.call(condition); Thread.sleep(20))
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	private void type(String text) throws Exception
	{
		FX.run(() ->
		{
			for (char character : text.toCharArray())
			{
				area.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "" + character, "", KeyCode.UNDEFINED, false, false, false, false));
			}
		});
	}

	private void press(KeyCode code) throws Exception
	{
		FX.run(() -> area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
	}

	private void run(String script) throws Exception
	{
		// Hands the script to the console as a bash -c process; the tests then wait on the area's
		// text, not on the process.
		console.runProcess(new ProcessBuilder("bash", "-c", script));
	}

	@Test
	void answersEachQuestionWithOneTypedLine() throws Exception
	{
		run("echo Name?; read n; echo \"got=[$n]\"; echo Again?; read m; echo \"got2=[$m]\"");
		await(() -> area.getText().endsWith("Name?\n"));
		type("Ada");
		press(KeyCode.ENTER);
		await(() -> area.getText().endsWith("Again?\n"));
		// The caret sits at the start of the input line, so backspace must leave the output alone.
		press(KeyCode.BACK_SPACE);
		type("Bo");
		press(KeyCode.ENTER);
		await(() -> area.getText().contains("exited"));
		// Each typed line is echoed into the area and sent on Enter, so the text shows question,
		// answer and reply in turn, then a blank line and the exit code.
		assertEquals("Name?\nAda\ngot=[Ada]\nAgain?\nBo\ngot2=[Bo]\n\nProcess exited with code 0.\n", FX.call(area::getText));
	}

	@Test
	void anEarlierProcessEndingLeavesTheInputOfTheNewOne() throws Exception
	{
		// The first process ends while the second is waiting for input, and its ending must not
		// close the new process's input.
		run("sleep 0.5");
		run("echo Name?; read n; echo \"got=[$n]\"");
		await(() -> area.getText().contains("Name?\n") && area.getText().contains("exited"));
		type("Ada");
		press(KeyCode.ENTER);
		await(() -> area.getText().contains("got=[Ada]"));
	}

	@Test
	void exitLineComesAfterAllOutput() throws Exception
	{
		run("seq 500; seq 500 >&2; exit 3");
		await(() -> area.getText().contains("exited"));
		String text = FX.call(area::getText);
		assertTrue(text.endsWith("500\n\nProcess exited with code 3.\n"), text.substring(text.length() - 80));
		// Each stream writes 500 lines; with the blank line and the exit line, split gives 1002
		// parts, because it drops the trailing empty string.
		assertEquals(1000 + 2, text.split("\n").length);
		// Copying the output still works once input is over.
		FX.run(() ->
		{
			area.selectAll();
			// The second boolean is the control flag, so this is Ctrl+C on a full selection, which
			// must copy the whole text to the system clipboard.
			area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, true, false, false));
		});
		assertEquals(text, FX.call(() -> Clipboard.getSystemClipboard().getString()));
	}

	@Test
	void colourFollowsTheFirstKnownAnsiCode() throws Exception
	{
		// Red wins over green wherever it stands in the line; unknown codes keep the stream's colour.
		run("printf 'a\\e[32mok\\e[0m\\nb\\e[33mw\\e[31mx\\n\\e[36mi\\n\\e[35mp\\n'; echo e >&2");
		await(() -> area.getText().contains("exited"));
		String text = FX.call(area::getText);
		// Pairs of line text and expected fill; each line is found by its text plus a newline, and
		// its first character is checked. The stderr line e gets the same fill as the red code,
		// while p, whose code is unknown, keeps #ffffff.
		String[] expected = { "aok", "#00c800", "bwx", "#dc3c3c", "i", "#00ffff", "p", "#ffffff", "e", "#dc3c3c" };
		for (int index = 0; index < expected.length; index += 2)
		{
			int at = text.indexOf(expected[index] + "\n");
			assertTrue(at >= 0, text);
			assertEquals("-fx-fill: " + expected[index + 1] + ";", FX.call(() -> area.getStyleOfChar(at)), expected[index]);
		}
	}
}
