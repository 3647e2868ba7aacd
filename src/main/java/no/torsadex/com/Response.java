package no.torsadex.com;

/**
 * Encapsulate the result of any command sent to controller. Includes Error Code and result.
 */
public class Response {

		/** Set when a command call to Webserver fails for any reason */
		public static final int FLAG_WEBSERVICE_FAILED = 1;
		/** State flags, see FLAG_WEBSERVICE_FAILED */
		public int stateFlags;
		/** Assume error if no reply is received. Codes from 0 to 999 mean success */
		public int code = -1;
		/** On error, contains the error description if provided. */
		public String message;
		/** Command name */
		public String cmd;
		/** For commands that provide a timestamp. */
		public String time;

		/**
		 * Check state
		 *
		 * @return Boolean if the response request was successful.
		 */
		public Boolean ok() {
				// Example: the default -1 (no reply) is false, 0 and 999 are true, and 1000 is
				// false.
				return code >= 0 && code < 1000;
		}

		/** Describe the result */
		@Override
		public String toString() {
				return cmd + ": state=" + stateFlags + " code=" + code + " (" + message + ")";
		}
}
