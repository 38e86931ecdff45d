/*
 * Holder for two texts, one for the enabled and one for the disabled state, plus a text size
 * multiplier and a checked flag that starts false. The texts and the multiplier are fixed at
 * construction; only the flag changes, through setChecked.
 */
package de.ep0.beta.mmc;

public class MultipleTextView { 
	private final String enabledInitText;
	private final String disabledInitText;
	private boolean isChecked = false;
	private final int textsizeMulti;
	
	public MultipleTextView(String enabledInitText, String disabledInitText,
				int textsizeMulti) {
		this.enabledInitText = enabledInitText;
		this.disabledInitText = disabledInitText;
		this.textsizeMulti = textsizeMulti;
	}

	/**
	 * @return the enabledInitText
	 */
	public String getEnabledInitText() {
		return enabledInitText;
	}

	/**
	 * @return the disabledInitText
	 */
	public String getDisabledInitText() {
		return disabledInitText;
	}

	/**
	 * @return the textsizeMulti
	 */
	public int getTextsizeMulti() {
		return textsizeMulti;
	}

	/**
	 * @param isChecked the isChecked to set
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * @return the isChecked
	 */
	public boolean isChecked() {
		return isChecked;
	}
	
}
