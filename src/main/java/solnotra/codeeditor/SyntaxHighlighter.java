package solnotra.codeeditor;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The document of a CodeEditorView. After every insert and remove it colours its whole text span
 * by span, as CodeSyntaxModel splits it with the keywords that the editor registers.
 */
public class SyntaxHighlighter extends DefaultStyledDocument
{
	/**
	 * CodeEditorViewFX's light palette, in the order of CodeEditorView.ATTR_TYPE.
	 */
	private static final int[] COLOURS = { 0x000000, 0xaaaaaa, 0x008000, 0x871094, 0x61ace7, 0xff8a00, 0x8d5bc7, 0x0257ac, 0xff0000 };

	final CodeEditorView codeEdit;
	final CodeSyntaxModel syntax = new CodeSyntaxModel();

	SyntaxHighlighter(CodeEditorView codeEdit)
	{
		this.codeEdit = codeEdit;
		syntax.setLineCommentMarkers("//");
		syntax.setBlockCommentMarkers("/*", "*/");
	}

	/**
	 * The normal attributes (font and size) with the type's colour; comments are italic and
	 * keywords bold.
	 */
	public AttributeSet getAttributeStyle(CodeEditorView.ATTR_TYPE type)
	{
		SimpleAttributeSet style = new SimpleAttributeSet(codeEdit.DEFAULT_NORMAL);
		StyleConstants.setForeground(style, new Color(COLOURS[type.ordinal()]));
		StyleConstants.setItalic(style, type == CodeEditorView.ATTR_TYPE.Comment);
		StyleConstants.setBold(style, type == CodeEditorView.ATTR_TYPE.Keyword);
		return style;
	}

	// The colours are applied after the mutation has finished, as a document may not change
	// while it notifies its listeners.
	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
	{
		super.insertString(offset, text, attributes);
		highlight();
	}

	@Override
	public void remove(int offset, int length) throws BadLocationException
	{
		super.remove(offset, length);
		highlight();
	}

	void highlight()
	{
		int offset = 0;
		for (CodeSyntaxModel.Span span : syntax.tokenize(codeEdit.getText()))
		{
			AttributeSet style = getAttributeStyle(CodeEditorView.ATTR_TYPE.values()[span.getStyle().ordinal()]);
			// A span already inside one element of its style is left alone, so a keystroke
			// changes (and records for undo) only the spans whose colour it changed.
			Element element = getCharacterElement(offset);
			if (element.getEndOffset() < offset + span.getLength() || !element.getAttributes().isEqual(style))
			{
				setCharacterAttributes(offset, span.getLength(), style, true);
			}
			offset += span.getLength();
		}
	}
}
