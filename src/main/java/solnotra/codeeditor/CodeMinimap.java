/*
 * Draws a scaled outline of the owner editor's text as one rounded bar per non-blank line,
 * coloured by a rough guess at whether the line is a comment, holds a quote, or opens with a
 * keyword, plus a translucent box marking the part visible in the scroll pane. The bars are
 * rendered into a cached image that a document listener on the highlighter discards on every edit,
 * and paintComponent rebuilds it only when it is dirty or the size changed. The viewport box
 * appears only after setScrollPane has been called. Pressing or dragging on the strip moves the
 * owner to the line at the same fraction of its height.
 */
package solnotra.codeeditor;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

/**
 * Compact document preview for CodeEditorView.
 */
class CodeMinimap extends JComponent
{
	/**
	 * Used as preferred, minimum and maximum width; the height follows the layout.
	 */
	private static final int MINIMAP_WIDTH = 90;
	private static final int LINE_HEIGHT = 2;
	private static final int LINE_GAP = 1;
	private static final int LEFT_PADDING = 6;
	private static final int RIGHT_PADDING = 8;

	CodeEditorView owner;
	private BufferedImage cachedPreview;
	/**
	 * Starts true so the first paint builds the preview.
	 */
	private boolean dirty = true;
	private JScrollPane scrollPane;

