/*
 * Drives the Swing code editor the way the macro window uses it: a YASSCodeEditor that knows the
 * linked object door and the runtime's built-in functions, set inside a scroll pane with a minimap
 * in a shown JFrame. Every widget access goes through edt, which runs the job on the event
 * dispatch thread and rethrows the job's own failure, so assertion errors surface unwrapped. The
 * tests reach package-level parts of CodeEditorView (highlighter, gutter, minimap, suggestionList)
 * directly and send synthetic key and mouse events to them, so they depend on those members
 * keeping their names and roles.
 */
package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.gui.YASSCodeEditor;

/**
 * The Swing editor as the macro window joins it: a YASSCodeEditor in a shown frame.
 */
class CodeEditorViewTest
{
	/**
	 * A task that may throw a checked exception, so test bodies can call throwing methods inside
	 * edt.
	 */
	interface Job
	{
		void run() throws Exception;
	}

	private CodeEditorView view;
	private JTextPane pane;
	private JFrame frame;

	/** Runs the job on the EDT and rethrows what it threw. */
	private static void edt(Job job) throws Throwable
	{
		try
		{
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					job.run();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
		}
		catch (InvocationTargetException e)
		{
			// Removes the wrapper that invokeAndWait adds, and also the RuntimeException wrapper
			// when it has a cause, so a checked exception from the job surfaces as itself. An
			// AssertionError is not caught as an Exception, so it is only unwrapped once and then
			// rethrown.
			throw e.getCause() instanceof RuntimeException r && r.getCause() != null ? r.getCause() : e.getCause();
		}
	}

	@BeforeEach
	void show() throws Throwable
	{
		edt(() ->
		{
			ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment();
			YASSCodeEditor editor = new YASSCodeEditor(false, environment);
			// The linked object door and the built-ins print and exit become highlighted words and
			// suggestions, which the colour and suggestion tests depend on.
			editor.addLinkedObjectVariable(new ZPEObject("door"));
			editor.addRuntimeStructures(environment);
			view = editor;
			pane = view.getEditorPane();
			JScrollPane wrapper = new JScrollPane();
			// The pane goes into the scroll pane through setWrapper, and the minimap from
			// enableMinimap sits to the east; the frame is shown so that focus, painting and
			// clicks that depend on layout behave as they do in the window.
			view.setWrapper(wrapper);
			frame = new JFrame();
			frame.add(wrapper);
			frame.add(view.enableMinimap(), BorderLayout.EAST);
			frame.setSize(500, 400);
			frame.setVisible(true);
		});
	}

	@AfterEach
	void dispose() throws Throwable
	{
		edt(frame::dispose);
	}

	private AttributeSet at(int offset)
	{
		// Reads the attributes of the character element at the offset in the highlighter document;
		// these carry the colour, bold, italic and size it was given.
		return view.highlighter.getCharacterElement(offset).getAttributes();
	}

	/** Whether lines 1 to one past the last are special. */
	private List<Boolean> special()
	{
		List<Boolean> lines = new ArrayList<>();
		// Checks one line past the last, so a special mark left behind after lines are removed
		// shows up as a trailing true.
		for (int line = 1; line <= view.highlighter.getDefaultRootElement().getElementCount() + 1; line++)
		{
			lines.add(view.gutter.lineIsSpecial(line));
		}
		return lines;
	}

