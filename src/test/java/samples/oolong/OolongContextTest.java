/*
 * Drives OolongContext end to end inside a temporary folder. configure writes Hello.j, Echo.j and
 * a jar holding Greeter into a src folder, gives its file URI as baseURL, and reads the buffer up
 * to two prompts. Each test then calls a context method and reads the following messages in order
 * through untilPrompt, which blocks on buf.get. The Timeout rule turns a prompt that never arrives
 * into a failure instead of a hang.
 */
package samples.oolong;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import util.ContextBuffer;

public class OolongContextTest {
	/**
	 * Shared header of the assembly sources, ending with System.out pushed on the stack.
	 */
	static final String MAIN = """
			.class public Hello
			.super java/lang/Object
			.method public static main([Ljava/lang/String;)V
			  .limit stack 4
			  getstatic java/lang/System/out Ljava/io/PrintStream;
			""";
	static final String HELLO = MAIN + """
			  aload_0
			  iconst_0
			  aaload
			  invokevirtual java/io/PrintStream/println(Ljava/lang/String;)V
			  return
			.end method
			""";
	/**
	 * Renames the class to Echo, reads one line with a Scanner, then reuses HELLO's tail from
	 * invokevirtual on, so the line is printed instead of args[0]. At its peak the stack holds
	 * out, the Scanner, its dup and System.in, which are the four slots of .limit stack.
	 */
	static final String ECHO = MAIN.replace("Hello", "Echo") + """
			  new java/util/Scanner
			  dup
			  getstatic java/lang/System/in Ljava/io/InputStream;
			  invokespecial java/util/Scanner/<init>(Ljava/io/InputStream;)V
			  invokevirtual java/util/Scanner/nextLine()Ljava/lang/String;
			""" + HELLO.substring(HELLO.indexOf("  invokevirtual"));

	/**
	 * Packed into lib/greet.jar, so running it by name shows that the jars are on the classpath.
	 */
	public static class Greeter {
		public static void main(String[] args) {
			System.out.println("from the jar");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private final OolongContext context = new OolongContext();
	private final ContextBuffer buf = new ContextBuffer();
	/**
	 * Index of the first unread message; it carries over from one untilPrompt call to the next.
	 */
	private int next;
	private File ws;

	/** Sets up ws from Hello.j, a hidden Echo.j and lib/greet.jar, and reads up to the prompts. */
	private void configure(String... extra) throws Exception {
		File src = tmp.newFolder("src");
		ws = new File(tmp.getRoot(), "ws");
		Files.writeString(new File(src, "Hello.j").toPath(), HELLO);
		Files.writeString(new File(src, "Echo.j").toPath(), ECHO);
		new File(src, "lib").mkdir();
		// For example samples/oolong/OolongContextTest$Greeter.class, read back from this test's
		// own classpath.
		String entry = Greeter.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(src, "lib/greet.jar")))) {
			jar.putNextEntry(new JarEntry(entry));
			Greeter.class.getResourceAsStream("/" + entry).transferTo(jar);
		}
		HashMap<String, String> config = new HashMap<String, String>();
		config.put("baseDir", ws.getPath());
		config.put("baseURL", src.toURI().toString());
		config.put("sources", "Hello.j");
		config.put("hiddens", "Echo.j");
		config.put("jars", "lib/greet.jar");
		// Extra arguments come in key/value pairs that override the defaults; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extra.length; i += 2)
			config.put(extra[i], extra[i + 1]);
		context.setBuffer(buf);
		context.configure(config);
		untilPrompt();
		untilPrompt();
	}

	/** The messages up to the next prompt, each as "[TYPE]text". */
	private String untilPrompt() throws InterruptedException {
		String messages = "";
		// The prompt arrives escaped, as "Oolong&gt; " at the end of a span.
		while (!messages.endsWith("Oolong&gt; </span>")) {
			ContextBuffer.Message m = buf.get(next++);
			messages += "[" + m.type + "]" + m.text;
		}
		return messages;
	}

	@Test
	public void configureAssemblesTheSourcesAndPutsTheJarsOnTheClasspath() throws Exception {
		configure();
		assertTrue(new File(ws, "Hello.class").isFile() && new File(ws, "Echo.class").isFile());
		context.run(new String[] {Greeter.class.getName()});
		assertTrue(untilPrompt().contains("[STDOUT]from the jar\n"));
	}

	@Test(expected = IOException.class)
	public void configureRefusesAPathOutsideTheBase() throws Exception {
		// "../x.j" resolves outside ws, so configure must throw IOException.
		configure("sources", "../x.j");
	}

	@Test
	public void saveAssemblesOnlyOolongFilesAndReturnsTheDiagnostics() throws Exception {
		configure();
		// A file not ending in .j is still written, but it is not assembled and gives null.
		assertNull(context.save("notes.txt", "text"));
		assertEquals("text", Files.readString(new File(ws, "notes.txt").toPath()));
		assertNull(context.save("p/Bye.j", HELLO.replace("Hello", "p/Bye")));
		assertTrue(untilPrompt().startsWith("[STDOUT]Compiling p/Bye.j\n"));
		assertTrue(new File(ws, "p/Bye.class").isFile());

		String diagnostics = context.save("Bad.j", HELLO.replace("Hello", "Bad").replace("return", "goto L"));
		// A failed assembly returns diagnostics prefixed with the source's canonical path and
		// writes no class file.
		assertTrue(diagnostics.startsWith(new File(ws, "Bad.j").getCanonicalPath() + ": "));
		assertFalse(new File(ws, "Bad.class").exists());
	}

	@Test
	public void runStreamsTheCommandTheOutputAndThePrompt() throws Exception {
		configure("output", "out.txt");
		context.run(new String[] {"Hello", "world"});
		String messages = untilPrompt();
		assertTrue(messages.startsWith("[ECHO]<span style='color:green;'>java -classpath " + ws.getCanonicalPath()));
		// Order checked: the echoed command, the program's output, the UPDATED notice, then the
		// next prompt; out.txt receives the same output.
		assertTrue(messages.contains(" Hello world </span>\n[STDOUT]world\n[UPDATED]Updated out.txt\n[STDOUT]<span"));
		assertEquals("world\n", Files.readString(new File(ws, "out.txt").toPath()));
	}

	@Test
	public void execStartsTheProgram() throws Exception {
		configure();
		Process p = context.exec(new String[] {"Hello", "there"});
		// exec hands back the Process itself, so its output is read directly here instead of from
		// the buffer.
		assertEquals("there\n", new String(p.getInputStream().readAllBytes()));
	}

	@Test
	public void aRunningProgramReadsTheInputSentToIt() throws Exception {
		configure();
		context.run(new String[] {"Echo"});
		context.sendInput("typed <text>\n");
		// Input goes to the program unchanged, and only its echoed output is escaped; Echo exits
		// after one line, so the context is no longer running.
		assertTrue(untilPrompt().contains("[STDOUT]typed &lt;text&gt;\n"));
		assertFalse(context.isRunning());
	}
}
