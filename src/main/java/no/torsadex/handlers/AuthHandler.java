/*
 * Base for handlers that collect a PIN typed on a GUI panel for one control, keeping the keys
 * typed so far and pushing a masked echo and status text to the GUI through subclass hooks.
 */
package no.torsadex.handlers;

import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiPanel;
import no.torsadex.gui.GuiRoot;

public abstract class AuthHandler {

	protected static final int MAX_PIN_ATTEMPTS = 3;
	public GuiRoot root;
	public GuiPanel panelDialog;
	protected String controlId;
	
	protected String pincode;
	protected int remainingPinAttempts = MAX_PIN_ATTEMPTS;
	
	public AuthHandler() {
		
	}
	
	public abstract void doGuiCommand(GuiElement.EnumGuiCommand command, String value);
	protected abstract String getStatusText();
	/**
	 * Returns one asterisk per character typed, e.g. "482" gives "***". pincode must be non-null
	 * here.
	 */
	protected String getStarMask() {
		String mask = "";
		for (int i = 0; i < pincode.length(); i++) {
			mask += "*";
		}
		return mask;
	}
	
	public abstract void notifyGuiObjects();
	
	public String getControlId() {
		return controlId;
	}

	/**
	 * Clears the typed keys, then pushes the empty mask to the GUI.
	 */
	public void resetPIN() {
		pincode = "";
		notifyGuiObjects();
	}

}
