package in2test.util.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that shows a text (from its beginning) in a text area of rows x cols
 */
@SuppressWarnings("serial")
public class UIEditWindow extends UIWindow {
	public UIEditWindow(int rows, int cols, String title, String text) {
		setLayout(new BorderLayout());
		JTextArea area = new JTextArea(text, rows, cols);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		area.setCaretPosition(0);
		add(new JScrollPane(area), BorderLayout.CENTER);
		openFrame(title, null);
	}
}
