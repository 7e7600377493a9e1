/*
 * Draws a line-number gutter beside a text component, marks "special" lines with a red dot instead
 * of their number, and reports clicks on numbers to registered listeners. Document, caret and
 * component events schedule a repaint and widen the gutter when the line count changes. A second
 * document listener shifts the special-line numbers when newlines are inserted or lines are
 * removed. Painting walks the visual rows inside the clip and numbers only the rows that begin a
 * document line.
 */
package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

class LineNumberEditor extends JComponent implements DocumentListener, CaretListener, ComponentListener {

    final JTextComponent editor;

    private Font font;

    SyntaxHighlighter highlighter;

    /**
     * Colour for the number of the line that holds the caret; every other number uses the
     * unhighlighted colour.
     */
    private Color highlightedLineNumberColor = new Color( 0, 200,0 );
    private Color unhighlightedLineNumberColor = new Color(174,179,194);
	/**
	 * 1-based line numbers. addSpecialLine allows duplicates, and removeSpecialLine deletes every
	 * copy.
	 */
	private ArrayList<Integer> specialLines = new ArrayList<>();

    private final ArrayList<CodeEditorView.LineNumberClickListener> lineNumberClickListeners = new ArrayList<>();

    private Color lineColour = Color.decode("#F0F0F0");

    /**
     * paintComponent compares the highlighter's font with this one by reference to detect a font
     * change.
     */
    Font lastFont;

    private static final int GUTTER_LEFT_PADDING = 8;

    private static final int GUTTER_RIGHT_PADDING = 10;

