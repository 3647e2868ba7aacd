package no.torsadex.com;

import android.text.TextUtils;
import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/** 
 * XML SimpleFramework class for the GetZonePropResult return message
 */
@SuppressWarnings("JavaDoc")
@Root(name = "GetZonePropResult", strict = false)
public class GetZonePropResult {
		@Element(name = "ResultCode")
		int resultCode;
		@Element(name = "TextValue", required = false)
		String textValue;
		@Element(name = "BinaryValue", required = false)
		String binaryValueText;
		byte[] binaryValue;

		/**
		 * Runs after deserialization. It keeps only the decoded bytes; a missing or empty
		 * BinaryValue leaves binaryValue null. Malformed Base64 makes decode throw
		 * IllegalArgumentException.
		 */
		@Commit
		public void commit() {
				if (!TextUtils.isEmpty(binaryValueText)) {
						binaryValue = Base64.decode(binaryValueText, Base64.DEFAULT);
						binaryValueText = null;
				}
		}

		/**
		 * @return the resultCode
		 */
		public int getResultCode() {
				return resultCode;
		}

		/**
		 * @return the textValue
		 */
		public String getTextValue() {
				return textValue;
		}

		/**
		 * @return the binaryValue, null if no binary value component was specified
		 */
		public byte[] getBinaryValue() {
				return binaryValue;
		}
}
