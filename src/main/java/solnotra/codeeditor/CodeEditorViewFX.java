/*
 * Wraps a RichTextFX InlineCssTextArea in a virtualized scroll pane and adds syntax colouring, a
 * themed clickable line-number gutter and a prefix-based completion popup. Every text change runs
 * highlight(), which has the syntax model split the whole text into styled spans and maps each
 * style to inline CSS for the current theme. It then runs updateAutoComplete(), which filters the
 * registered completion words by the identifier to the left of the caret. The key filter, the
 * popup items and acceptSuggestion share visibleSuggestions, selectedSuggestion and
 * autoCompleteStart, and hiding the popup resets the list and start offset together. Theme and
 * font size live in fields that the editor style, gutter nodes and popup labels read when they are
 * built.
 */
package solnotra.codeeditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

public final class CodeEditorViewFX
{
	/**
	 * Category attached to each completion word when it is registered; a null category is stored
	 * as Keyword.
	 */
	public enum AutoCompleteItemType
	{
		Keyword,
		Type,
		Function,
		Variable,
		Doc
	}

	private final CodeSyntaxModel syntax = new CodeSyntaxModel();
	private final InlineCssTextArea editor = new InlineCssTextArea();
	private final VirtualizedScrollPane<InlineCssTextArea> scrollPane = new VirtualizedScrollPane<>(editor);
	/**
	 * Completion words in registration order, each mapped to its category; adding a word again
	 * replaces its category but keeps its first position.
	 */
	private final Map<String, AutoCompleteItemType> autoCompleteItems = new LinkedHashMap<>();
	private final ContextMenu autoCompletePopup = new ContextMenu();
	/**
	 * Suggestions currently listed in the popup, sorted case-insensitively; indices from the key
	 * handler and the menu items point into this list.
	 */
	private List<String> visibleSuggestions = new ArrayList<>();
	/**
	 * Text offset where the word being completed starts, or -1 while no popup is active;
	 * acceptSuggestion refuses to insert while it is negative.
	 */
	private int autoCompleteStart = -1;
	/**
	 * Index into visibleSuggestions of the highlighted entry; reset to 0 each time the list is
	 * filtered again.
	 */
	private int selectedSuggestion;
	/**
	 * Set while highlight() is applying spans, so that a nested call returns at once instead of
	 * tokenizing again.
	 */
	private boolean applyingStyles;
	private boolean darkMode;
	private int fontSize = 16;
	private Consumer<Integer> lineNumberClickListener;

	public CodeEditorViewFX()
	{
		syntax.setLineCommentMarkers("//");
		syntax.setBlockCommentMarkers("/*", "*/");

		installLineNumberFactory();
		editor.setWrapText(false);
		// Each edit, typed or programmatic, recolours the whole text and filters the completion
		// popup again.
		editor.textProperty().addListener((observable, oldText, newText) ->
		{
			highlight();
			updateAutoComplete();
		});
		// A filter rather than a handler, so arrow, Enter, Tab and Escape reach the popup logic
		// before the text area acts on them and can be consumed there.
		editor.addEventFilter(KeyEvent.KEY_PRESSED, this::handleAutoCompleteKeys);
		// Applies the light theme's editor style and gutter and runs the first highlight pass.
		setDarkMode(false);
	}

	public Node getView()
	{
		return scrollPane;
	}

	public InlineCssTextArea getEditor()
	{
		return editor;
	}

	public String getText()
	{
		return editor.getText();
	}

	public void setText(String text)
	{
		// Null is treated as empty text; replacing the whole content also fires the text listener.
		editor.replaceText(text == null ? "" : text);
		highlight();
	}

	public String getSelectedText()
	{
		return editor.getSelectedText();
	}

	public IndexRange getSelection()
	{
		return editor.getSelection();
	}

	public int getCaretPosition()
	{
		return editor.getCaretPosition();
	}

	public void setCaretPosition(int position)
	{
		// Clamps to the valid range, so -5 moves to offset 0 and a value past the end moves to the
		// end of the text.
		editor.moveTo(Math.max(0, Math.min(position, editor.getLength())));
	}

	public void requestFocus()
	{
		editor.requestFocus();
	}

	public void setEditable(boolean editable)
	{
		editor.setEditable(editable);
	}

	public boolean isEditable()
	{
		return editor.isEditable();
	}

	public void undo()
	{
		editor.undo();
	}

	public void redo()
	{
		editor.redo();
	}

