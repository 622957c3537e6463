// Stand-in for the Oolong assembler: only the members that OolongContext calls. The assembling is
// handed on to Jasmin, whose syntax Oolong follows.
package COM.sootNsmoke.oolong;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import jasmin.ClassFile;

public class Oolong {
	public String filename;
	public String inputFilename;

	public String outputFile(String className) {
		return className + ".class";
	}

	public void assemble(InputStream in, String className) throws Exception {
		ClassFile classFile = new ClassFile();
		ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
		ByteArrayOutputStream bytes = null;
		// Jasmin prints its diagnostics to System.err, so they are caught there.
		synchronized (Oolong.class) {
			PrintStream err = System.err;
			System.setErr(new PrintStream(diagnostics, true));
			try {
				classFile.readJasmin(in, inputFilename, false);
				if (classFile.errorCount() == 0) {
					bytes = new ByteArrayOutputStream();
					classFile.write(bytes);
				}
			} catch (Exception e) {
				bytes = null;
				System.err.println(inputFilename + ": " + e.getMessage());
			} finally {
				System.setErr(err);
			}
		}
		if (bytes == null)
			throw new Exception(diagnostics.toString().trim());
		try (OutputStream out = new FileOutputStream(outputFile(className))) {
			bytes.writeTo(out);
		}
	}
}
