package util;

import java.util.ArrayList;

/** The messages of a context in the order they were added, each with its type, for the client. */
public class ContextBuffer {
	public static class Message {
		public final String type;
		public final String text;

		public Message(String type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	private final ArrayList<Message> messages = new ArrayList<Message>();

	public synchronized void add(String type, String text) {
		messages.add(new Message(type, text));
		notifyAll();
	}

	/** Waits until the message at this index has been added, and returns it. */
	public synchronized Message get(int index) throws InterruptedException {
		while (messages.size() <= index)
			wait();
		return messages.get(index);
	}
}
