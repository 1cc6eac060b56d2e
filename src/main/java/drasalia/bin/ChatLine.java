package drasalia.bin;

/**
 * One line of a chat window: its text and its type, which picks the colour it is drawn in.
 */
public final class ChatLine {

	public String text;

	public int type;

	/**
	 * Set on the first wrapped piece of a message.
	 */
	public boolean startsMessage = false;

	public ChatLine(String text, int type) {
		this.text = text;
		this.type = type;
	}
}
