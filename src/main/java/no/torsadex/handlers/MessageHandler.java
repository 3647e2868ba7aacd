/*
 * Keeps alert messages pushed to the app, stored as JSON in the message list file, and alarms for
 * scheduled events, keyed by schedule item id and held only in memory. The single lazily created
 * instance loads the list at construction. Every save first drops expired messages, then rewrites
 * the file. Alerts are parsed with Gson, whose dates use a shared UTC formatter, shown through
 * ComService if new, then saved. Schedule commands BEGIN, ADD, REM and END arrive as text with
 * optional JSON and update the event map and its alarms.
 */
package no.torsadex.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import no.torsadex.Debugger;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.data.Message;
import no.torsadex.data.ScheduledEvent;
import no.torsadex.services.ComService;
import no.torsadex.smartly.utils.StreamUtility;

public class MessageHandler {

	private static MessageHandler instance;
	private ArrayList<Message> messages;
	private Gson gson;
	private boolean scheduleUpdating;
	private HashMap<String, ScheduledEvent> scheduledEvents;
	/**
	 * Shared by the converter and every instance. The constructor sets its zone to UTC, so dates
	 * are read and written as UTC once the handler exists.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static MessageHandler getInstance() {
		if (instance == null) {
			instance = new MessageHandler();
		}
		return instance;
	}

	public static class DateTypeConverter implements JsonDeserializer<Date>, JsonSerializer<Date> {

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(dateFormat.format(src));
		}

		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			Date date = null;
			try {
				// An empty string maps to null. Text that does not fit the pattern falls back to a
				// plain Gson parse of the same element.
				date = json.getAsString().length() == 0 ? null : dateFormat.parse(json.getAsString());
			} catch (ParseException e) {
				Debugger.e("message", "Unable to parse date " + json.getAsString());
				date = new Gson().fromJson(json, Date.class);
			}
			return date;
		}
	}

	private MessageHandler() {
		// Setting the zone here changes the static formatter for every later use, including the
		// converter's.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, new DateTypeConverter()).create();
		try {
			String json = StreamUtility.streamToString(Global.getFh().readFromFile(FileHandler.FileName.MESSAGELIST, null));
			if (json != null && json.length() > 0) {
				messages = gson.fromJson(json, new TypeToken<ArrayList<Message>>() {}.getType());
				// Rewrites the file right after loading, which also prunes messages that expired
				// while stored.
				saveMessages();
			}
		} catch (Exception e) {
			Debugger.e("message", "Couldn't read message list from file");
		}
		// A missing, empty or unreadable file, or a failed parse, leaves an empty list.
		if (messages == null) {
			Debugger.e("message", "Create empty message list");
			messages = new ArrayList<>();
		}
		scheduledEvents = new HashMap<>();
	}

	private boolean containsMessage(Message message) {
		for (Message m : messages) {
			if (m.getMessageId().equals(message.getMessageId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every message whose expiry lies before now, then writes the rest. Each message must
	 * carry an expiry time.
	 */
	private void saveMessages() {
		Date now = new Date(System.currentTimeMillis());
		Iterator<Message> iter = messages.iterator();
		while (iter.hasNext()) {
			Message m = iter.next();
			if (m.getExpiryTimeUtc().before(now)) {
				iter.remove();
			}
		}

		String json = gson.toJson(messages);
		Global.getFh().writeToFile(FileHandler.FileName.MESSAGELIST, null, json);
	}

	public void processMessage(String text) {
		Message message = null;
		try {
			message = gson.fromJson(text, Message.class);
			// Reads the "tts" preference, default true, on arrival. A null result from Gson makes
			// this line throw, and the message is then dropped as undeserializable.
			message.setPlaySpeech(Global.getPreferences().getBoolean("tts", true));
		} catch (Throwable e) {
			Debugger.e("message", "Couldn't deserialize message from " + text);
		}
		if (message != null) {
			Date now = new Date(System.currentTimeMillis());

			// Every incoming message is stored as an alert, whatever type its JSON carried.
			message.setMessageType(Message.MessageType.Alert);
			// Accepted only if not yet expired and its id is not already stored. The list is saved
			// either way, which also prunes expired entries.
			if (message.getExpiryTimeUtc().after(now) && !containsMessage(message)) {
				messages.add(message);
				ComService.getInstance().displayMessage(message);
			} else {
				Debugger.e("message", "Ignore expired or known message " + message);
			}
			saveMessages();
		}
	}

	public void processScheduledEvent(String text) {
		String jsonPart = null;
		String commandPart = text;
		ScheduledEvent event = null;
		// Splits at the first brace, so "ADD{...}" gives the command "ADD" and the JSON event. A
		// brace at index 0 leaves no command, so nothing is parsed and no branch below matches.
		int idx = text.indexOf("{");
		if (idx > 0) {
			jsonPart = text.substring(idx);
			commandPart = text.substring(0, idx);
			try {
				event = gson.fromJson(jsonPart, ScheduledEvent.class);
				// If Gson fails, event stays null and the ADD branch does nothing.
				event.parseRecurrence();
			} catch (Throwable e) {
				e.printStackTrace();
				Debugger.e("message", "Couldn't deserialize ScheduleItem from " + jsonPart + ": " + e.getMessage());
			}
		}

		if (commandPart.startsWith("BEGIN")) {
			// BEGIN cancels the alarm of every known event but keeps the events in the map.
			for (ScheduledEvent ae : scheduledEvents.values()) {
				ae.setAlarm(null);
			}
			scheduleUpdating = true;
		} else if (commandPart.startsWith("END")) {
			scheduleUpdating = false;
		} else if (commandPart.startsWith("ADD")) {
			if (event != null && !event.isExpired()) {
				ScheduledEvent e = scheduledEvents.get(event.scheduleItemId);
				if (e != null) {
					e.setAlarm(null);
					// When the stored event with this id already fired and has the same begin
					// time, the replacement inherits that fired state.
					if (e.isAlarmFired() && e.beginTimeUtc.equals(event.beginTimeUtc)) {
						event.setAlarmFired();
					}
				}
				event.scheduleAlarm(event.getEventTime(null));
				// The new event replaces any previous one under the same id.
				scheduledEvents.put(event.scheduleItemId, event);
			}
		} else if (commandPart.startsWith("REM")) {
			// The id starts after four characters, e.g. "REM 17" gives "17". Shorter commands are
			// ignored, as are unknown ids.
			if (commandPart.length() > 4) {
				String id = commandPart.substring(4);
				ScheduledEvent ae = scheduledEvents.get(id);
				if (ae != null) {
					ae.setAlarm(null);
					scheduledEvents.remove(ae.scheduleItemId);
				}
			}
		}
	}

	/**
	 * Returns the earliest unread message in stored order, or null when all are read.
	 */
	public Message getFirstUnread() {
		for (Message m : messages) {
			if (!m.isReadByUser()) return m;
		}
		return null;
	}

	/**
	 * Marks every message with this id as read, then saves, which also drops expired ones.
	 */
	public void notifyMessageRead(String messageId) {
		for (Message m : messages) {
			if (m.getMessageId().equals(messageId)) {
				m.setReadByUser(true);
			}
		}
		saveMessages();
	}

	public String messageToJson(Message message) {
		return gson.toJson(message);
	}

}
