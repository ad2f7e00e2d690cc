package in2test.util.ui;

import giis.portable.xml.tiny.XNode;

import in2test.util.Fil;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Reads and writes files that the user chooses in a file dialog (null or nothing when cancelled)
 */
public class UIFil {
	// one chooser, that keeps the last folder (starts in the working directory)
	private static JFileChooser chooser = null;

	private UIFil() {
	}
	public static String read(Component parent) {
		File file = choose(parent, false);
		return file == null ? null : Fil.read(file.getPath());
	}
	public static XNode readXNode(Component parent) {
		File file = choose(parent, false);
		return file == null ? null : new XNode(Fil.readUTF8(file.getPath(), true));
	}
	public static void write(String text, Component parent) {
		File file = choose(parent, true);
		if (file != null)
			Fil.write(file.getPath(), text);
	}
	public static void write(XNode xml, Component parent) {
		File file = choose(parent, true);
		if (file != null)
			Fil.writeUTF8(file.getPath(), xml.toXmlDocument());
	}
	private static File choose(Component parent, boolean save) {
		if (chooser == null)
			chooser = new JFileChooser(System.getProperty("user.dir"));
		int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
