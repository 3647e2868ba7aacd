/*
 * Checks a PIN typed key by key on a panel dialog against a SHA-256 hash held in the GUI element's
 * properties. Once as many keys as the panel's alarmKeyCnt have arrived, a match runs the
 * element's Authenticated state actions. On the local check the entry is then cleared, and the
 * masked text and status message go back through the GUI root.
 */
package no.torsadex.handlers;

import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiRoot;
import no.torsadex.gui.GuiState;
import no.torsadex.smartly.R;

public class PinAuthHandler extends AuthHandler {

	private GuiElement element;
	private String statusMessage;
	
	public PinAuthHandler(GuiRoot root, String controlId, GuiElement element) {
		this.root = root;
		this.controlId = controlId;
		this.element = element;
		pincode = "";
		statusMessage = "";
	}
	
	@Override
	public void doGuiCommand(GuiElement.EnumGuiCommand command, String value) {
		// The panel is looked up on the first command and cached. If none is found the command is
		// dropped and the lookup is retried next time.
		if (panelDialog == null) {
			panelDialog = root.baseFindPanelDialogWithControlId(getControlId(), null);
		}
		if (panelDialog == null) {
			Debugger.e("auth", "Unable to find panel with controlId " + getControlId());
			return;
		}
		if (command == GuiElement.EnumGuiCommand.key) {
			// Each key value is appended as it comes, so a value of several characters counts as
			// several toward the length check.
			pincode += value;
			panelDialog.processGuiCommand(getControlId(), GuiElement.EnumGuiCommand.textEdit, 0.0, getStarMask());
			
			// With alarmKeyCnt of 4 the fourth key triggers the check; >= also covers a value that
			// pushes the length past it.
			if (pincode.length() >= panelDialog.alarmKeyCnt) {
				String enteredPin = pincode;
				statusMessage = root.guiActivity.getString(R.string.verifying_credentials);
				notifyGuiObjects();
				if (!TextUtils.isEmpty(element.url)) {
					Debugger.e("auth", "Web service authentication not yet implemented!");
				} else {
					// Use local PIN authentication
					String pinHash = Utils.sha256(enteredPin);
					// Compares the hash of the typed PIN with the stored string. A match with no
					// Authenticated state only clears the status message.
					if (pinHash.equals(element.properties)) {
						GuiState gs = element.getGuiStateForStateType(GuiState.EnumGuiStateType.Authenticated);
						if (gs != null) {
							element.doActionsForState(gs);
						}
						statusMessage = "";
					} else {
						statusMessage = root.guiActivity.getString(R.string.alarm_status_invalid_pin);
					}
					// Cleared after every local check, so the next key starts a fresh PIN.
					pincode = "";
					notifyGuiObjects();
				}
			}
		} else if (command == GuiElement.EnumGuiCommand.keyClear) {
			pincode = "";
			root.processGuiCommand(getControlId(), GuiElement.EnumGuiCommand.textEdit, 0.0, getStarMask());
		}
	}

	@Override
	public void notifyGuiObjects() {
		// Nothing is sent until doGuiCommand has resolved the panel.
		if (panelDialog != null) {
			root.processGuiCommand(getControlId(), GuiElement.EnumGuiCommand.textEdit, 0.0, getStarMask());
			root.processGuiCommand(getControlId(), GuiElement.EnumGuiCommand.textStatus, 0.0, getStatusText());
		}
	}

	@Override
	protected String getStatusText() {
		return statusMessage;
	}

}
