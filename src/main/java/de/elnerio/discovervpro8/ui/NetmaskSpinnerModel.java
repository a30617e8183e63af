/*
 * Keeps one index into a table of netmask strings from Utils.formatNetMaskStr, where index 0 is
 * prefix 8. All setters move that index and notify listeners only on a real change.
 */
package de.elnerio.discovervpro8.ui;

import de.elnerio.discovervpro8.Utils;

import javax.swing.AbstractSpinnerModel;

/*
 * Spinner model over the netmasks for prefix lengths 8 to 30.
 * It allows incrementing / decrementing the prefix length
 * while directly showing the string representation.
 */
public class NetmaskSpinnerModel extends AbstractSpinnerModel
{
	/**
	 * Index starts at 0, so a new model shows prefix 8.
	 */
	private final String[] values = new String[23];
	private int index;
	
	
	public NetmaskSpinnerModel() {
		for(int i=8; i<=30; i++)
			values[i-8] = Utils.formatNetMaskStr(i);
	}
	
	
	public int getNetMask()
	{
		return index + 8;
	}
	
	public void setNetmask(int mask)
	{
		// Out-of-range masks are clamped: mask 32 gives 24, clamped to 22, i.e. prefix 30; mask 4
		// gives index 0, prefix 8.
		int newIndex = Math.max(0, Math.min(values.length-1, mask - 8));
		if(newIndex != index) {
			index = newIndex;
			fireStateChanged();
		}
	}
	
	
	@Override
	public Object getValue()
	{
		return values[index];
	}

	@Override
	public void setValue(Object value)
	{
		int newIndex = indexOf(value);
		if(newIndex == -1) {
			throw new IllegalArgumentException("invalid sequence element");
		}
		if(newIndex != index) {
			index = newIndex;
			fireStateChanged();
		}
	}
	
	@Override
	public Object getNextValue()
	{
		// Returning null at either end stops the spinner from stepping past prefix 30 or below
		// prefix 8.
		return index >= values.length-1 ? null : values[index + 1];
	}

	@Override
	public Object getPreviousValue()
	{
		return index <= 0 ? null : values[index - 1];
	}
	
	private int indexOf(Object obj)
	{
		for(int i=0; i<values.length; i++) {
			if(values[i].equals(obj)) {
				return i;
			}
		}
		return -1;
	}
}
