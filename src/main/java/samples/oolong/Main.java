package samples.oolong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import util.ContextBuffer;

/**
 * A console for OolongContext: the arguments are its config as key=value, each message is shown
 * as plain text, and each line typed is a command line for java, input to the running program,
 * or "save PATH" followed by the file's lines and a line holding only ".".
 */
public class Main {
	public static void main(String[] args) throws Exception {
		HashMap<String, String> config = new HashMap<String, String>();
		for (String arg: args) {
			int eq = arg.indexOf('=');
			config.put(arg.substring(0, eq), arg.substring(eq + 1));
		}

		OolongContext context = new OolongContext();
		context.setBuffer(new ContextBuffer() {
			public synchronized void add(String type, String text) {
				super.add(type, text);
				System.out.print(text.replaceAll("<[^>]*>", "").replace("&lt;", "<")
						.replace("&gt;", ">").replace("&amp;", "&"));
				System.out.flush();
			}
		});
		context.configure(config);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (context.isRunning()) {
					context.sendInput(line + "\n");
				} else if (line.startsWith("save ")) {
					StringBuilder contents = new StringBuilder();
					String l;
					while ((l = in.readLine()) != null && !l.equals("."))
						contents.append(l).append('\n');
					context.save(line.substring(5).trim(), contents.toString());
				} else if (!line.isBlank()) {
					context.run(line.trim().split(" +"));
				}
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		while (context.isRunning())
			Thread.sleep(100);
	}
}
