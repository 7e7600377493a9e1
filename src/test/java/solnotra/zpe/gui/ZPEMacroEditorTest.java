/*
 * Drives the macro editor window end to end through its JavaFX scene and the Swing text pane
 * embedded in it. Setup builds a runtime object named door whose two native methods log into
 * calls, gives the editor one stored macro, routes both save listeners into saved, opens that
 * macro and finds the newest stage titled ZPE Macro. Tests fire buttons and menu items, edit the
 * pane on the Swing thread, and read the output area, pane text, lists and alert messages.
 * swingIdle follows any action whose effect is posted to the Swing thread before results are read.
 */
package solnotra.zpe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import solnotra.FX;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;

class ZPEMacroEditorTest
{
	/**
	 * Names of native methods invoked by scripts, in call order, filled by the objects that
	 * method() builds.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Each save the editor reports, as new:code for a new macro or name:code for an opened one.
	 */
	private final List<String> saved = new ArrayList<>();
	private ZPEMacroEditor.Backend backend;
	private Stage stage;

	@BeforeEach
	void open() throws Exception
	{
		ZPEObject door = new ZPEObject("door");
		// One parameter, so the explorer lists setLevel and inserts its call as
		// door->setLevel(level).
		door.addProperty("setLevel", method("level"));
		door.addProperty("isOpen", method());
		HashMap<String, String> macros = new HashMap<>();
		macros.put("Check", "print(\"open:\", door->isOpen())\n");
		backend = ZPEMacroEditor.createFX(new ZPERuntimeEnvironment(), new ZPEObject[] { door }, macros);
		backend.onSaveAsNew(code -> saved.add("new:" + code));
		backend.onSaveExisting((name, code) -> saved.add(name + ":" + code));
		backend.open(null, "Check", "print(\"open:\", door->isOpen())\n");
		// reduce((a, b) -> b) keeps the last matching stage in the window list.
		stage = FX.call(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage
				&& ((Stage) w).getTitle().startsWith("ZPE Macro")).reduce((a, b) -> b).get());
		swingIdle();
	}

	@AfterEach
	void dispose() throws Exception
	{
		backend.dispose();
		FX.run(() -> { });
	}

	@Test
	void runShowsOutputOfTheLinkedObjectsAndReachesTheTraverseAction() throws Exception
	{
		AtomicInteger statements = new AtomicInteger();
		backend.setTraverseAction(statements::incrementAndGet);
		// The run button's text starts with ▶; isOpen returns true, so print writes open: true.
		FX.run(() -> button("▶").fire());
		assertEquals("open: true\n", FX.call(() -> output().getText()));
		assertEquals(List.of("isOpen"), calls);
		// The script is a single statement and the counter ends at 1.
		assertEquals(1, statements.get());
		FX.run(() -> menuItem("Execute").fire());
		// The same text after a second run shows the output area is replaced, not appended to.
		assertEquals("open: true\n", FX.call(() -> output().getText()));
	}

	@Test
	void errorsShowTheirAlertsAndALaterRunStillWorks() throws Exception
	{
		setScript("print(1)\nprint((2)\n");
		assertTrue(alertAfter(() -> button("▶").fire()).contains("Line 2"));
		assertTrue(alertAfter(() -> menuItem("Validate Script").fire()).contains("Line 2"));
		setScript("exit(\"stop\")\nprint(3)");
		assertEquals("Exit Halt: stop", alertAfter(() -> button("▶").fire()));
		setScript("door->slam()");
		assertTrue(alertAfter(() -> button("▶").fire()).contains("Line 1"));
		setScript("print(4)");
		assertEquals("Your code is valid.", alertAfter(() -> button("✓").fire()));
		// After the failing actions, a valid script still runs and prints.
		FX.run(() -> button("▶").fire());
		assertEquals("4\n", FX.call(() -> output().getText()));
	}

	@Test
	void saveGoesToTheListenerOfANewOrAnOpenedMacro() throws Exception
	{
		// Saving the opened Check macro goes to the existing-name listener; after New, the menu's
		// save goes to the new-macro listener with the template text.
		FX.run(() -> button("Save Macro").fire());
		FX.run(() -> menuItem("New").fire());
		swingIdle();
		FX.run(() -> menuItem("Save Macro").fire());
		assertEquals(List.of("Check:print(\"open:\", door->isOpen())\n",
				"new:// ZPE Macro Scripting Interface\n\n"), saved);
		// An edited macro opens again with what was saved.
		pick("Check");
		setScript("print(2)");
		FX.run(() -> button("Save Macro").fire());
		FX.run(() -> menuItem("New").fire());
		// Switching away with New and back shows the saved text, not the original from the macros
		// map.
		pick("Check");
		assertEquals("print(2)", text());
	}

	/**
	 * The combo box is looked up by style class, so its item type is cast unchecked.
	 */
	@SuppressWarnings("unchecked")
	private void pick(String macro) throws Exception
	{
		FX.run(() -> ((ComboBox<String>) stage.getScene().getRoot().lookup(".combo-box")).setValue(macro));
		swingIdle();
	}

	@Test
	void explorerDoubleClickInsertsACallAndTheEditMenuActsOnTheScript() throws Exception
	{
		setScript("");
		FX.run(() ->
		{
			// Of the list views, the method list sits in a VBox and holds strings; get(0) needs it
			// to be non-empty.
			ListView<?> methods = (ListView<?>) stage.getScene().getRoot().lookupAll(".list-view").stream()
					.filter(list -> list.getParent() instanceof VBox && ((ListView<?>) list).getItems().get(0) instanceof String)
					.findFirst().get();
			assertEquals(List.of("isOpen", "setLevel"), methods.getItems());
			methods.getSelectionModel().select(1);
			methods.requestFocus();
			// A double click with the second item, setLevel, selected inserts a call to it.
			methods.fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 2));
		});
		swingIdle();
		assertEquals("door->setLevel(level)", text());
		// The Edit menu's keys also reach the pane, which must leave them to the menu: no paste,
		// select all or Shortcut+H delete of its own.
		JTextPane pane = pane();
		SwingUtilities.invokeAndWait(() ->
		{
			// With the menu shortcut modifier these are cut, copy, paste, select all and H; the
			// text must stay unchanged.
			for (int key : new int[] { KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_A, KeyEvent.VK_H })
			{
				pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0,
						Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), key, KeyEvent.CHAR_UNDEFINED));
			}
		});
		assertEquals("door->setLevel(level)", text());
		// The editor takes the keyboard back after the insertion, and on a click after the output had it.
		assertTrue(FX.call(() -> stage.getScene().getFocusOwner() instanceof SwingNode));
		FX.run(() -> output().requestFocus());
		// A primary press on the SwingNode after the output took focus must hand focus back to the
		// editor.
		FX.run(() -> stage.getScene().getRoot().lookupAll("*").stream().filter(SwingNode.class::isInstance)
				.findFirst().get().fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 1)));
		assertTrue(FX.call(() -> stage.getScene().getFocusOwner() instanceof SwingNode));
		// Select All then Cut through the menu empties the pane, and Undo restores the inserted
		// call.
		FX.run(() -> menuItem("Select All").fire());
		FX.run(() -> menuItem("Cut").fire());
		swingIdle();
		assertEquals("", text());
		FX.run(() -> menuItem("Undo").fire());
		swingIdle();
		assertEquals("door->setLevel(level)", text());
	}

	@Test
	void closingHidesTheWindowOpenShowsItAndDisposeEndsIt() throws Exception
	{
		// A close request hides the stage instead of ending the editor, so open can show it again.
		FX.run(() -> stage.fireEvent(new javafx.stage.WindowEvent(stage, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertFalse(FX.call(stage::isShowing));
		// All three arguments null still shows the window.
		backend.open(null, null, null);
		assertTrue(FX.call(stage::isShowing));
		backend.dispose();
		assertFalse(backend.isDisplayable());
		assertFalse(FX.call(stage::isShowing));
	}

	private ZPEObjectNativeMethod method(String... parameters)
	{
		return new ZPEObjectNativeMethod()
		{
			@Override
			public String[] getParameterNames()
			{
				return parameters;
			}

			@Override
			public Object call(Object... arguments)
			{
				// Tells the two methods apart by parameter count: none means isOpen, any means
				// setLevel. Every call returns true.
				calls.add(parameters.length == 0 ? "isOpen" : "setLevel");
				return true;
			}
		};
	}

	private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, int clicks)
	{
		// A primary-button event at the origin with no modifiers, primary button down and marked
		// synthesized.
		return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, clicks, false, false, false, false, true,
				false, false, true, false, false, null);
	}

	private Button button(String prefix)
	{
		// Matches by text prefix, so ▶ and ✓ find the run and validate buttons; the first match
		// wins and no match throws NoSuchElementException.
		return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
				.filter(node -> ((Button) node).getText().startsWith(prefix)).findFirst().get();
	}

	private MenuItem menuItem(String name)
	{
		MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup(".menu-bar");
		// Searches only each menu's direct items, not nested submenus.
		return bar.getMenus().stream().flatMap(menu -> menu.getItems().stream())
				.filter(item -> name.equals(item.getText())).findFirst().get();
	}

	private TextArea output()
	{
		// The first text-area in the scene is taken as the output.
		return (TextArea) stage.getScene().getRoot().lookup(".text-area");
	}

	private JTextPane pane() throws Exception
	{
		Node node = FX.call(() -> stage.getScene().getRoot().lookupAll("*").stream()
				.filter(SwingNode.class::isInstance).findFirst().get());
		// The Swing content may wrap the pane in containers, so find walks down depth first.
		return find(((SwingNode) node).getContent());
	}

	private static JTextPane find(Component component)
	{
		if (component instanceof JTextPane)
		{
			return (JTextPane) component;
		}
		// A non-container gives an empty loop and so a null result.
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0])
		{
			JTextPane found = find(child);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private void setScript(String code) throws Exception
	{
		JTextPane pane = pane();
		// Swing components are changed on the Swing event thread; invokeAndWait returns only after
		// the text is set.
		SwingUtilities.invokeAndWait(() -> pane.setText(code));
	}

	private String text() throws Exception
	{
		JTextPane pane = pane();
		// A one-element array carries the text out of the lambda, which cannot assign a local.
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = pane.getText());
		return text[0];
	}

	private static void swingIdle() throws Exception
	{
		// Waits until the Swing event queue has handled everything posted before this point.
		SwingUtilities.invokeAndWait(() -> { });
		FX.run(() -> { });
	}

	/** Runs the action, which shows an alert, and closes the alert; returns its message. */
	private static String alertAfter(Runnable action) throws Exception
	{
		// Posted to the JavaFX application thread without waiting, so this thread can go on to
		// poll for the alert and close it.
		Platform.runLater(action);
		// Polls up to 200 times with 50 ms pauses, about ten seconds, before failing.
		for (int attempt = 0; attempt < 200; attempt++)
		{
			String message = FX.call(() ->
			{
				for (Window window : Window.getWindows())
				{
					if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
					{
						// Presses OK to close the alert, then returns its content text.
						DialogPane dialog = (DialogPane) window.getScene().getRoot();
						((Button) dialog.lookupButton(ButtonType.OK)).fire();
						return dialog.getContentText();
					}
				}
				return null;
			});
			if (message != null)
			{
				return message;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no alert shown");
	}
}
