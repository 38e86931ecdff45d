/*
 * Immutable pair of an initial text and a text size multiplier, both set once in the constructor.
 */
package de.ep0.beta.mmc;

public class ViewAttribut {
	private final String initText;
	private final int textsizeMulti;
	
	public ViewAttribut(String inittext, int textsizeMulti) {
		this.initText = inittext;
		this.textsizeMulti = textsizeMulti;
	}

	/**
	 * @return the initText
	 */
	public String getInitText() {
		return initText;
	}

	/**
	 * @return the textsizeMulti
	 */
	public int getTextsizeMulti() {
		return textsizeMulti;
	}

}
