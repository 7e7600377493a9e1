package solnotra.codeeditor;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;

// SKELETON: to be written
public class SyntaxHighlighter extends DefaultStyledDocument
{
	CodeEditorView codeEdit;

	public AttributeSet getAttributeStyle(CodeEditorView.ATTR_TYPE type) { return codeEdit.DEFAULT_NORMAL; }
}
