package solnotra.ui.components;

import javax.swing.JScrollPane;

/**
 * The project's scroll pane for its Swing editors.
 */
public class BalfScrollbarPane extends JScrollPane
{
}
