/*
 * Holds the PIN handlers created for GUI elements and finds the one that belongs to a control id.
 */
package no.torsadex.handlers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.torsadex.gui.GuiElement;

public class AuthenticatorCollection implements Iterable<AuthHandler> {

	private List<AuthHandler> handlers = new ArrayList<AuthHandler>();
	
	public AuthenticatorCollection() {
		
	}

	/**
	 * Case-insensitive linear search returning the first handler added with a matching id, or null
	 * if none matches. Every stored handler needs a non-null control id.
	 */
	public AuthHandler getHandlerForControlId(String controlId) {
		for (AuthHandler ah : handlers) {
			if (ah.getControlId().equalsIgnoreCase(controlId)) {
				return ah;
			}
		}
		return null;
	}

	public void addAuthenticator(GuiElement element) {
		// Each call adds a new PinAuthHandler, even when one exists for the same id; lookups then
		// keep returning the older one.
		handlers.add(new PinAuthHandler(element.root, element.id, element));
	}

	@Override
	public Iterator<AuthHandler> iterator() {
		return handlers.iterator();
	}
	
}
