package drasalia.bin;

import java.io.UnsupportedEncodingException;

/**
 * Turns text into bytes and back in the encoding that the settings name.
 */
public final class Codec {

	public static byte[] encode(String text, String encoding) {
		try {
			return text.getBytes(encoding);
		} catch(UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	public static String decode(byte[] bytes, int offset, int length, String encoding) {
		try {
			return new String(bytes, offset, length, encoding);
		} catch(UnsupportedEncodingException e) {
			return new String(bytes, offset, length);
		}
	}
}
