package com.privitra;

/**
* Simple key/value pair representing a label and its associated index.
*/
public final class NameIndex {
	/** The label text. */
	public String label;

	/** The index associated with the label. */
	public int index;

	/**
	 * Constructs a NameIndex mapping.
	 * @param labelText the label
	 * @param channelIndex the associated index
	 */
	public NameIndex(String labelText, int channelIndex) {
		// Both values are stored as given, with no check for a null label.
		this.label = labelText;
		this.index = channelIndex;
	}
}
