/*
 * Holds the state of one workspace: the folder and base URL taken from the config, the source,
 * hidden and jar path lists, the running process and its input stream, and the buffer that
 * receives every message. All output, whether from the writers of getWriter or the threads of
 * connectStream, ends up in addMessage, so setBuffer must be called before anything that reports.
 * A connected stream is pumped on its own thread, HTML-escaped into messages and optionally copied
 * raw to a file. sendInput writes to out, which nothing here assigns, so out must be set before it
 * is used.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/** A workspace folder filled from a base URL, whose messages go to a ContextBuffer. */
public class TrivialContext {
	protected ContextBuffer buf;
	protected File baseDir;
	protected String baseURL;
	protected String classpath;
	protected String[] sources;
	protected String[] hiddens;
	protected String[] jars;
	protected String output;
	protected Process process;
	protected OutputStream out;
	/**
	 * Volatile so that a value set on one thread is seen by isRunning on another, such as the
	 * console loop.
	 */
	private volatile boolean running;

	public void setBuffer(ContextBuffer buf) {
		this.buf = buf;
	}

	protected void initialize(HashMap<String, String> config) throws IOException {
		// baseDir is required: a missing key gives new File(null), which throws
		// NullPointerException.
		baseDir = new File(config.get("baseDir"));
		baseDir.mkdirs();
		baseURL = config.get("baseURL");
		sources = paths(config.get("sources"));
		hiddens = paths(config.get("hiddens"));
		jars = paths(config.get("jars"));
		output = config.get("output");
	}

	private static String[] paths(String list) {
		// Null or empty gives no paths, "a,b" gives two; nothing is trimmed, so "a, b" keeps the
		// space in " b".
		return list == null || list.isEmpty() ? new String[0] : list.split(",");
	}

	protected void downloadTextFile(URL url, File f) throws IOException {
		// Text is copied byte for byte, exactly like a binary file.
		downloadBinaryFile(url, f);
	}

	protected void downloadBinaryFile(URL url, File f) throws IOException {
		try (InputStream in = url.openStream()) {
			// REPLACE_EXISTING lets a repeated download overwrite the earlier copy.
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	protected String findJavaExecutable() {
		// Uses the JVM that runs this code.
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	protected void addMessage(String type, String text) {
		buf.add(type, text);
	}

	/**
	 * Each chunk written becomes its own message of the given type; flush and close do nothing.
	 */
	protected PrintWriter getWriter(final String type) {
		return new PrintWriter(new Writer() {
			public void write(char[] chars, int off, int len) {
				addMessage(type, new String(chars, off, len));
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	protected Thread connectStream(String type, InputStream in) {
		return connectStream(type, in, null);
	}

	/** Passes what the stream gives, as HTML-escaped text, to messages and to copy (if any). */
	protected Thread connectStream(final String type, final InputStream in, final OutputStream copy) {
		Thread t = new Thread() {
			public void run() {
				byte[] b = new byte[4096];
				int n;
				try {
					// Ends on end of stream (-1). The copy gets the raw bytes, while the message
					// escapes "&" first so that "a<b" becomes "a&lt;b" rather than a doubled
					// escape.
					while ((n = in.read(b)) > 0) {
						if (copy != null)
							copy.write(b, 0, n);
						addMessage(type, new String(b, 0, n).replace("&", "&amp;")
								.replace("<", "&lt;").replace(">", "&gt;"));
					}
					// The copy is closed only at a normal end of the stream.
					if (copy != null)
						copy.close();
				} catch (IOException e) {
					// A failed read or write ends the thread with a single ERROR message.
					addMessage("ERROR", e.toString() + "\n");
				}
			}
		};
		t.start();
		return t;
	}

	protected void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	/** Writes text to the standard input of the running program. */
	public void sendInput(String text) throws IOException {
		// getBytes uses the platform default charset.
		out.write(text.getBytes());
		out.flush();
	}

	protected void notifyUpdatedFiles() {
		addMessage("UPDATED", "Updated " + output + "\n");
	}

	protected File saveContents(String path, String contents) throws IOException {
		File f = new File(baseDir, path);
		// The parent always exists because f is built under baseDir; mkdirs creates nested
		// folders, so "p/Bye.j" makes ws/p first.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), contents);
		return f;
	}
}
