package cn.gx189.esurfing.travel.view.slipbutton;

/**
 * Told when the user switches a SlipButton.
 */
public interface OnChangedListener {
	void OnChanged(boolean CheckState);
}
