package drasalia.bin;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Text helpers for IRC lines, nicks and the chat windows.
 */
public final class IrcText {

	/**
	 * Splits s at every sep; empty pieces are left out.
	 */
	public static String[] split(String s, String sep) {
		Vector pieces = new Vector();
		int start = 0, end;
		while((end = s.indexOf(sep, start)) != -1) {
			if(end > start) pieces.addElement(s.substring(start, end));
			start = end + sep.length();
		}
		if(start < s.length()) pieces.addElement(s.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	/**
	 * Joins the words from index from on, with a space between each two.
	 */
	public static String join(String[] words, int from) {
		StringBuffer sb = new StringBuffer();
		for(int i = from; i < words.length; i++) {
			if(i > from) sb.append(' ');
			sb.append(words[i]);
		}
		return sb.toString();
	}

	public static boolean isChannel(String name) {
		return name.startsWith("#") || name.startsWith("&");
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Drops a leading @, % or + of a nick.
	 */
	public static String clean(String nick) {
		if(nick.length() > 0 && "@%+".indexOf(nick.charAt(0)) != -1) {
			return nick.substring(1);
		}
		return nick;
	}

	/**
	 * URL-encodes a query value as UTF-8.
	 */
	public static String encode(String s) {
		if(s == null) return "";
		StringBuffer sb = new StringBuffer();
		byte[] bytes = Codec.encode(s, "UTF-8");
		for(int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) != -1) {
				sb.append((char)b);
			} else {
				sb.append('%').append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
			}
		}
		return sb.toString();
	}

	public static Object removeFirst(Vector v) {
		Object first = v.firstElement();
		v.removeElementAt(0);
		return first;
	}

	public static String controlCode(char code) {
		return String.valueOf(code);
	}

	/**
	 * Drops the codes that ChatCanvas does not draw: 0x03 and 0x04 with the digits and commas
	 * that follow them (at most two digits before and after each comma), 0x02, 0x1F and 0x11.
	 */
	public static String stripFormatting(String s) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == 3 || c == 4) {
				int digits = 0;
				while(i + 1 < s.length() && (s.charAt(i + 1) == ',' || (Character.isDigit(s.charAt(i + 1)) && digits < 2))) {
					digits = s.charAt(++i) == ',' ? 0 : digits + 1;
				}
			} else if(c != 2 && c != 0x1F && c != 0x11) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void showNotification(String title, String text, ServerSettings settings, Display display) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(2000);
		display.setCurrent(alert);
	}
}
