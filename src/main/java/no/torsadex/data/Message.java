/*
 * Holds one alert or reminder message with its sender, recipient, subject, body and creation and
 * expiry times, and turns its text into a speech-service URL. Getters fill in defaults lazily and
 * store them back: a missing type becomes Alert and a missing expiry becomes the latest
 * representable date.
 */
package no.torsadex.data;

import android.net.Uri;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Message {
	public enum MessageType {
		Alert,
		Reminder
	}

	/**
	 * Every instance shares this formatter. toString sets it to the device's default time zone
	 * before each use, so creation times print in local time.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public String messageId;
	public MessageType messageType;
	public boolean playSound; // play sound when message is shown
	public boolean playSpeech; // speak body text when message is shown
	public boolean readByUser;
	public String sender;
	public Date creationTimeUtc;
	public Date expiryTimeUtc;
	public String recepient;
	public String subject;
	public String body;
	public String bodySoundUri;

	public Message(String messageId) {
		this.messageId = messageId;
		// The creation time is the moment of construction unless setCreationTimeUtc replaces it.
		creationTimeUtc = new Date(System.currentTimeMillis());
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public MessageType getMessageType() {
		if (messageType == null)
			messageType = MessageType.Alert;
		return messageType;
	}

	public void setPlaySound(boolean playSound) {
		this.playSound = playSound;
	}

	public boolean isPlaySound() {
		return playSound;
	}

	public void setPlaySpeech(boolean playSpeech) {
		this.playSpeech = playSpeech;
	}

	public void setReadByUser(boolean readByUser) {
		this.readByUser = readByUser;

	}

	public boolean isReadByUser() {
		return readByUser;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setCreationTimeUtc(Date creationTime) {
		this.creationTimeUtc = creationTime;
	}

	public void setExpiryTimeUtc(Date expiryTime) {
		this.expiryTimeUtc = expiryTime;
	}

	public Date getExpiryTimeUtc() {
		if (expiryTimeUtc == null) {
			// Long.MAX_VALUE milliseconds lies after any real time, so a message without an expiry
			// compares as never expiring.
			expiryTimeUtc = new Date( Long.MAX_VALUE );
		}
		return expiryTimeUtc;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRecepient(String recepient) {
		this.recepient = recepient;
	}

	public void setSubject(String text) {
		this.subject = text;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		dateFormat.setTimeZone( TimeZone.getDefault() );
		return dateFormat.format(creationTimeUtc) + ": <" + sender + "> [" + subject + "] " + body;
	}

	public String getBodySoundUri() {
		// With speech off this returns null, even when bodySoundUri has been set.
		if (!playSpeech) {
			return null;
		}

		if (bodySoundUri != null) {
			return bodySoundUri;
		}

		// Subject and body are joined with ": " only when both are present, and newlines in the
		// body become spaces. For example, subject "Door" and body "Open\nnow" give "Door: Open
		// now".
		StringBuffer sb = new StringBuffer();
		if( subject != null ) {
			sb.append( subject );
		}

		if( body != null ) {
			if( sb.length() > 0 ) {
				sb.append(": ");
			}

			sb.append( body.replace("\n", " ") );
		}

		// NO_WRAP keeps line breaks out of the encoded text inside the URL, and its '+', '/' and '='
		// are escaped there. The bytes use the platform default charset.
		return "https://voice.example/voice.php?vol=100&lang=no&text="
				+ Uri.encode( Base64.encodeToString( sb.toString().getBytes(), Base64.NO_WRAP ) );

	}
}
