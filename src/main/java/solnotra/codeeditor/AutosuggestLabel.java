package solnotra.codeeditor;

import java.awt.Color;

import javax.swing.JLabel;

class AutosuggestLabel extends JLabel
{
	/**
	 * Kept so a caller can restore the label's original colour after changing its foreground;
	 * setActive itself never touches the colour.
	 */
	private final Color initialColor;
	private boolean active = false;
	
	/**
	 * Creates an instance of this class
	 * 
	 * @param suggestion the text for the label
	 * @param c the initial foreground colour
	 */
	public AutosuggestLabel(String suggestion, Color c)
	{
		super(suggestion);
		this.initialColor = c;
		this.setForeground(c);
	}

	/**
	 * Gets the initial colour for the object
	 *
	 * @return the initial colour
	 */
	public Color getInitialColor()
	{
		return initialColor;
	}
	
	/**
	 * Sets the active state for this object
	 * 
	 * @param active the new active state
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	/**
	 * Gets the active state for this object
	 * 
	 * @return the active state
	 */
	public boolean isActive()
	{
		return active;
	}
	
	
}
