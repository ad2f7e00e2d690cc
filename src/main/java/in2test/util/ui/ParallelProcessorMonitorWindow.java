package in2test.util.ui;

import in2test.sql.runner.ParallelProcessorMonitorInterface;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window with the last message of each thread of a parallel processor (messages may come from
 * any thread)
 */
@SuppressWarnings("serial")
public class ParallelProcessorMonitorWindow extends UIWindow implements ParallelProcessorMonitorInterface {
	// used in the event thread
	private final Map<String, String> lines = new LinkedHashMap<>();
	private final JTextArea text = new JTextArea(20, 80);

	public ParallelProcessorMonitorWindow() {
		setLayout(new BorderLayout());
		text.setEditable(false);
		add(new JScrollPane(text), BorderLayout.CENTER);
		SwingUtilities.invokeLater(() -> openFrame("Parallel processor monitor", null));
	}
	@Override
	public void monitorMessage(String thread, String category, String message, boolean active) {
		SwingUtilities.invokeLater(() -> {
			lines.put(thread, thread + " [" + category + "] " + (active ? "* " : "  ") + message);
			text.setText(String.join("\n", lines.values()));
		});
	}
}