	private void focus() throws Throwable
	{
		edt(pane::requestFocusInWindow);
		// Focus is requested on the EDT but granted later, so the test thread polls up to 100
		// times at 50 ms before asserting.
		for (int i = 0; i < 100 && !pane.isFocusOwner(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(pane.isFocusOwner());
	}

	private void key(int id, int code, char c)
	{
		// Dispatches the key event directly to the pane with no modifiers, without going through
		// the focus manager.
		pane.dispatchEvent(new KeyEvent(pane, id, System.currentTimeMillis(), 0, code, c));
	}

	private void type(String text)
	{
		// Sends each character as KEY_TYPED with VK_UNDEFINED, as a typed character arrives in
		// AWT.
		text.chars().forEach(c -> key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, (char) c));
	}

	private List<String> shown()
	{
		List<String> texts = new ArrayList<>();
		for (Component c : view.suggestionList.getComponents())
		{
			texts.add(((AutosuggestLabel) c).getText() + (((AutosuggestLabel) c).isActive() ? "*" : ""));
		}
		// Marks the active label with a star, and returns an empty list while the suggestion list
		// is not showing, so hidden, stale labels do not count.
		return view.suggestionList.isShowing() ? texts : List.of();
	}

	@Test
	void coloursALineFromTheTokenizer() throws Throwable
	{
		edt(() ->
		{
			String line = "if ($x) print(door, \"s\", true) @ // c";
			view.setText(line);
			// Colours pair with tokens by index: keyword, $ variable, bracket, built-in function,
			// linked object, string, boolean, unknown symbol and comment. Each token is located by
			// its first indexOf, so each one must occur only once in the line.
			String[] tokens = { "if", "$x", "(", "print", "door", "\"s\"", "true", "@", "// c" };
			int[] colours = { 0x871094, 0xff8a00, 0x000000, 0x61ace7, 0xff8a00, 0x008000, 0x8d5bc7, 0xff0000, 0xaaaaaa };
			for (int i = 0; i < tokens.length; i++)
			{
				int offset = line.indexOf(tokens[i]);
				for (int j = offset; j < offset + tokens[i].length(); j++)
				{
					assertEquals(new Color(colours[i]), StyleConstants.getForeground(at(j)), tokens[i]);
				}
			}
			// The keyword is also bold and the comment italic, checked at the line's first and
			// last characters.
			assertTrue(StyleConstants.isBold(at(0)));
			assertTrue(StyleConstants.isItalic(at(line.length() - 1)));
		});
	}

	@Test
	void entryTakesTheSuggestion() throws Throwable
	{
		focus();
		edt(() ->
		{
			// The caret is put at the start of the empty second line so the typed prefix stands
			// alone; "pr" matches only the built-in print, which is active at once.
			view.setText("x\n");
			pane.setCaretPosition(2);
			type("pr");
			assertEquals(List.of("print*"), shown());
			// Enter takes the active suggestion in place of the prefix, adds no newline and hides
			// the list.
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
			assertEquals("x\nprint", view.getText());
			assertEquals(List.of(), shown());
		});
	}

	@Test
	void suggestionsMatchSortAndMoveByTheRules() throws Throwable
	{
		focus();
		edt(() ->
		{
			view.addKeyword("println", CodeEditorView.ATTR_TYPE.Function);
			view.addKeyword("Print", CodeEditorView.ATTR_TYPE.Function);
			view.addKeyword("PRINT", CodeEditorView.ATTR_TYPE.Function);
			// Case-insensitive prefix after '(', the exact "print" left out, stable ordering.
			type("(print");
			assertEquals(List.of("Print*", "PRINT", "println"), shown());
			// UP from the first item wraps to the last, and DOWN from the last wraps back to the
			// first.
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, '\0');
			assertEquals(List.of("Print", "PRINT", "println*"), shown());
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, '\0');
			assertEquals(List.of("Print*", "PRINT", "println"), shown());
			AutosuggestLabel first = (AutosuggestLabel) view.suggestionList.getComponent(0);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, '\0');
			// When the highlight leaves an item, its foreground returns to the colour it started
			// with.
			assertEquals(first.getInitialColor(), first.getForeground());
			// Other keys still reach the pane.
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, '\b');
			// After backspace the prefix is "prin", so the built-in print is no longer an exact
			// match and is listed first, ahead of the words added later in this test.
			assertEquals(List.of("print*", "Print", "PRINT", "println"), shown());
			// Escape hides the list and leaves the text as it was.
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, '\0');
			assertEquals(List.of(), shown());
			assertEquals("(prin", view.getText());
		});
	}

	@Test
	void lineNumberClickReachesTheListener() throws Throwable
	{
		int[] clicked = { 0 };
		edt(() ->
		{
			view.setText("a\nb\nc");
			view.addLineNumberClickListener(line -> clicked[0] = line);
			frame.validate();
			int y = (int) pane.modelToView2D(2).getCenterY();
			view.gutter.dispatchEvent(new MouseEvent(view.gutter, MouseEvent.MOUSE_CLICKED, 0, 0, 5, y, 1, false));
		});
		assertEquals(2, clicked[0]);
	}

	@Test
	void specialLinesFollowInsertedAndRemovedLines() throws Throwable
	{
		edt(() ->
		{
			view.setText("a\nb\nc\nd");
			view.addSpecialLine(3);
			view.addSpecialLine(4);
			view.highlighter.insertString(0, "x\n", null);
			assertEquals(List.of(false, false, false, true, true, false), special());
			view.highlighter.remove(0, 2);
			assertEquals(List.of(false, false, true, true, false), special());
			// Removing "\nc" after "b" removes line 3; line 4 moves up.
			view.highlighter.remove(3, 2);
			assertEquals(List.of(false, false, true, false), special());
		});
	}

	@Test
	void minimapClickMovesTheCaretToItsLine() throws Throwable
	{
		edt(() ->
		{
			view.setText("0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
			frame.validate();
			// The press is at half the minimap's height, and the caret must end at the start of
			// the middle line.
			view.minimap.dispatchEvent(new MouseEvent(view.minimap, MouseEvent.MOUSE_PRESSED, 0, 0, 5, view.minimap.getHeight() / 2, 1, false));
			// The middle of 11 lines is line 6.
			assertEquals(view.getText().indexOf("5"), pane.getCaretPosition());
		});
	}

	@Test
	void undoStepsOverTextEditsNotColourings() throws Throwable
	{
		edt(() ->
		{
			view.setText("a");
			// Inserting " if" recolours "if", but colouring must not add undo steps of its own, so
			// two undos return exactly to "a".
			view.highlighter.insertString(1, " if", null);
			view.highlighter.insertString(4, " b", null);
			view.undo();
			assertEquals("a if", view.getText());
			view.undo();
			assertEquals("a", view.getText());
			// Undo restored plain black on "a", and redo brings back the keyword colour on the
			// "if" at offset 2.
			assertEquals(Color.BLACK, StyleConstants.getForeground(at(0)));
			view.redo();
			assertEquals("a if", view.getText());
			assertEquals(new Color(0x871094), StyleConstants.getForeground(at(2)));
			// Replacing the whole text is one step, not a remove and an insert.
			view.setText("b");
			view.undo();
			assertEquals("a if", view.getText());
			view.redo();
			assertEquals("b", view.getText());
		});
	}

	@Test
	void fontSizeReachesTextAndGutter() throws Throwable
	{
		edt(() ->
		{
			view.setText("a\nb");
			view.setFontSize(30);
			// Paints the gutter at once so lastFont records the font it used at the new size.
			view.gutter.paintImmediately(view.gutter.getVisibleRect());
			assertEquals(30, view.gutter.lastFont.getSize());
			assertEquals(30, StyleConstants.getFontSize(at(0)));
			view.setFontSize(4);
			// A request for size 4 ends up as 8 in DEFAULT_NORMAL, so sizes below that floor are
			// raised.
			assertEquals(8, StyleConstants.getFontSize(view.DEFAULT_NORMAL));
		});
	}
}
