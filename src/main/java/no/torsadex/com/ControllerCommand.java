package no.torsadex.com;

import java.util.Arrays;
import java.util.List;

import no.torsadex.Debugger;

/**
 * Class to interface all Controller commands as a std interface
 */
public class ControllerCommand {
		public static final String STATUS = "status";
		public static final String D_OBJ = "d_obj";
		public static final String NEW_STATE = "new_state";
		public static final String ALARMSTATUS = "alarmstatus";
		public static final String GET_ALARMSTATUS = "get_alarmstatus";
		public static final String SET_ALARMSTATUS = "set_alarmstatus";
		public static final String DOOR_STATUS = "door_status";
		public static final String GET_DOORSTATUS = "door_status";
		public static final String SET_VALUE = "set_value";
		public static final String SET_ENABLE = "set_enable";
		public static final String SET_MTIMER = "set_mtimer";
		public static final String SET_TIMER = "set_timer";
		public static final String TOKEN_INFO = "TokenInfo";
		/**
		 * MAX_AGE is not read in this class.
		 */
		public static final long MAX_AGE = 3000;
		public static final List<String> KNOWN_DOOR_STATUS =
				Arrays.asList("0", "1", "2", "3");
		public static final List<String> KNOWN_ALARM_STATUS =
				Arrays.asList("on", "off", "partial", "badpin");
		/**
		 * The command string
		 */
		private String command;
		/**
		 * The object the command applies to
		 */
		private String objectId;
		private Object[] values;
		private String commandLine;
		private long timeStamp;

		/**
		 * Construct a command by sending a raw command string. Use this only when the string is complicated,
		 * for instance includes spaces that cannot be handled by other constructor.
		 */
		public ControllerCommand(String commandLine) {
				// The other fields stay unset: command, objectId and values are null and timeStamp
				// is 0.
				this.commandLine = commandLine;
		}

		public ControllerCommand(String command, String objectId) {
				this(command, objectId, new Object[0]);
		}

		/**
		 * Construct a command
		 *
		 * @param command the command name, defined above
		 * @param objectId the name of object the command applies to.
		 * The commandLine is built of command, objectId and values.
		 */
		public ControllerCommand(String command, String objectId, Object... values) {
				// Example: ("set_value", "lamp1", 50) gives "set_value lamp1 50 ". The line always
				// ends with a space.
				this.command = command;
				this.objectId = objectId;
				this.values = values;
				commandLine = buildCommand(command, objectId, values);
				// Note when the command was made
				this.timeStamp = System.currentTimeMillis();
		}

		/**
		 * Build a command string from the provided command, object ID and values.
		 * Each part is followed by a space.
		 */
		protected static String buildCommand(String command, String objectId, Object... values) {
				StringBuilder sb = new StringBuilder();
				sb.append(command).append(" ").append(objectId).append(" ");
				// status and d_obj ignore any values passed.
				if (command.equals(STATUS) || command.equals(D_OBJ)) {
						// No more attributes for those commands
				} else if (values == null) {
						Debugger.e("cmd", "Expected value after command " + command);
				} else {
						for (Object value : values) {
								sb.append(value).append(" ");
						}
				}
				return sb.toString();
		}

		/**
		 * @return String Return the string representation of this Object
		 */
		@Override
		public String toString() {
				// This string is what Com sends on the connection.
				return commandLine;
		}

		/**
		 * Timestamp of when command was created
		 */
		public long getTimeStamp() {
				return timeStamp;
		}

		/** Return the ID of the object this applies to */
		public String getObjectId() {
				return objectId;
		}

		/** Return the command as a string */
		public String getCommand() {
				return command;
		}

		/** Return values applied to command */
		public Object[] getValues() {
				return values;
		}
}
