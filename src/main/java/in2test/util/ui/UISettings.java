package in2test.util.ui;

import in2test.util.In2testException;
import in2test.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of the program: those of a properties file, and those given as key=value
 * arguments, that are for this run only and win over the file.
 */
public class UISettings {
	private static boolean logDetail = true;
	private final Properties stored = new Properties();
	private final Map<String, String> arguments = new HashMap<>();

	/**
	 * Reads the file if it exists, and the key=value arguments
	 */
	UISettings(String fileName, String[] args) {
		if (new File(fileName).exists()) {
			try (InputStream in = new FileInputStream(fileName)) {
				stored.load(in);
			} catch (IOException e) {
				throw new In2testException("UISettings", "Can not read settings file " + fileName, e);
			}
		}
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				arguments.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		if (logDetail)
			Log.write("UISettings: " + stored.size() + " settings from " + fileName + ", " + arguments.size() + " from arguments");
	}
	/**
	 * Writes the settings of the file (not those of the arguments)
	 */
	void save(String fileName) {
		try (OutputStream out = new FileOutputStream(fileName)) {
			stored.store(out, null);
		} catch (IOException e) {
			throw new In2testException("UISettings", "Can not write settings file " + fileName, e);
		}
		if (logDetail)
			Log.write("UISettings: " + stored.size() + " settings saved to " + fileName);
	}
	public static void setLogDetail(boolean detail) {
		logDetail = detail;
	}

	/**
	 * The value of the setting, "" if there is none
	 */
	public String getString(String key) {
		String value = arguments.containsKey(key) ? arguments.get(key) : stored.getProperty(key);
		return value == null ? "" : value;
	}
	public boolean getBoolean(String key) {
		return getString(key).equals("true");
	}
	/**
	 * Sets the value; a setting given as argument keeps the new value for this run only
	 */
	public void set(String key, String value) {
		if (arguments.containsKey(key))
			arguments.put(key, value);
		else
			stored.setProperty(key, value);
	}
	public void set(String key, boolean value) {
		set(key, String.valueOf(value));
	}
}
