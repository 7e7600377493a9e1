package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Swing code editor, the counterpart of CodeEditorViewFX: a JTextPane whose document is a
 * SyntaxHighlighter, with a LineNumberEditor gutter, a CodeMinimap and an auto-suggest popup.
 */
public class CodeEditorView
{
	public interface LineNumberClickListener
	{
		void onLineNumberClicked(int line);
	}

	/**
	 * One constant per CodeSyntaxModel.Style, in the same order, so ordinals map between them.
	 */
	public enum ATTR_TYPE
	{
		Normal, Comment, String, Keyword, Function, Variable, Boolean, Type, Special
	}

	private static final Color ACTIVE_SUGGESTION = new Color(0x2f6fd0);

	/**
	 * The normal text attributes; every style copies them, so setFontSize resizes all text and the
	 * gutter, which reads this font when it paints.
	 */
	public final SimpleAttributeSet DEFAULT_NORMAL = new SimpleAttributeSet();
	protected final boolean darkModeEnabled;
	final SyntaxHighlighter highlighter;
	private final JTextPane editorPane;
	final LineNumberEditor gutter;
	final CodeMinimap minimap;
	private UndoManager undoManager = new UndoManager();
	/** Names that auto-suggest offers, in the order they were added. */
	private final Set<String> suggestions = new LinkedHashSet<>();
	/** The popup's entries, AutosuggestLabels in display order. */
	final JPanel suggestionList = new JPanel(new GridLayout(0, 1));
	private Popup suggestionPopup;
	private int suggestionStart = -1;
	private int activeSuggestion;

	public CodeEditorView(boolean darkModeEnabled)
	{
		this.darkModeEnabled = darkModeEnabled;
		StyleConstants.setFontFamily(DEFAULT_NORMAL, Font.MONOSPACED);
		StyleConstants.setFontSize(DEFAULT_NORMAL, 16);
		StyleConstants.setForeground(DEFAULT_NORMAL, Color.BLACK);
		highlighter = new SyntaxHighlighter(this);
		// Added before the pane exists, so it is notified after the pane's views and caret have
		// followed the change (the document notifies its listeners last added first).
		highlighter.addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e) { updateSuggestions(); }

			@Override
			public void removeUpdate(DocumentEvent e) { updateSuggestions(); }

