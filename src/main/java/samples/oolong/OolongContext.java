/*
 * Downloads source, hidden and jar files from a base URL into a base directory, assembles each
 * Oolong (.j) file into a class file, and runs the JVM on the result. configure must run first: it
 * sets up the buffer and classpath, then calls loadContents, which adds each jar to the classpath
 * and compiles. run starts java with that classpath, echoes the command, and pipes stdout
 * (optionally into a file) and stderr into messages. A background thread waits for the process to
 * end before clearing state and printing the prompt. save writes a file and recompiles it when it
 * is a .j file.
 */
package samples.oolong;

import COM.sootNsmoke.oolong.Oolong;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import util.ContextBuffer;
import util.TrivialContext;

public class OolongContext extends TrivialContext {
	private static final String PROMPT = "<span style='color:orange;'>WappenOolong&gt; </span>";

	public void configure(HashMap<String, String> config) throws IOException {
		initialize(config);
		
		if (buf == null)
			buf = new ContextBuffer();

		// The classpath begins with the canonical base directory and a separator, so classes
		// assembled there are found; jar paths are appended after it.
		classpath = baseDir.getCanonicalPath();
		classpath += File.pathSeparator;
		loadContents();
	}
	
	/**
	 * Compares canonical paths and rejects any target outside baseDir, such as "../x.j". Appending
	 * the separator to the prefix stops "/base2/a" from matching the base "/base".
	 */
	private File resolveInBase(String path) throws IOException {
		File f = new File(baseDir, path);
		String base = baseDir.getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix))
			throw new IOException("Path outside of base directory: " + path);
		return f;
	}

	/**
	 * Only the last extension counts, case-insensitively: "A.J" matches, while "a.j.txt" and names
	 * with no dot do not.
	 */
	private boolean isOolongFile(String name) {
		int idx = name.lastIndexOf('.');
		if (idx < 0)
			return false;
		
		String suffix = name.substring(idx);
		return suffix.equalsIgnoreCase(".j");
	}

	/**
	 * .j files found among sources and hiddens are assembled only after every download, jars
	 * included, has finished.
	 */
	protected void loadContents() throws IOException {
		URL rootUrl = new URL(null, baseURL);
		ArrayList<File> oolongfiles = new ArrayList<File>();

		for (String path: sources) {
			URL url = new URL(rootUrl, path);
			File f = resolveInBase(path);
			// Creates any missing parent directories before the file is written.
			f.getParentFile().mkdirs();
			if (isOolongFile(path))
				oolongfiles.add(f);
			downloadTextFile(url, f);
		}
		
		for (String path: hiddens) {
			URL url = new URL(rootUrl, path);
			File f = resolveInBase(path);
			f.getParentFile().mkdirs();
			if (isOolongFile(path))
				oolongfiles.add(f);
			downloadBinaryFile(url, f);
		}
		
		for (String path: jars) {
			URL url = new URL(rootUrl, path);
			File f = resolveInBase(path);
			f.getParentFile().mkdirs();

			classpath += f.getCanonicalPath();
			classpath += File.pathSeparator;
			downloadBinaryFile(url, f);
		}
		
		for (File f: oolongfiles) {
			compileOolongFile(f);
		}
	}

    public Process exec(String[] inputArgs) throws IOException {
    	String[] args = prepareArgs(inputArgs);
    	String[] envp = new String[]{
    		};
    	return Runtime.getRuntime().exec(args, envp, baseDir);
    }

    public int run(String[] inputArgs) throws IOException {
    	String[] args = prepareArgs(inputArgs);
    	String[] envp = new String[]{
    		};

		StringBuilder sb = new StringBuilder();
		sb.append("java");
		sb.append(" ");
		// Starts at 1 to skip the java executable's full path, so the echo reads plain "java"
		// followed by the classpath and arguments.
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			sb.append(arg);
			sb.append(' ');
		}
		addMessage("ECHO", 
				"<span style='color:green;'>" + sb.toString() + "</span>\n");
		
        process = Runtime.getRuntime().exec(args, envp, baseDir);
		setRunning(true);

        // Pipe the process' stdout to our stdout
		final Thread stdoutThread;
		final Thread stderrThread;
        if (output == null) {
            stdoutThread = connectStream("STDOUT", process.getInputStream());
        } else {
        	// When output is set, stdout also goes to that file, which must resolve inside the
        	// base directory.
        	File outfile = resolveInBase(output);
            stdoutThread = connectStream("STDOUT", process.getInputStream(),
            		new FileOutputStream(outfile));
        }
        
        // Pipe the process' stderr to our stderr
        stderrThread = connectStream("ERROR", process.getErrorStream());

        out = process.getOutputStream();
        
        // Reap the process in the background
        (new Thread() {
        	public void run() {
                while (true) {
                    try {
                        process.waitFor();
    					stdoutThread.join();
    					stderrThread.join();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (output != null)
                	notifyUpdatedFiles();

                process = null;
                setRunning(false);
    			addMessage("STDOUT", PROMPT);
            }
        }).start();

        return 0;
    }

	/**
	 * Layout is [java, -classpath, classpath, inputArgs...], hence the length of inputArgs plus
	 * three.
	 */
	private String[] prepareArgs(String[] inputArgs) {
    	String javaCommand = findJavaExecutable();
    	String[] args = new String[inputArgs.length + 3]; 
    	{
    		int i = 0;
    		
			args[i++] = javaCommand;
			args[i++] = "-classpath";
			args[i++] = classpath;
    		
			for (String arg: inputArgs)
				args[i++] = arg;
    	}
		return args;
	}

	private String compileOolongProgram(String path, 
    		PrintWriter out, PrintWriter err) {
		StringWriter sw = new StringWriter();
		boolean succeeded = true;
		
		// Places the class file beside the source by dropping the two-character ".j" suffix, e.g.
		// "/b/Foo.j" becomes "/b/Foo.class".
		Oolong oolong = new Oolong() {
		    public String outputFile(String className) {
		    	String fName = path.substring(0, path.length() - 2);
		    	return fName + ".class";
		    }
		};
		
		oolong.filename = path;
		oolong.inputFilename = oolong.filename;

		// The class name is the last path segment, split on '/' or else '\\', without ".j":
		// "dir/Foo.j" gives "Foo".
		String name = path;
	    int lastSlash = name.lastIndexOf('/');
	    if (lastSlash == -1)
	        lastSlash = name.lastIndexOf('\\');
	    name = name.substring(lastSlash + 1);
	    if (name.endsWith(".j"))
	        name = name.substring(0, name.length() - 2);
	    String classname = name;
	    
		try (InputStream is = new FileInputStream(oolong.filename)) {
			oolong.assemble(is, classname);
		} catch (Exception e) {
			succeeded = false;
			String msg = e.getMessage();
			// A message prefixed with the input filename and a colon is an assembler diagnostic
			// and is returned; any other failure is reported as an unopenable file, with its stack
			// trace.
			if (msg != null && msg.startsWith(oolong.inputFilename + ":")) {
				sw.append(msg);
				err.printf("<span style='color:red;'>%s</span>\n", msg);
			} else {
				err.printf("<span style='color:red;'>Cannot open file %s</span>\n", oolong.filename);
				e.printStackTrace(err);
			}
		}
		
		if (succeeded)
			out.printf("\t<span style='color:blue;'>Compilation succeeded.</span>\n");
		else
			out.printf("\t<span style='color:red;'>Compilation failed.</span>\n");

		// Returns null on success and the diagnostic text on failure, which is empty when the
		// failure was not a diagnostic.
		if (succeeded)
			return null;
		return sw.toString();
	}

	private String compileOolongFile(File f) throws IOException {
		// Shows the path relative to the base directory by cutting the base path and one
		// separator.
		addMessage("STDOUT",
				String.format("Compiling %s\n",
						f.getCanonicalPath().substring(
								baseDir.getCanonicalPath().length() + 1)));
		
		PrintWriter out = getWriter("STDOUT");
		PrintWriter err = getWriter("ERROR");
		String ret = compileOolongProgram(f.getCanonicalPath(), out, err);
		
		addMessage("STDOUT", PROMPT);
		return ret;
	}

	public String save(String path, String contents) throws IOException {
		File f = saveContents(path, contents);
		
		String name = f.getName();
		int dot = name.lastIndexOf('.');

		// Only .j names are compiled; other files return null, the same result as a successful
		// compile.
		if (dot >= 0 && name.substring(dot).equalsIgnoreCase(".j")) {
			return compileOolongFile(f);
		}
		
		return null;
	}
}