	public void copy()
	{
		// An empty selection leaves the clipboard unchanged rather than putting an empty string on
		// it.
		if (editor.getSelection().getLength() == 0)
		{
			return;
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(editor.getSelectedText());
		Clipboard.getSystemClipboard().setContent(content);
	}

	public void cut()
	{
		if (editor.getSelection().getLength() == 0)
		{
			return;
		}
		// Copies before deleting, using the same selection, so the clipboard holds exactly the
		// removed text.
		copy();
		IndexRange selection = editor.getSelection();
		editor.replaceText(selection.getStart(), selection.getEnd(), "");
	}

	public void paste()
	{
		Clipboard clipboard = Clipboard.getSystemClipboard();
		if (clipboard.hasString())
		{
			// Replaces the selection with the clipboard text; with no selection the range is empty
			// and the text is inserted at the caret.
			editor.replaceText(editor.getSelection(), clipboard.getString());
		}
	}

	public void selectAll()
	{
		editor.selectAll();
	}

	public void setLineNumberClickListener(Consumer<Integer> listener)
	{
		lineNumberClickListener = listener;
		// Installed again so gutter nodes built from now on route clicks to the new listener.
		installLineNumberFactory();
	}

	public void setWordWrap(boolean wrap)
	{
		editor.setWrapText(wrap);
	}

	public void setFontSize(int size)
	{
		// Sizes below 8 are raised to 8; the editor, the gutter and popup labels built later all
		// read this value.
		fontSize = Math.max(8, size);
		applyEditorStyle();
		highlight();
	}

	public void setLineCommentMarkers(String... markers)
	{
		syntax.setLineCommentMarkers(markers);
		highlight();
	}

	public void setBlockCommentMarkers(String start, String end)
	{
		syntax.setBlockCommentMarkers(start, end);
		highlight();
	}

	public void setQuoteDelimiters(String delimiters)
	{
		syntax.setQuoteDelimiters(delimiters);
		highlight();
	}

	public void setVariableDelimiters(String delimiters)
	{
		syntax.setVariableDelimiters(delimiters);
		highlight();
	}

	public void clearKeywords()
	{
		syntax.clearKeywords();
		highlight();
	}

	public void addKeyword(String keyword, CodeSyntaxModel.Style style)
	{
		syntax.addKeyword(keyword, style);
		highlight();
	}

	public void addAutoCompleteItem(String item, AutoCompleteItemType type)
	{
		if (item != null && !item.trim().isEmpty())
		{
			// Blank or null words are ignored.
			autoCompleteItems.put(item, type == null ? AutoCompleteItemType.Keyword : type);
		}
	}

	public void removeAutoCompleteItem(String item)
	{
		autoCompleteItems.remove(item);
	}

	public void clearAutoCompleteItems()
	{
		autoCompleteItems.clear();
		// Closes any open popup so it no longer lists the removed words.
		hideAutoComplete();
	}

	public void setDarkMode(boolean enabled)
	{
		darkMode = enabled;
		applyEditorStyle();
		highlight();
	}

	public boolean isDarkMode()
	{
		return darkMode;
	}

	public void goToLine(int line)
	{
		// Takes a 1-based line and clamps it to existing paragraphs: with 10 paragraphs, 0 or -3
		// go to paragraph 0 and 25 goes to paragraph 9.
		int target = Math.max(0, line - 1);
		int paragraph = Math.min(target, Math.max(0, editor.getParagraphs().size() - 1));
		// Scrolls the paragraph into view before moving the caret to its first character.
		editor.showParagraphInViewport(paragraph);
		editor.moveTo(editor.getAbsolutePosition(paragraph, 0));
		editor.requestFocus();
	}

	private void applyEditorStyle()
	{
		String background = darkMode ? "#282d37" : "#ffffff";
		String foreground = darkMode ? "#e6edf3" : "#17191d";
		String fontFamily = "'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'";
		editor.setStyle(
			"-fx-background-color: " + background + "; "
			+ "-fx-control-inner-background: " + background + "; "
			+ "-fx-font-family: " + fontFamily + "; "
			+ "-fx-font-size: " + fontSize + "px; "
			+ "-fx-font-style: normal; "
			+ "-fx-font-weight: normal; "
			+ "-fx-text-fill: " + foreground + ";"
		);
		scrollPane.setStyle("-fx-background: " + background + "; -fx-background-color: " + background + ";");
		// Each gutter node bakes the theme colours and font size into its style when built, so the
		// factory is installed again to pick up the new values.
		installLineNumberFactory();
	}

	private void installLineNumberFactory()
	{
		// Wraps the library's line-number factory so each number node gets the theme style and a
		// click handler.
		IntFunction<Node> lineNumbers = LineNumberFactory.get(editor);
		editor.setParagraphGraphicFactory(paragraph ->
		{
			Node number = lineNumbers.apply(paragraph);
			String gutterBackground = darkMode ? "#21262f" : "#f4f6f8";
			String gutterForeground = darkMode ? "#8b949e" : "#7a828e";
			number.setStyle(
				"-fx-font-family: 'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'; "
				+ "-fx-font-size: " + fontSize + "px; "
				+ "-fx-font-style: normal; "
				+ "-fx-font-weight: normal; "
				+ "-fx-text-fill: " + gutterForeground + "; "
				+ "-fx-background-color: " + gutterBackground + "; "
				+ "-fx-padding: 0 9 0 7;"
			);
			number.addEventHandler(MouseEvent.MOUSE_CLICKED, event ->
			{
				if (lineNumberClickListener != null)
				{
					// Paragraph indices are 0-based; the listener receives a 1-based line number,
					// matching what goToLine expects.
					lineNumberClickListener.accept(paragraph + 1);
				}
				event.consume();
			});
			return number;
		});
	}

	private void highlight()
	{
		if (applyingStyles)
		{
			return;
		}
		// With no text there is nothing to style, so existing spans are left as they are.
		if (editor.getLength() == 0)
		{
			return;
		}
		applyingStyles = true;
		try
		{
			// Tokenizes the full text on every call; span lengths are added in order, so the
			// builder covers the text from offset 0.
			List<CodeSyntaxModel.Span> spans = syntax.tokenize(editor.getText());
			StyleSpansBuilder<String> builder = new StyleSpansBuilder<>();
			for (CodeSyntaxModel.Span span : spans)
			{
				builder.add(styleFor(span.getStyle()), span.getLength());
			}
			StyleSpans<String> styled = builder.create();
			// Spans are applied only when they cover exactly the current length; a mismatch skips
			// this pass and keeps the previous styling.
			if (styled.length() == editor.getLength())
			{
				editor.setStyleSpans(0, styled);
			}
		}
		finally
		{
			// Cleared in finally so an exception from tokenizing does not leave highlighting
			// switched off for later edits.
			applyingStyles = false;
		}
	}

	/**
	 * Comments look the same in both themes, and styles without a case get plain white or black
	 * text.
	 */
	private String styleFor(CodeSyntaxModel.Style style)
	{
		if (darkMode)
		{
			switch (style)
			{
				case COMMENT:
					return "-fx-fill: #aaaaaa; -fx-font-style: italic;";
				case STRING:
					return "-fx-fill: #c678dd;";
				case KEYWORD:
					return "-fx-fill: #ff5572; -fx-font-weight: bold;";
				case FUNCTION:
					return "-fx-fill: #61afef;";
				case VARIABLE:
					return "-fx-fill: #66d9ef;";
				case TYPE:
					return "-fx-fill: #e5c07b;";
				case BOOLEAN:
					return "-fx-fill: #bd93f9;";
				case SPECIAL:
					return "-fx-fill: #00c800;";
				default:
					return "-fx-fill: #ffffff;";
			}
		}

		switch (style)
		{
			case COMMENT:
				return "-fx-fill: #aaaaaa; -fx-font-style: italic;";
			case STRING:
				return "-fx-fill: #008000;";
			case KEYWORD:
				return "-fx-fill: #871094; -fx-font-weight: bold;";
			case FUNCTION:
				return "-fx-fill: #61ace7;";
			case VARIABLE:
				return "-fx-fill: #ff8a00;";
			case TYPE:
				return "-fx-fill: #0257ac;";
			case BOOLEAN:
				return "-fx-fill: #8d5bc7;";
			case SPECIAL:
				return "-fx-fill: #ff0000;";
			default:
				return "-fx-fill: #000000;";
		}
	}

	private void updateAutoComplete()
	{
		// Completion runs only while the editor has focus, so text changes made while focus is
		// elsewhere close the popup.
		if (autoCompleteItems.isEmpty() || !editor.isFocused())
		{
			hideAutoComplete();
			return;
		}

		String prefix = currentAutoCompletePrefix();
		if (prefix.length() < 1)
		{
			hideAutoComplete();
			return;
		}

		// Matching ignores case, but a word exactly equal to the typed text is left out: typing
		// 'print' with 'print', 'Print' and 'println' registered lists 'Print' and 'println'.
		String foldedPrefix = prefix.toLowerCase(Locale.ROOT);
		visibleSuggestions = new ArrayList<>();
		for (String item : autoCompleteItems.keySet())
		{
			if (item.toLowerCase(Locale.ROOT).startsWith(foldedPrefix) && !item.equals(prefix))
			{
				visibleSuggestions.add(item);
			}
		}
		visibleSuggestions.sort(Comparator.comparing(String::toLowerCase));
		if (visibleSuggestions.isEmpty())
		{
			hideAutoComplete();
			return;
		}
		// A new filter result always starts with its first entry highlighted.
		selectedSuggestion = 0;
		rebuildAutoCompletePopup();
		// Places the popup just below the caret; if the caret has no on-screen bounds it is not
		// shown.
		editor.getCaretBounds().ifPresent(bounds -> autoCompletePopup.show(editor, bounds.getMinX(), bounds.getMaxY()));
	}

	private String currentAutoCompletePrefix()
	{
		String text = editor.getText();
		int caret = editor.getCaretPosition();
		// Walks left from the caret over letters, digits, '_' and '$': in 'x = foo_b' with the
		// caret at the end, the start is 4 and the prefix is 'foo_b'.
		int start = caret;
		while (start > 0 && isAutoCompleteCharacter(text.charAt(start - 1)))
		{
			start--;
		}
		// Stored as a side effect so acceptSuggestion knows which range to replace.
		autoCompleteStart = start;
		return text.substring(start, caret);
	}

	private static boolean isAutoCompleteCharacter(char character)
	{
		return Character.isLetterOrDigit(character) || character == '_' || character == '$';
	}

	private void rebuildAutoCompletePopup()
	{
		autoCompletePopup.getItems().clear();
		for (int index = 0; index < visibleSuggestions.size(); index++)
		{
			// Copied into an effectively final local so each menu item's action captures its own
			// index.
			int suggestionIndex = index;
			Label label = new Label(visibleSuggestions.get(index));
			// The highlighted row shows only through the label style, so the popup is rebuilt
			// whenever the selection moves.
			label.setStyle(autoCompleteItemStyle(index == selectedSuggestion));
			CustomMenuItem item = new CustomMenuItem(label, true);
			item.setOnAction(event -> acceptSuggestion(suggestionIndex));
			autoCompletePopup.getItems().add(item);
		}
	}

	private String autoCompleteItemStyle(boolean selected)
	{
		String background = selected
			? (darkMode ? "#3d5a73" : "#dceeff")
			: (darkMode ? "#282d37" : "#ffffff");
		String foreground = darkMode ? "#ffffff" : "#000000";
		return "-fx-font-family: 'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'; -fx-font-size: " + fontSize + "px; -fx-font-style: normal; -fx-padding: 4 10 4 10; -fx-background-color: " + background + "; -fx-text-fill: " + foreground + ";";
	}

	private void handleAutoCompleteKeys(KeyEvent event)
	{
		// Keys pass through untouched while the popup is hidden.
		if (!autoCompletePopup.isShowing())
		{
			return;
		}

		if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP)
		{
			int direction = event.getCode() == KeyCode.DOWN ? 1 : -1;
			// floorMod wraps in both directions: with 3 suggestions, Up from 0 gives 2 and Down
			// from 2 gives 0.
			selectedSuggestion = Math.floorMod(selectedSuggestion + direction, visibleSuggestions.size());
			rebuildAutoCompletePopup();
			event.consume();
		}
		else if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB)
		{
			// Consumed so that no newline or tab character is also typed.
			acceptSuggestion(selectedSuggestion);
			event.consume();
		}
		else if (event.getCode() == KeyCode.ESCAPE)
		{
			hideAutoComplete();
			event.consume();
		}
	}

	private void acceptSuggestion(int index)
	{
		// Ignores out-of-range indices and calls made after the popup state has been reset.
		if (index < 0 || index >= visibleSuggestions.size() || autoCompleteStart < 0)
		{
			return;
		}
		// Replaces the partial word from its start to the caret with the full suggestion; this
		// edit fires the text listener before the popup is hidden here.
		editor.replaceText(autoCompleteStart, editor.getCaretPosition(), visibleSuggestions.get(index));
		hideAutoComplete();
	}

	private void hideAutoComplete()
	{
		autoCompletePopup.hide();
		// Clearing the list and start offset makes a later key or menu action unable to insert
		// from a closed popup.
		visibleSuggestions = new ArrayList<>();
		autoCompleteStart = -1;
	}
}