			@Override
			public void changedUpdate(DocumentEvent e) { }
		});
		highlighter.addUndoableEditListener(e ->
		{
			if (!isColouring(e.getEdit()))
			{
				undoManager.addEdit(new TextEdit(e.getEdit()));
			}
			else if (undoManager.canUndo())
			{
				// Taken in by the last text edit, which the manager offers it to.
				undoManager.addEdit(e.getEdit());
			}
			else
			{
				// No text edit to join: nothing may undo or redo across this colouring.
				undoManager.discardAllEdits();
			}
		});
		editorPane = new JTextPane(highlighter);
		editorPane.setFont(highlighter.getFont(DEFAULT_NORMAL));
		gutter = new LineNumberEditor(editorPane, highlighter);
		minimap = new CodeMinimap(highlighter, this);

		suggestionList.setBackground(Color.WHITE);
		suggestionList.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		editorPane.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Keys reach the popup only while it shows; consuming them keeps the pane's own
				// bindings (caret moves, new line, tab) from running too.
				if (suggestionPopup == null)
				{
					return;
				}
				switch (e.getKeyCode())
				{
					case KeyEvent.VK_DOWN, KeyEvent.VK_UP -> setActiveSuggestion(Math.floorMod(
						activeSuggestion + (e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : -1), suggestionList.getComponentCount()));
					case KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> acceptSuggestion();
					case KeyEvent.VK_ESCAPE -> hideSuggestions();
					default -> { return; }
				}
				e.consume();
			}
		});
		// A click or leaving the pane closes the popup, as the JavaFX popup hides itself.
		editorPane.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e) { hideSuggestions(); }
		});
		editorPane.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e) { hideSuggestions(); }
		});
	}

	/**
	 * The project's look and feel ships with this library, so it is always there.
	 */
	public static boolean isBalfLafAvailable()
	{
		return true;
	}

	/**
	 * Registers a name that is coloured as the given type and offered by auto-suggest.
	 */
	protected void addKeyword(String word, ATTR_TYPE type)
	{
		highlighter.syntax.addKeyword(word, CodeSyntaxModel.Style.values()[type.ordinal()]);
		suggestions.add(word);
		highlighter.highlight();
	}

	/**
	 * The document's text, with '\n' line ends whatever the platform, so offsets match it.
	 */
	public String getText()
	{
		try
		{
			return highlighter.getText(0, highlighter.getLength());
		}
		catch (BadLocationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void setText(String text)
	{
		// The pane removes the old text and inserts the new as two edits. They are collected in a
		// manager of their own, which then joins the editor's as one text edit, so one undo step.
		UndoManager editorSteps = undoManager;
		undoManager = new UndoManager();
		editorPane.setText(text);
		undoManager.end();
		if (undoManager.isSignificant())
		{
			editorSteps.addEdit(new TextEdit(undoManager));
		}
		undoManager = editorSteps;
	}

	public String getSelectedText()
	{
		return editorPane.getSelectedText();
	}

	public JTextPane getEditorPane()
	{
		return editorPane;
	}

	public void goToLine(int line)
	{
		// Lines are 1-based and clamped to the document, e.g. 0 goes to the first line and 500 in a
		// 20-line text to the last.
		Element root = highlighter.getDefaultRootElement();
		editorPane.setCaretPosition(root.getElement(Math.min(Math.max(0, line - 1), root.getElementCount() - 1)).getStartOffset());
		editorPane.requestFocusInWindow();
	}

	/**
	 * Shows the editor in the pane, with the line-number gutter as its row header, and hands the
	 * pane to the minimap.
	 */
	public void setWrapper(JScrollPane pane)
	{
		pane.setViewportView(editorPane);
		pane.setRowHeaderView(gutter);
		minimap.setScrollPane(pane);
	}

	public void setFontSize(int size)
	{
		// Sizes below 8 are raised to 8, e.g. 4 becomes 8.
		StyleConstants.setFontSize(DEFAULT_NORMAL, Math.max(8, size));
		editorPane.setFont(highlighter.getFont(DEFAULT_NORMAL));
		highlighter.highlight();
		gutter.repaint();
	}

	public void addLineNumberClickListener(LineNumberClickListener listener)
	{
		gutter.addLineNumberClickListener(listener);
	}

	/**
	 * Marks a 1-based line with the gutter's dot.
	 */
	public void addSpecialLine(int line)
	{
		gutter.addSpecialLine(line);
	}

	public void removeSpecialLine(int line)
	{
		gutter.removeSpecialLine(line);
	}

	/**
	 * Makes the minimap visible and returns it for the caller to place beside the wrapper pane.
	 */
	public JComponent enableMinimap()
	{
		minimap.setVisible(true);
		return minimap;
	}

	public void undo()
	{
		if (undoManager.canUndo())
		{
			undoManager.undo();
		}
	}

	public void redo()
	{
		if (undoManager.canRedo())
		{
			undoManager.redo();
		}
	}

	public void cut()
	{
		editorPane.cut();
	}

	public void copy()
	{
		editorPane.copy();
	}

	public void paste()
	{
		editorPane.paste();
	}

	public void selectAll()
	{
		editorPane.selectAll();
	}

	public void replaceSelection(String text)
	{
		editorPane.replaceSelection(text);
	}

	public void setCaretPosition(int position)
	{
		editorPane.setCaretPosition(position);
	}

	private void updateSuggestions()
	{
		hideSuggestions();
		// The popup only appears while the pane has focus, so setText never opens it.
		if (!editorPane.isFocusOwner())
		{
			return;
		}
		String text = getText();
		int caret = editorPane.getCaretPosition();
		int start = caret;
		// Walks left over letters, digits, '_' and '$'. In "x = foo_b|" the prefix is "foo_b".
		while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || "_$".indexOf(text.charAt(start - 1)) >= 0))
		{
			start--;
		}
		String prefix = text.substring(start, caret);
		String foldedPrefix = prefix.toLowerCase(Locale.ROOT);
		List<String> matches = new ArrayList<>();
		for (String item : suggestions)
		{
			// Matching ignores case, but an exact case-sensitive match is left out. Typing "print"
			// drops "print" but keeps "Print" and "println".
			if (!prefix.isEmpty() && item.toLowerCase(Locale.ROOT).startsWith(foldedPrefix) && !item.equals(prefix))
			{
				matches.add(item);
			}
		}
		if (matches.isEmpty())
		{
			return;
		}
		// Sorting ignores case, and List.sort is stable, so ties keep the order they were added in.
		matches.sort(Comparator.comparing(String::toLowerCase));
		for (String match : matches)
		{
			AutosuggestLabel label = new AutosuggestLabel(match, Color.BLACK);
			label.setFont(editorPane.getFont());
			label.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
			suggestionList.add(label);
		}
		suggestionStart = start;
		setActiveSuggestion(0);
		try
		{
			// Placed just below the caret.
			Rectangle2D bounds = editorPane.modelToView2D(caret);
			Point at = new Point((int) bounds.getX(), (int) bounds.getMaxY());
			SwingUtilities.convertPointToScreen(at, editorPane);
			suggestionPopup = PopupFactory.getSharedInstance().getPopup(editorPane, suggestionList, at.x, at.y);
			suggestionPopup.show();
		}
		catch (BadLocationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void setActiveSuggestion(int index)
	{
		activeSuggestion = index;
		for (int i = 0; i < suggestionList.getComponentCount(); i++)
		{
			AutosuggestLabel label = (AutosuggestLabel) suggestionList.getComponent(i);
			label.setActive(i == index);
			// The active entry is marked in the highlight colour; the others get their own back.
			label.setForeground(label.isActive() ? ACTIVE_SUGGESTION : label.getInitialColor());
		}
	}

	private void acceptSuggestion()
	{
		String word = ((AutosuggestLabel) suggestionList.getComponent(activeSuggestion)).getText();
		// The replacement re-runs updateSuggestions, which can reopen the popup when the word
		// starts other names. Hiding afterwards closes it either way.
		editorPane.select(suggestionStart, editorPane.getCaretPosition());
		editorPane.replaceSelection(word);
		hideSuggestions();
	}

	private void hideSuggestions()
	{
		if (suggestionPopup != null)
		{
			suggestionPopup.hide();
			suggestionPopup = null;
		}
		suggestionList.removeAll();
		suggestionStart = -1;
	}

	private static boolean isColouring(UndoableEdit edit)
	{
		return edit instanceof DocumentEvent event && event.getType() == DocumentEvent.EventType.CHANGE;
	}

	/**
	 * One text insert or remove with the colourings that follow it, so an undo or redo step is
	 * always a text edit. The colourings cannot be left out: they split the document's elements,
	 * and undoing a text edit over elements it did not record breaks the element tree.
	 */
	private static final class TextEdit extends AbstractUndoableEdit
	{
		private final List<UndoableEdit> edits = new ArrayList<>();

		TextEdit(UndoableEdit edit)
		{
			edits.add(edit);
		}

		@Override
		public boolean addEdit(UndoableEdit edit)
		{
			return isColouring(edit) && edits.add(edit);
		}

		@Override
		public void undo()
		{
			super.undo();
			for (int i = edits.size() - 1; i >= 0; i--)
			{
				edits.get(i).undo();
			}
		}

		@Override
		public void redo()
		{
			super.redo();
			edits.forEach(UndoableEdit::redo);
		}
	}
}
