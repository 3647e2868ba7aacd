/*
 * Shows a date picker and a time picker from an inflated layout and keeps one Calendar in step
 * with what the user picks. The constructor starts the calendar at the current UTC time shifted by
 * Global.getUtcOffset() plus three days, and the picker listeners write changes into it. A save
 * command converts the calendar to controller seconds and sends it as set_timer. processCmd does
 * the reverse for a reply and moves the pickers to the received time.
 */
package no.torsadex.gui.drawing;

import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.GuiElement;
import no.torsadex.smartly.R;

/**
 * Date and time picker for a timer element
 */
public class GuiDateTimeView extends GuiBaseView implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener
{
	private TimePicker timePicker;
	private DatePicker datePicker;
	
	/**
	 * Holds the chosen moment; the listeners change its fields and setDateTime replaces it.
	 */
	private Calendar calendar;
	
	private GuiElement element;
	
	
	/**
	 * The implicit no-arg base constructor runs first, so no RelativeLayout or touch listener is
	 * created and both guiBase and contentView are assigned here.
	 */
	public GuiDateTimeView(GuiElement element) 
	{
		// The base class works on guiBase, so it is set to the element too
		this.element = element;
		this.guiBase = element;
		
		calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The offset is added in milliseconds so the UTC fields read as local time; with an offset
		// of 3600000 ms, 10:00 UTC shows as 11:00.
		calendar.setTimeInMillis(calendar.getTimeInMillis() + Global.getUtcOffset());
		
		calendar.add(Calendar.DATE, 3);

		contentView = Global.getCurrentActivity().getLayoutInflater().inflate(R.layout.layout_datetimepicker, null);
				
		// init date picker
		datePicker = (DatePicker)contentView.findViewById(R.id.datePicker);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

		// init time picker
		timePicker = (TimePicker) contentView.findViewById(R.id.timePicker);
		
		// Follows the device's 12/24-hour setting.
		timePicker.setIs24HourView( DateFormat.is24HourFormat(Global.getContext()));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		timePicker.setOnTimeChangedListener(this);
	}
	
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
	{
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}
	
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		// Changes only the date fields; the hour and minute chosen earlier stay.
		calendar.set(year, monthOfYear, dayOfMonth);
	}
	
	private synchronized void setDateTime(Calendar calendar) 
	{
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		
		this.calendar = calendar;
	}
	
	@Override
	public void doGuiCommand(GuiElement.EnumGuiCommand command, String value)
	{
		// Only save is handled. A calendar at Unix second 315536400 is sent as 3600.
		if (command == GuiElement.EnumGuiCommand.save)
		{
			// Controller timestamps are seconds since 1980-01-01 (315532800 s after the Unix epoch)
			ControllerCommand cmd = new ControllerCommand("set_timer", element.matchId, 0, 0, (calendar.getTimeInMillis() / 1000 - Global.TEN_YEARS_SECONDS));
			element.sendCommand(cmd);
			
		}
	}
	
	/**
	 * 
	 * Updates the pickers from a set_timer reply: field 4 is the active flag, field 8 the controller timestamp
	 * @param cmd
	 */
	public void processCmd(String[] cmd)
	{
		// Needs at least nine fields with the active flag "1"; otherwise the pickers stay as they
		// are. A non-numeric cmd[8] throws NumberFormatException.
		if (cmd.length > 8 && "1".equals(cmd[4]))
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			
			// The reverse of the save conversion: 3600 becomes (3600 + TEN_YEARS_SECONDS) * 1000
			// ms. No UTC offset is added here, unlike in the constructor.
			calendar.setTimeInMillis(( Long.parseLong(cmd[8]) + Global.TEN_YEARS_SECONDS) * 1000);
			
			setDateTime(calendar);
		}
	}
}
