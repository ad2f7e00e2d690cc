/*
 * Reads and writes whole text files, turning any IOException into an In2testException that names
 * the file. The public overloads only choose the charset (the platform default or UTF-8) and pass
 * it to the two private methods, and writing creates missing parent directories first.
 */
package in2test.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes whole text files
 */
public class Fil {
	private Fil() {
	}
	public static String read(String fileName) {
		return read(fileName, true);
	}
	/**
	 * Returns null if the file does not exist and mustExist is false
	 */
	public static String read(String fileName, boolean mustExist) {
		return read(fileName, mustExist, Charset.defaultCharset());
	}
	public static String readUTF8(String fileName, boolean mustExist) {
		return read(fileName, mustExist, StandardCharsets.UTF_8);
	}
	public static void write(String fileName, String content) {
		write(fileName, content, Charset.defaultCharset());
	}
	public static void writeUTF8(String fileName, String content) {
		write(fileName, content, StandardCharsets.UTF_8);
	}
	private static String read(String fileName, boolean mustExist, Charset charset) {
		File file = new File(fileName);
		// A missing file gives null only when mustExist is false; otherwise the read goes ahead
		// and its failure throws.
		if (!file.exists() && !mustExist)
			return null;
		try {
			return new String(Files.readAllBytes(file.toPath()), charset);
		} catch (IOException e) {
			throw new In2testException("Fil.read", "Can not read file " + fileName, e);
		}
	}
	private static void write(String fileName, String content, Charset charset) {
		File file = new File(fileName);
		try {
			// getAbsoluteFile gives a bare name such as out.txt the working directory as parent,
			// so the check passes for it; the result of mkdirs is ignored, and Files.write fails
			// if the directory is still absent.
			if (file.getAbsoluteFile().getParentFile() != null)
				file.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes(charset));
		} catch (IOException e) {
			throw new In2testException("Fil.write", "Can not write file " + fileName, e);
		}
	}
}
