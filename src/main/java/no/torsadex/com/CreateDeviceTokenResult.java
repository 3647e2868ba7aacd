package no.torsadex.com;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false ignores unknown elements. ResultCode, StateFlags and ResultMessage must be present
 * or parsing fails.
 */
@Root(strict = false)
public class CreateDeviceTokenResult {
		@Element(name = "ResultCode")
		int resultCode;
		@Element(name = "StateFlags")
		int stateFlags;
		@Element(name = "ResultMessage")
		String resultMessage;
		/**
		 * Token ID, optional in the reply.
		 */
		@Element(name = "TokenId", required = false)
		String tokenId;
		/**
		 * Token secret, optional in the reply.
		 */
		@Element(name = "TokenSecret", required = false)
		String tokenSecret;
}
