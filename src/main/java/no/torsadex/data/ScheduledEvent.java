/*
 * Holds one scheduled event and drives its reminder on a shared single-thread scheduler.
 * scheduleAlarm computes a delay that ends reminderOffsetMins before the event starts and queues a
 * task through setAlarm, which cancels any task already pending. When the task runs, it checks
 * isAlarmFired against lastAlarmFiredUtc, shows the text built by getMessage through ComService,
 * then asks getEventTime for the next occurrence and schedules itself again. Recurring events need
 * parseRecurrence to have filled recurrence from the JSON in recurrenceSpec first; otherwise only
 * beginTimeUtc is considered.
 */
package no.torsadex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

public class ScheduledEvent {
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm" );
	
	/**
	 * One thread serves every instance, so alarms for all events run one after another, never at
	 * the same time.
	 */
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );
	
	public String scheduleItemId;
	
	public String title;
	public String description;
	
	public int type;
	public int importance;
	
	public Date beginTimeUtc;
	public Date endTimeUtc;
	public Date expiryTimeUtc;
	
	public EventRecurrence recurrence;
	public String recurrenceSpec;
	
	public String locationResourceId;

	public int reminderOffsetMins;
	
	/**
	 * Time this reminder was last shown; isAlarmFired compares it with the next reminder time so
	 * the same reminder is not shown twice.
	 */
	public Date lastAlarmFiredUtc;
	
	private ScheduledFuture alarmFuture;
	
	
	public ScheduledEvent() {
		
	}
	
	
	
	
	
	/**
	 * Keeps at most one pending alarm per event: the previous future is cancelled, interrupting it
	 * if it is running, before the new one is stored; passing null only cancels.
	 */
	public void setAlarm( ScheduledFuture newAlarm ) {
		if( alarmFuture != null ) {
			Debugger.s( "Cancel alarm for " + this );
			alarmFuture.cancel( true );
		}
		if( newAlarm != null )
			Debugger.s( "Trigger new alarm in " + newAlarm.getDelay( TimeUnit.SECONDS ) + " seconds for " + this );
		alarmFuture = newAlarm;
	}
	
	
	
	public Date getEventTime( Date afterThisDate ) {
		if( afterThisDate == null )
			afterThisDate = new Date();
		// Searching from one duration earlier keeps an event in progress: a 60-minute event that
		// began at 10:00 is still found at 10:30, because the search starts at 9:30.
		Date dateToLookFrom = new Date( afterThisDate.getTime() - getDurationMillis() );
		
		Debugger.s( "Find first event after " + dateToLookFrom );
		
		Date eventTime = null;
		// A non-recurring event that started before the search point yields null.
		if( recurrence != null ) 
			eventTime = recurrence.getNextRecurrence( beginTimeUtc, dateToLookFrom );
		else if( beginTimeUtc.after( dateToLookFrom ) )
			eventTime = beginTimeUtc;
		Debugger.s( "Event starts at " + eventTime );
		return eventTime;
	}
	
	public Message getMessage( Date eventTime ) {
		Message message = new Message( scheduleItemId + "-M" );
		
		message.setMessageType( Message.MessageType.Reminder );
		message.setPlaySpeech( Global.getPreferences().getBoolean( "tts", true ) );
		message.setSubject( title );
		
		String timeInfo;
		// Events that started more than 30 seconds ago are reported with their local clock time;
		// later ones with the minutes left.
		Date dateSafetyMargin = new Date( System.currentTimeMillis() - 30000 );
		Resources r = Global.getContext().getResources();
		
		String eventName = r.getString( R.string.message_reminder_body, description != null ? description : r.getString( R.string.message_reminder_description_placeholder ) );
		if( dateSafetyMargin.after( eventTime ) ) {
			// the event has already started: state its start time
			timeFormat.setTimeZone( TimeZone.getDefault() );
			
			timeInfo = r.getString( R.string.message_reminder_at_x, timeFormat.format( eventTime ) );
			timeInfo = eventName + " " + timeInfo;
		} else {
			// minutes until the event, capped at the reminder offset
			int offset = (int)( eventTime.getTime() - System.currentTimeMillis() ) / ( 60 * 1000 );
			offset = Math.min( offset, reminderOffsetMins ); 
			if( offset == 1 )
				timeInfo = r.getString( R.string.message_reminder_in_one );
			else if( offset > 0 )
				timeInfo = r.getString( R.string.message_reminder_in_x, Integer.toString( offset ) );
			else
				timeInfo = r.getString( R.string.message_reminder_now );

			timeInfo = eventName + " " + timeInfo;
		}
		message.setBody( timeInfo );
		
		return message;
	}
	
	/**
	 * An explicit expiry wins; a one-off event expires when its end passes; a recurring event
	 * without expiry, or a one-off without an end, never expires.
	 */
	public boolean isExpired() {
		Date now = new Date( System.currentTimeMillis() );
		if( expiryTimeUtc != null )
			return expiryTimeUtc.before( now );
		else if( recurrence == null && endTimeUtc != null )
			return endTimeUtc.before( now );
		else
			return false;
	}
	
	
	public EventRecurrence parseRecurrence() {
		// Parses only while recurrence is still null, with UpperCamelCase JSON names mapped onto
		// EventRecurrence fields; the lookup that follows only logs the next occurrence.
		if( !TextUtils.isEmpty( recurrenceSpec ) && recurrence == null ) {
			Gson gson = new GsonBuilder()
				.setFieldNamingPolicy( FieldNamingPolicy.UPPER_CAMEL_CASE )
				.create();
			Debugger.s( "Parse recurrence spec " + recurrenceSpec );
			recurrence = gson.fromJson( recurrenceSpec, EventRecurrence.class );
		}
		if( recurrence != null ) {
			Date next = recurrence.getNextRecurrence( beginTimeUtc, null );
			if( next != null )
				Debugger.s( "Next recurrence: " + dateTimeFormat.format( next ) );
			else
				Debugger.e( "message", "Next recurrence null" ); 
		}
		return recurrence;
	}
	
	
	
	public void scheduleAlarm( final Date alarmTime ) {
		if( alarmTime == null ) {
			Debugger.e( "message", "Asked to schedule a null alarm!" );
			return;
		}
		Runnable alarm = new Runnable() {
			@Override
			public void run() {
				Debugger.s( "ALARM: " + ScheduledEvent.this );
				if( !isAlarmFired() ) {
					setAlarmFired();
					ComService.getInstance().displayMessage( getMessage( alarmTime ) );
				}
				// look for the next occurrence after this one has ended
				Date dateToLookFrom = new Date( alarmTime.getTime() + getDurationMillis() + 60 * 1000 );
				Debugger.s( "Alarm fired, search for a new event after " + dateToLookFrom );
				Date nextTime = getEventTime( dateToLookFrom );
				if( nextTime != null ) {
					Debugger.s( "Alarm fired, next event: " + nextTime );
					scheduleAlarm( nextTime );
				}
			}
		};
		
		// For example, a start 30 minutes away with a 10-minute offset waits 20 minutes; a
		// reminder time already past is clamped to 0 and runs at once.
		long diff = Math.max( 0, alarmTime.getTime() - reminderOffsetMins * 60 * 1000 - System.currentTimeMillis() );
		Debugger.s( "New event, register alarm in " + diff + " milliseconds" );
		setAlarm( executor.schedule( alarm, diff, TimeUnit.MILLISECONDS ) );
	}
	
	@Override
	public String toString() {
		dateTimeFormat.setTimeZone( TimeZone.getDefault() );
		StringBuilder sb = new StringBuilder();
		sb.append( title ).append( ": " ).append( description )
			.append( " from " ).append( dateTimeFormat.format( beginTimeUtc ) )
			.append( " to " ).append( endTimeUtc == null ? null : dateTimeFormat.format( endTimeUtc ) )
			.append( ". Reminder: " ).append( reminderOffsetMins );
		return sb.toString();
	}
	
	private long getDurationMillis() {
		// Zero when there is no end time, so open-ended events count as instantaneous in the
		// searches above.
		return ( endTimeUtc == null ) ? 0 : endTimeUtc.getTime() - beginTimeUtc.getTime();
	}
	/**
	 * For a next start of 10:00 and a 15-minute offset, a reminder shown at 9:50 counts as fired,
	 * one shown at 9:40 does not; a one-off event that has passed is measured against
	 * beginTimeUtc.
	 */
	public boolean isAlarmFired() {
		if( lastAlarmFiredUtc == null ) {
			Debugger.s( "No previous alarm fired for " + this );
			return false;
		}
		
		Date nextTime = getEventTime( null );
		if( nextTime == null ) {
			// a non-recurring event that has exceeded its time
			nextTime = beginTimeUtc;
		}
		
		int margin = 0; // only trigger an alarm query by the system within this margin of the actual alarm
		Date nextReminderAt = new Date( nextTime.getTime() - reminderOffsetMins * 60 * 1000 + margin );
		Debugger.s( "An alarm was fired for " + this + " at " + lastAlarmFiredUtc + ", next reminder at " + nextReminderAt );
		return !lastAlarmFiredUtc.before( nextReminderAt );
	}
	
	public void setAlarmFired() {
		lastAlarmFiredUtc = new Date();
		Debugger.s( "Set alarm fired for " + this + " at " + lastAlarmFiredUtc );
	}
}
