/*
 * Exercises the JavaFX code editor inside a real, shown Stage. Each test builds a fresh
 * CodeEditorViewFX, fires key and mouse events straight at its InlineCssTextArea, and checks the
 * styles, text, caret and popup state that result. All widget work goes through FX.run so it
 * happens on the FX thread, and await polls a condition there when focus or layout must settle
 * first. The stage is hidden after each test so its popup cannot be counted by popupShowing in the
 * next one.
 */
package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import solnotra.FX;

class CodeEditorViewFXTest
{
	private CodeEditorViewFX view;
	private InlineCssTextArea editor;
	private Stage stage;

	/**
	 * Polls the condition on the FX thread every 20 ms and fails after 10 seconds; the sleeps
	 * happen on the test thread, so the FX thread stays free to do pending layout and focus work
	 * between checks.
	 */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !FX.call(condition); Thread.sleep(20))
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	@BeforeEach
	void show() throws Exception
	{
		// The view, editor and stage are made on the FX thread, since a Stage must be created and
		// shown there, and kept in fields for the test methods.
		FX.run(() ->
		{
			view = new CodeEditorViewFX();
			editor = view.getEditor();
			stage = new Stage();
			stage.setScene(new Scene(new StackPane(view.getView()), 400, 300));
			stage.show();
		});
	}

	@AfterEach
	void hide() throws Exception
	{
		FX.run(stage::hide);
	}

	/**
	 * Fires a KEY_TYPED event carrying the text when typed is given, otherwise a KEY_PRESSED event
	 * with the key code; no modifier is ever set.
	 */
	private void key(KeyCode code, String typed)
	{
		editor.fireEvent(new KeyEvent(typed == null ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_TYPED,
				typed == null ? "" : typed, "", typed == null ? code : KeyCode.UNDEFINED, false, false, false, false));
	}

	/**
	 * Counts any showing window that is not a Stage as a popup, which leaves out the test's own
	 * Stage.
	 */
	private static boolean popupShowing()
	{
		return Window.getWindows().stream().anyMatch(window -> window.isShowing() && !(window instanceof Stage));
	}

	/**
	 * Style strings are compared exactly; in "if x // c\n\"s\"" offsets 0, 3, 6 and 11 fall on the
	 * keyword, the plain x, the second slash of the comment and the s inside the string.
	 */
	@Test
	void highlightsKeywordsCommentsAndStringsInBothPalettes() throws Exception
	{
		FX.run(() ->
		{
			view.addKeyword("if", CodeSyntaxModel.Style.KEYWORD);
			view.setText("if x // c\n\"s\"");
			assertEquals("-fx-fill: #871094; -fx-font-weight: bold;", editor.getStyleOfChar(0));
			assertEquals("-fx-fill: #000000;", editor.getStyleOfChar(3));
			assertEquals("-fx-fill: #aaaaaa; -fx-font-style: italic;", editor.getStyleOfChar(6));
			assertEquals("-fx-fill: #008000;", editor.getStyleOfChar(11));
			view.setDarkMode(true);
			assertEquals("-fx-fill: #c678dd;", editor.getStyleOfChar(11));
		});
	}

	@Test
	void completionTakenWithEnterReplacesTheWord() throws Exception
	{
		FX.run(() ->
		{
			// Items are added out of order and in mixed case so the popup's case-blind sorting is
			// what decides the order.
			view.addAutoCompleteItem("println", CodeEditorViewFX.AutoCompleteItemType.Function);
			view.addAutoCompleteItem("Printer", CodeEditorViewFX.AutoCompleteItemType.Type);
			view.addAutoCompleteItem("print", CodeEditorViewFX.AutoCompleteItemType.Function);
			view.setText("x = ");
			view.setCaretPosition(4);
			view.requestFocus();
		});
		// The wait runs outside FX.run, so the FX thread is free to apply the focus request
		// between polls.
		await(editor::isFocused);
		FX.run(() ->
		{
			// After "x = " the typed "pr" is the word being completed, and all three items start
			// with it ignoring case.
			key(null, "p");
			key(null, "r");
			assertTrue(popupShowing());
			// Sorted ignoring case: print, Printer, println; DOWN moves to Printer.
			key(KeyCode.DOWN, null);
			// Enter with the popup open puts the selected item in place of "pr" and closes the
			// popup; the second Enter then reaches the editor as a plain newline.
			key(KeyCode.ENTER, null);
			assertEquals("x = Printer", view.getText());
			assertTrue(!popupShowing());
			key(KeyCode.ENTER, null);
			assertEquals("x = Printer\n", view.getText());
		});
	}

	@Test
	void goToLineClampsAndLineNumberClicksReportOneBasedLines() throws Exception
	{
		List<Integer> clicked = new ArrayList<>();
		FX.run(() ->
		{
			view.setText("l1\nl2\nl3\nl4");
			view.goToLine(0);
			assertEquals(0, view.getCaretPosition());
			view.goToLine(3);
			assertEquals(6, view.getCaretPosition());
			view.goToLine(500);
			assertEquals(9, view.getCaretPosition());
			view.setLineNumberClickListener(clicked::add);
		});
		await(() -> lineNumber("3") != null);
		FX.run(() -> lineNumber("3").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, true, null)));
		assertEquals(List.of(3), clicked);
	}

	/**
	 * Returns the gutter label in the editor whose trimmed text equals the number, or null while
	 * layout has not yet made it.
	 */
	private Node lineNumber(String text)
	{
		return editor.lookupAll(".lineno").stream()
				.filter(node -> ((Label) node).getText().trim().equals(text)).findFirst().orElse(null);
	}
}
