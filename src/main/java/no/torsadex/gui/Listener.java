/*
 * A non-drawing element that watches its matchId by requesting its current status and, when a
 * command for it arrives, runs the actions of each matching state and deactivates the others.
 */
package no.torsadex.gui;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;

import org.xmlpull.v1.XmlPullParser;

public class Listener extends GuiElement {

	Listener(final Container parent, final XmlPullParser xpp) {
		super(parent, xpp);		
	}

	@Override
	public void sendRefresh() {
		if(matchId!=null) {
			Debugger.d(GuiElement.TAG, this+" send refresh for matchid "+matchId);
			final GuiState st=getGuiStateForMatchType(GuiState.EnumGuiStateMatchType.ARRAY_INDEX);
			ControllerCommand cmd;
			// An ARRAY_INDEX state with a matchValue switches the request from "status" to
			// "d_obj".
			if(st!=null && st.matchValue!=null && st.matchType==GuiState.EnumGuiStateMatchType.ARRAY_INDEX) {
				cmd = new ControllerCommand("d_obj", matchId);
			} else {
				cmd = new ControllerCommand("status", matchId);
			}
			sendCommand(cmd);
		}
	}

	@Override
	public void processTCPcommand(final String[] tokens) {
		Debugger.d(GuiElement.TAG, "Process command "+Utils.arrayToString(tokens));
		// Shorter token arrays are ignored, so the value token read by isMatch always exists;
		// several states may match the same command.
		if(tokens.length>CMD_VALUE) {
			for( final GuiState st : stateList) {				
				if(st.isMatch(tokens)) {
					Debugger.d(GuiElement.TAG, "State "+st+" matches "+Utils.arrayToString(tokens));
					doActionsForState(st);					
				} else {
					st.setInactive();
				}
			}
		}
	}

	@Override
	public void drawView() {
	}


}
