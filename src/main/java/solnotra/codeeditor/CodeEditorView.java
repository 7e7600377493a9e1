package solnotra.codeeditor;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;

// SKELETON: to be written
public class CodeEditorView
{
	public interface LineNumberClickListener
	{
		void onLineNumberClicked(int line);
	}

	public enum ATTR_TYPE
	{
		Normal, Comment, String, Keyword, Function, Variable, Boolean, Type, Special
	}

	public final SimpleAttributeSet DEFAULT_NORMAL = new SimpleAttributeSet();
	protected boolean darkModeEnabled;
	private final JTextPane editorPane = new JTextPane();

	public CodeEditorView(boolean darkModeEnabled) { this.darkModeEnabled = darkModeEnabled; }
	public static boolean isBalfLafAvailable() { return true; }
	public String getText() { return editorPane.getText(); }
	public void setText(String text) { editorPane.setText(text); }
	public String getSelectedText() { return editorPane.getSelectedText(); }
	public JTextPane getEditorPane() { return editorPane; }
	public void goToLine(int line) { }
	public void setWrapper(JScrollPane pane) { pane.setViewportView(editorPane); }
	public void setFontSize(int size) { }
	public void undo() { }
	public void redo() { }
	public void cut() { editorPane.cut(); }
	public void copy() { editorPane.copy(); }
	public void paste() { editorPane.paste(); }
	public void selectAll() { editorPane.selectAll(); }
	public void replaceSelection(String text) { editorPane.replaceSelection(text); }
	public void setCaretPosition(int position) { editorPane.setCaretPosition(position); }
}