	CodeMinimap(SyntaxHighlighter mainSyntax, CodeEditorView owner)
	{
		super();
		setPreferredSize(new Dimension(MINIMAP_WIDTH, 1));
		setMinimumSize(new Dimension(MINIMAP_WIDTH, 1));
		setMaximumSize(new Dimension(MINIMAP_WIDTH, Integer.MAX_VALUE));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setOpaque(true);
		setVisible(false); // hidden until enabled

		this.owner = owner;

		// Any insert, removal or attribute change discards the cached preview.
		mainSyntax.addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { markDirty(); }

			@Override
			public void removeUpdate(DocumentEvent e) { markDirty(); }

			@Override
			public void changedUpdate(DocumentEvent e) { markDirty(); }
		});

		MouseAdapter mouseHandler = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				jumpToPosition(e.getY());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				jumpToPosition(e.getY());
			}
		};
		// The same adapter serves as both listeners, so a press and each drag step jump to the
		// line under the pointer.
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	void setScrollPane(JScrollPane scrollPane)
	{
		this.scrollPane = scrollPane;
		if (scrollPane != null && scrollPane.getViewport() != null)
		{
			// Scrolling only repaints the marker; the cached bars stay valid because the text has
			// not changed.
			scrollPane.getViewport().addChangeListener(e -> repaint());
		}
	}

	void markDirty()
	{
		dirty = true;
		cachedPreview = null;
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			// Dark colours need the look-and-feel to be available, its dark mode on and the
			// owner's own flag set.
			boolean dark = CodeEditorView.isBalfLafAvailable() && BalfLafManager.getInstance().isDarkModeEnabled() && owner.darkModeEnabled;
			Color bg = dark ? new Color(33, 38, 46) : new Color(245, 247, 250);
			Color border = dark ? new Color(65, 70, 78) : new Color(218, 224, 230);

			g2.setColor(bg);
			g2.fillRect(0, 0, getWidth(), getHeight());

			// Rebuilt when the text changed or the component size no longer matches the cached
			// image.
			if (dirty || cachedPreview == null || cachedPreview.getWidth() != getWidth() || cachedPreview.getHeight() != getHeight())
			{
				rebuildPreview(dark);
			}

			if (cachedPreview != null)
			{
				g2.drawImage(cachedPreview, 0, 0, null);
			}

			paintViewportMarker(g2, dark);

			g2.setColor(border);
			g2.drawLine(0, 0, 0, getHeight());
		}
		finally
		{
			g2.dispose();
		}
	}

	private void rebuildPreview(boolean dark)
	{
		int width = Math.max(1, getWidth());
		int height = Math.max(1, getHeight());
		cachedPreview = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = cachedPreview.createGraphics();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			String text = owner.getText();
			// Limit -1 keeps trailing empty strings, so text ending in a line break counts its
			// final empty line.
			String[] lines = text.split("\\R", -1);
			int totalLines = Math.max(1, lines.length);
			int usableHeight = Math.max(1, height - 8);
			// The pitch never drops below 1, so with more lines than usable pixels the later bars
			// fall below the image and are not seen.
			double linePitch = Math.max(1.0, (double) usableHeight / totalLines);

			Color normal = dark ? new Color(125, 137, 150) : new Color(130, 140, 150);
			Color comment = dark ? new Color(84, 94, 104) : new Color(175, 182, 190);
			Color string = dark ? new Color(94, 150, 106) : new Color(65, 150, 75);
			Color keyword = dark ? new Color(180, 110, 145) : new Color(155, 75, 135);

			int maxLineLength = 1;
			for (String line : lines)
			{
				maxLineLength = Math.max(maxLineLength, line.length());
			}

			// Space for the widest bar, at least 8; at the 90-pixel width it is 76.
			int maxWidth = Math.max(8, width - LEFT_PADDING - RIGHT_PADDING);
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				String trimmed = line.trim();
				if (trimmed.isEmpty())
				{
					continue;
				}

				// The checks run in this order, so a comment line containing quotes is still
				// coloured as a comment.
				if (trimmed.startsWith("//") || trimmed.startsWith("#") || trimmed.startsWith("/*") || trimmed.startsWith("*"))
				{
					g2.setColor(comment);
				}
				else if (trimmed.contains("\"") || trimmed.contains("'"))
				{
					g2.setColor(string);
				}
				else if (looksLikeKeywordLine(trimmed))
				{
					g2.setColor(keyword);
				}
				else
				{
					g2.setColor(normal);
				}

				int y = 4 + (int) Math.round(i * linePitch);
				// Bars are at most 2 pixels thick, and only 1 pixel when the pitch is 1.
				int thickness = Math.max(1, Math.min(LINE_HEIGHT, (int) Math.ceil(linePitch)));
				// Width is proportional to the longest line: 20 characters against a longest of 80
				// gives round(0.25 * 76) = 19 pixels, with a floor of 4.
				int barWidth = Math.max(4, (int) Math.round(((double) line.length() / maxLineLength) * maxWidth));
				g2.fillRoundRect(LEFT_PADDING, y, barWidth, thickness, 2, 2);
			}
		}
		finally
		{
			g2.dispose();
		}
		// Cleared only after a full rebuild, so the next paint reuses the image.
		dirty = false;
	}

	private boolean looksLikeKeywordLine(String line)
	{
		return line.startsWith("if ")
			|| line.startsWith("if(")
			|| line.startsWith("for ")
			|| line.startsWith("for(")
			|| line.startsWith("while ")
			|| line.startsWith("while(")
			|| line.startsWith("function ")
			|| line.startsWith("class ")
			|| line.startsWith("structure ")
			|| line.startsWith("return ")
			|| line.startsWith("define ")
			|| line.startsWith("set ");
	}

	private void paintViewportMarker(Graphics2D g2, boolean dark)
	{
		// No marker before a scroll pane is set or while the editor has no height.
		if (scrollPane == null || scrollPane.getViewport() == null || owner.getEditorPane().getHeight() <= 0)
		{
			return;
		}

		JViewport viewport = scrollPane.getViewport();
		Rectangle viewRect = viewport.getViewRect();
		// Maps editor pixels to strip pixels: a 400-pixel strip over a 2000-pixel editor gives
		// scale 0.2, so a view at y 500 and 600 high becomes a box at y 100, 120 high.
		double scale = (double) getHeight() / Math.max(1, owner.getEditorPane().getHeight());
		int y = (int) Math.round(viewRect.y * scale);
		// The box is at least 18 pixels tall and is clamped to stay inside the strip.
		int h = Math.max(18, (int) Math.round(viewRect.height * scale));
		y = Math.max(0, Math.min(y, getHeight() - h));

		Color fill = dark ? new Color(255, 255, 255, 35) : new Color(80, 110, 145, 35);
		Color outline = dark ? new Color(255, 255, 255, 90) : new Color(80, 110, 145, 90);

		g2.setColor(fill);
		g2.fillRoundRect(3, y, getWidth() - 6, h, 8, 8);
		g2.setColor(outline);
		g2.drawRoundRect(3, y, getWidth() - 6, h, 8, 8);
	}

	private void jumpToPosition(int mouseY)
	{
		Element root = owner.getEditorPane().getDocument().getDefaultRootElement();
		int totalLines = Math.max(1, root.getElementCount());
		// Clamped so dragging above or below the strip goes to the first or last line.
		double ratio = (double) mouseY / Math.max(1, getHeight());
		ratio = Math.max(0.0, Math.min(1.0, ratio));
		int line = 1 + (int) Math.round(ratio * (totalLines - 1));
		owner.goToLine(line);
		repaint();
	}
}
