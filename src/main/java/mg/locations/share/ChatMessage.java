package mg.locations.share;

/**
 * One message of ChatBubbleActivity; left tells the side it shows on.
 */
public class ChatMessage {
	public boolean left;
	public String message;

	public ChatMessage(boolean left, String message) {
		this.left = left;
		this.message = message;
	}
}
