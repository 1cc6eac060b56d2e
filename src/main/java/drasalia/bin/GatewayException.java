package drasalia.bin;

import java.io.IOException;

/**
 * An error that the HTTP gateway reports, or a gateway that cannot be used.
 */
public final class GatewayException extends IOException {

	public GatewayException(String message) {
		super(message);
	}
}
