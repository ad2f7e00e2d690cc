package in2test.util.ui;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A window of the program: a panel that owns the frame that shows it (the panel is the content
 * of the frame). It is not a frame itself, so that a window can have its own getMenuBar.
 */
@SuppressWarnings("serial")
public class UIWindow extends JPanel {
	// windows open now, to close all of them at exit (used on the event thread)
	private static final List<UIWindow> openWindows = new ArrayList<>();
	private final List<Container> panes = new ArrayList<>();
	private JFrame frame = null;

	/**
	 * Registers a large pane (group or split) of this window, see getMainPane
	 */
	void addPane(Container pane) {
		panes.add(pane);
	}
	/**
	 * The main pane is the last registered pane that no other component holds: every other pane
	 * has been nested in it
	 */
	Container getMainPane() {
		Container main = null;
		for (Container pane : panes)
			if (pane.getParent() == null)
				main = pane;
		return main;
	}

	/**
	 * Shows this panel in a new frame with the menu (may be null), sized to fit the screen;
	 * closing the frame disposes it
	 */
	protected JFrame openFrame(String title, JMenuBar menu) {
		frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setJMenuBar(menu);
		frame.setContentPane(this);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				openWindows.remove(UIWindow.this);
			}
		});
		frame.pack();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		frame.setSize(Math.min(frame.getWidth(), screen.width), Math.min(frame.getHeight(), screen.height));
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
		openWindows.add(this);
		return frame;
	}
	/**
	 * Closes the frame of this window (from any thread)
	 */
	public void dispose() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::dispose);
			return;
		}
		if (frame != null)
			frame.dispose();
		openWindows.remove(this);
	}
	/**
	 * Closes the frames of all windows open now
	 */
	protected static void disposeAll() {
		for (UIWindow window : new ArrayList<>(openWindows))
			window.dispose();
	}
}