    public LineNumberEditor(JTextComponent component, SyntaxHighlighter highlighter) {
        this.editor = component;
        this.highlighter = highlighter;

        editor.getDocument().addDocumentListener(this);
        editor.addCaretListener(this);
        editor.addComponentListener(this);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Mapping the click's y at x = 0 gives the start of that visual row. getLineNumber
                // returns null for wrapped continuation rows, so clicks on those are ignored.
                int startOffset = editor.viewToModel2D(new Point(0, e.getY()));
                String lineno = getLineNumber(startOffset);
                if (lineno == null) {
                    return;
                }
                // The "%3d" padding must be trimmed before parsing.
                int line = Integer.parseInt(lineno.trim());
                if (line != -1) {
                    fireLineNumberClicked(line);
                }
            }
        });

        // Second listener, kept apart from this one: it only shifts special lines when newlines
        // are inserted or removed.
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                try {
                    String insertedText = e.getDocument().getText(e.getOffset(), e.getLength());
                    int linesAdded = countNewlines(insertedText);
                    if(linesAdded > 0) {
                        // Calculate the line number where insertion started
                        int atLine = getLineNumberAtOffset(e.getDocument(), e.getOffset());
                        adjustSpecialLinesForInsert(atLine + 1, linesAdded);
                    }
                } catch (BadLocationException ex) {
                    ex.printStackTrace();
                }
            }
            @Override public void removeUpdate(DocumentEvent e) {
                // The root's change joins the lines the removal touched into the first of them;
                // the lines after that first one are gone.
                DocumentEvent.ElementChange change = e.getChange(e.getDocument().getDefaultRootElement());
                // The change is null when the removal stays within one line, and then nothing
                // shifts.
                if (change != null) {
                    adjustSpecialLinesForDelete(change.getIndex() + 2, change.getChildrenRemoved().length - change.getChildrenAdded().length);
                }
            }

            @Override public void changedUpdate(DocumentEvent e) {}
        });
    }

    private int countNewlines(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }

    /**
     * Converts the 0-based element index to a 1-based line number.
     */
    private int getLineNumberAtOffset(Document doc, int offset) {
        Element root = doc.getDefaultRootElement();
        return root.getElementIndex(offset)+1; // 1-based line number
    }

    /**
     * Returns -1 when mapping the point to the model throws.
     */
    private int getLineAtPoint(Point point) {
        try {
            int offset = editor.viewToModel2D(new Point(0, point.y));
            Element root = editor.getDocument().getDefaultRootElement();
            return root.getElementIndex(offset) + 1;
        } catch (Exception e) {
            return -1; // invalid position
        }
    }

    public void addLineNumberClickListener(CodeEditorView.LineNumberClickListener listener) {
        lineNumberClickListeners.add(listener);
    }

    /**
     * Listeners are called synchronously, in the order they were registered.
     */
    private void fireLineNumberClicked(int lineNumber) {
        for (CodeEditorView.LineNumberClickListener l : lineNumberClickListeners) {
            l.onLineNumberClicked(lineNumber);
        }
    }

    /**
     * Recomputes the preferred width for the new font and repaints.
     */
    public void updateFont( Font f )
    {
        this.font = f;

        updateSize();
        repaint();
    }


    /**
     * The width fits at least three digits of the highlighter's normal font plus both paddings.
     * For 1500 lines, it measures "9999". Any exception keeps the old preferred size, but
     * revalidate still runs.
     */
    private void updateSize() {
        try {
            Font gutterFont = highlighter.getFont(highlighter.getAttributeStyle(CodeEditorView.ATTR_TYPE.Normal));
            FontMetrics fm = getFontMetrics(gutterFont);
            Element root = editor.getDocument().getDefaultRootElement();
            int lineCount = Math.max(1, root.getElementCount());

            int digits = Math.max(3, String.valueOf(lineCount).length());
            String sample = "9".repeat(digits);

            Insets insets = getInsets();
            int width = insets.left + GUTTER_LEFT_PADDING + fm.stringWidth(sample) + GUTTER_RIGHT_PADDING + insets.right;
            // The gutter is at least as tall as the editor, so it spans the whole scrollable text.
            int height = Math.max(editor.getHeight(), editor.getVisibleRect().height);

            Dimension d = new Dimension(width, height);

            setPreferredSize(d);
        } catch (Exception ignored) {
        }

        revalidate();
    }

    public void setHighlightedLineNumberColor( Color c )
    {
        this.highlightedLineNumberColor = c;
    }

    public void setUnhighlightedLineNumberColor(Color c)
    {
        this.unhighlightedLineNumberColor = c;
    }

    public void setLineColour( Color c )
    {
        this.lineColour = c;
        this.repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        try {

            super.paintComponent(g);

            Rectangle clip = g.getClipBounds();
            // The model offsets at the top and bottom of the clip bound the rows that need
            // painting.
            int startOffset = editor.viewToModel2D(new Point(0, clip.y));
            int endOffset = editor.viewToModel2D(new Point(0, clip.y + clip.height));

            Graphics2D g2 = (Graphics2D)g.create();

            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );

            g2.setColor(this.editor.getBackground());
            g2.fillRect(0,0,this.getWidth(), this.getHeight());
            boolean stop = false;
            // A BadLocationException from a row lookup ends the walk early without dropping what
            // was already drawn.
            while(startOffset <= endOffset && !stop)
            {
                try
                {
                    String lineno = getLineNumber(startOffset);
                    if( lineno != null )
                    {
                        int lineNumber = Integer.parseInt(lineno.trim());
                        // Resizes the gutter when the highlighter's font object changes, so wider
                        // glyphs still fit.
                        if(highlighter.getFont(highlighter.codeEdit.DEFAULT_NORMAL)!=lastFont) {
                            updateFont(highlighter.getFont(highlighter.codeEdit.DEFAULT_NORMAL));
                            lastFont = highlighter.getFont(highlighter.codeEdit.DEFAULT_NORMAL);
                        }
                        g2.setFont(highlighter.getFont(highlighter.codeEdit.DEFAULT_NORMAL));
                        FontMetrics fm = g2.getFontMetrics();
                        // Right-aligns the number against the right padding.
                        int x = getWidth() - getInsets().right - GUTTER_RIGHT_PADDING - fm.stringWidth(lineno);
                        // Calculate y coordinate
                        int y = getOffsetY(startOffset);
                        // The 10-pixel dot is centred horizontally and sits just above the row's
                        // baseline.
                        if( lineIsSpecial( lineNumber ))
                        {
                            g2.setColor(Color.decode("#E65665"));
                            g2.fillOval( getWidth() / 2 - 5, y - 10, 10, 10 );
                        }
                        else
                        {
                            g2.setColor( isCurrentLine(startOffset) ? highlightedLineNumberColor : unhighlightedLineNumberColor);
							g2.drawString(lineno, x, y);
                        }

                        g2.setColor( lineColour );
                        // A vertical separator runs 2 pixels in from the right edge.
                        g2.drawLine(getWidth() - 2, 0, getWidth() - 2, getHeight());
                    }


                    // Move to the next row
                    startOffset = Utilities.getRowEnd(editor, startOffset) + 1;
                }
                catch(BadLocationException e){
                    stop = true;
                }
            }
            // Only the copy made by create is disposed, so the caller's Graphics keeps its state.
            g2.dispose();
        }
        catch(Exception e){
            System.out.println("Error painting line numbers");
        }
    }

    public boolean lineIsSpecial( int lineNo )
    {
        // contains compares boxed Integers with equals, so the values themselves are matched.
        return specialLines.contains( lineNo );
    }

    public void addSpecialLine( int lineNo )
    {
        specialLines.add( lineNo );
        this.repaint();
    }

    public void removeSpecialLine( int lineNo )
    {
        // Iterating backwards lets remove(i) run without skipping the element that shifts into
        // slot i.
        for( int i = specialLines.size() - 1; i >= 0; i-- )
        {
            if( specialLines.get( i ) == lineNo )
            {
                specialLines.remove( i );
            }
        }

        this.repaint();
    }

    // Returns the line number or null if not a line
    // beginning
    private String getLineNumber(int offset) {
        // "%3d" pads to three characters, so 7 becomes "  7" and 1234 stays "1234".
        Element root = editor.getDocument().getDefaultRootElement();
        int index = root.getElementIndex(offset);
        Element line = root.getElement(index);

        return line.getStartOffset() == offset ?
                String.format("%3d", index + 1) : null;
    }


    private int getOffsetY(int offset) throws BadLocationException {
        // Baseline of the row: bottom of its bounds minus the font descent
        FontMetrics fontMetrics = editor.getFontMetrics(editor.getFont());
        int descent = fontMetrics.getDescent();
        // Uses the row's bounding box, so wrapped rows get their own y.
        Rectangle r = editor.modelToView(offset);

        return r.y + r.height - descent;
    }

    private boolean isCurrentLine( int offset )
    {
        int caretPosition = editor.getCaretPosition();
        Element root = editor.getDocument().getDefaultRootElement();

        // Both offsets map to line elements, so any offset within the caret's line counts as
        // current.
        return root.getElementIndex( offset ) == root.getElementIndex( caretPosition );
    }

    /**
     * Starts at 1 because an empty document still has one line element.
     */
    private int lastLineCount = 1;
    private void documentChanged() {
        // Runs after the current document change finishes, then resizes only if the line count
        // changed and always repaints.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int currentLineCount = editor.getDocument().getDefaultRootElement().getElementCount();
                if (currentLineCount != lastLineCount) {
                    lastLineCount = currentLineCount;
                    updateSize();
                }
                repaint();
            }
        });
    }

    public void insertUpdate(DocumentEvent e) {
        documentChanged();
    }
    public void removeUpdate(DocumentEvent e) {
        documentChanged();
    }
    public void changedUpdate(DocumentEvent e) {
        documentChanged();
    }
    /**
     * Repaints so that the highlighted number follows the caret.
     */
    public void caretUpdate(CaretEvent e) { documentChanged(); }
    public void componentResized(ComponentEvent e) {
        updateSize();
        documentChanged();
    }
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {
        updateSize();
        documentChanged();
    }
    public void componentHidden(ComponentEvent e) {}

    /**
     * Marks at or after atLine move down by linesAdded, and earlier marks stay.
     */
    private void adjustSpecialLinesForInsert(int atLine, int linesAdded) {
        for (int i = 0; i < specialLines.size(); i++) {
            int bp = specialLines.get(i);
            if (bp >= atLine) {
                specialLines.set(i, bp + linesAdded);
            }
        }
        repaint();
    }

    private void adjustSpecialLinesForDelete(int fromLine, int linesRemoved) {
        // Lines to delete: fromLine to fromLine+linesRemoved-1
        int toLine = fromLine + linesRemoved - 1;
        // Remove special lines inside the deleted range and shift the ones after it
        for (int i = specialLines.size() - 1; i >= 0; i--) {
            int bp = specialLines.get(i);
            if (bp >= fromLine && bp <= toLine) {
                specialLines.remove(i);
            } else if (bp > toLine) {
                specialLines.set(i, bp - linesRemoved);
            }
        }
        repaint();
    }


}
