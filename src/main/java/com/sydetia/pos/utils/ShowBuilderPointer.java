/*
 * Callback pair with one method each for positive and negative button clicks.
 */
package com.sydetia.pos.utils;

public interface ShowBuilderPointer {

	public abstract void PositiveButtonClick();

	public abstract void NegativeButtonClick();

}
