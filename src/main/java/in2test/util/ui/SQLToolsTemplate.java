package in2test.util.ui;

import in2test.application.common.In2testConfig;
import in2test.application.common.SQLToolsConfig;
import in2test.util.In2testException;
import in2test.util.Log;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Main window of the SQL tools: connection panel and list of SQL queries (schSchemaAll, that the
 * subclass places in its main pane), status line, menus, settings, batch runs and messages.
 * Buttons and menu items send their actions to actionPerformed, that runs executeActions.
 * <br>Settings: file named after the settings name (in the working directory), saved at exit,
 * and key=value arguments for this run only. Batch: the setting batch is the action to run;
 * then messages go to stderr and confirmations are answered yes, without waiting for the user.
 */
@SuppressWarnings("serial")
public abstract class SQLToolsTemplate extends UIWindow implements ActionListener {
	private static String appName = "";
	private static String appTitle = "";
	private static String appOrg = "";
	private static String settingsName = "";
	private static String supportMail = "";

	public UISettings settings = null;

	/**
	 * The connection to the source database
	 */
	public static class ConnectionPanel extends JPanel {
		public UIInput inDriver = new UIInput("Driver: ", new JTextField(20), 1, "", 0, null);
		public UIInput inUrl = new UIInput("URL: ", new JTextField(20), 1, "", 0, null);
		public UIInput inUser = new UIInput("User: ", new JTextField(20), 1, "", 0, null);
		public UIInput inPassword = new UIInput("Password: ", new JPasswordField(20), 1, "", 0, null);
		public UIInput inCatalog = new UIInput("Catalog: ", new JTextField(20), 1, "", 0, null);
		public UIInput inSchema = new UIInput("Schema: ", new JTextField(20), 1, "", 0, null);

		ConnectionPanel() {
			super(new GridLayout(3, 2, 8, 2));
			add(inDriver);
			add(inUrl);
			add(inUser);
			add(inPassword);
			add(inCatalog);
			add(inSchema);
		}
	}
	public ConnectionPanel cp = new ConnectionPanel();
	protected UIGroup schGroup = new UIGroup("Schema", new Container[] {}, true, null);
	protected UIButton btnLoadAllTables = new UIButton("Load All Tables", this, this);
	protected UIInput inSource = new UIInput("", new JTextArea(8, 80), 1, "", 0, this);
	protected UIGroup inSourceGroup = new UIGroup("SQL", new Container[] { inSource }, false, null);
	protected UIGroup schSchemaAll = new UIGroup("", new Container[] { cp, schGroup, btnLoadAllTables, inSourceGroup }, false, null);
	protected JLabel lblPlatformInfo = new JLabel(" ");
	private JLabel lblStatus = new JLabel(" ");

	/**
	 * Keeps the names of the program, before any window exists. Arguments must be key=value,
	 * else it prints the usage and returns false (the program must stop).
	 */
	protected static boolean configureMain(String name, String title, String org, String settingsFile, String mail, String[] args) {
		appName = name;
		appTitle = title;
		appOrg = org;
		settingsName = settingsFile;
		supportMail = mail;
		for (String arg : args) {
			if (arg.indexOf('=') <= 0) {
				System.err.println("Usage: " + appName + " [key=value]...");
				System.err.println("Each key=value sets a setting for this run only (not saved in " + settingsName + ".properties)");
				return false;
			}
		}
		return true;
	}
	/**
	 * Reads the settings, shows the window with the main pane of the subclass, its menu and
	 * the status line, and loads the settings into it
	 */
	protected void initialize(String[] args) {
		settings = new UISettings(settingsName + ".properties", args);
		Container main = getMainPane();
		if (main == null)
			throw new In2testException("SQLToolsTemplate.initialize", "The window has no main pane");
		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		statusBar.add(lblStatus, BorderLayout.CENTER);
		statusBar.add(lblPlatformInfo, BorderLayout.EAST);
		setLayout(new BorderLayout());
		add(main, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
		loadSettings();
		JFrame frame = openFrame(appName + " - " + appTitle, getMenuBar());
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				runAction("Exit");
			}
		});
	}
	/**
	 * The rules and mutants are made in process: the empty endpoint selects it
	 */
	public static String getSqlRulesUrl() {
		return "";
	}
	public static String getSqlMutationUrl() {
		return "";
	}

	/**
	 * A menu bar with the Help menu; the subclass adds its menus
	 */
	protected JMenuBar getMenuBar() {
		JMenuBar bar = new JMenuBar();
		appendToMenu("Help", new String[] { "About" }, false, bar, this);
		return bar;
	}
	/**
	 * Appends the items to the menu of the bar, creating the menu if absent (first in the bar if
	 * first is true, else last); the action of an item is its text
	 */
	protected void appendToMenu(String menuName, String[] items, boolean first, JMenuBar bar, ActionListener listener) {
		JMenu menu = null;
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(menuName))
				menu = bar.getMenu(i);
		if (menu == null) {
			menu = new JMenu(menuName);
			bar.add(menu, first ? 0 : bar.getMenuCount());
		}
		for (String item : items) {
			JMenuItem menuItem = new JMenuItem(item);
			menuItem.setActionCommand(item);
			menuItem.addActionListener(listener);
			menu.add(menuItem);
		}
	}

	/**
	 * Settings to window (the subclass adds its own after calling this)
	 */
	protected void loadSettings() {
		cp.inDriver.setText(settings.getString("driver"));
		cp.inUrl.setText(settings.getString("url"));
		cp.inUser.setText(settings.getString("user"));
		cp.inPassword.setText(settings.getString("password"));
		cp.inCatalog.setText(settings.getString("catalog"));
		cp.inSchema.setText(settings.getString("schema"));
	}
	/**
	 * Window to settings (the subclass adds its own after calling this); the caller writes them
	 */
	protected void saveSettings() {
		settings.set("driver", cp.inDriver.getText());
		settings.set("url", cp.inUrl.getText());
		settings.set("user", cp.inUser.getText());
		settings.set("password", cp.inPassword.getText());
		settings.set("catalog", cp.inCatalog.getText());
		settings.set("schema", cp.inSchema.getText());
	}
	/**
	 * After an unexpected error, writes the settings of the window to a separate file, to send it
	 * to support
	 */
	protected void saveErrorSettings() {
		saveSettings();
		settings.save(settingsName + ".error.properties");
	}

	/**
	 * The actions of the template; others are ignored
	 */
	public void executeActions(String action) {
		if (action.equals("Exit"))
			exit(0);
		else if (action.equals("About"))
			messageWindow("About", appName + " " + In2testConfig.getVersion() + " - " + appTitle + " (" + appOrg + ")\n\n"
					+ SQLToolsConfig.getCredits() + "\n\nSupport: " + supportMail);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		runAction(e.getActionCommand());
	}
	/**
	 * Runs one action without the user: Exit ends the program; in batch mode, an action that
	 * fails ends it with status 1
	 */
	protected void doBatch(String command) {
		if (command.equals("Exit"))
			exit(0);
		else if (!runAction(command) && isBatch())
			exit(1);
	}
	// Exit goes straight to exit, the rest to executeActions; errors are shown. Returns false if failed
	private boolean runAction(String action) {
		try {
			if (action.equals("Exit"))
				exit(0);
			else
				executeActions(action);
			return true;
		} catch (UIWindowErrorMessage e) {
			messageWindow("Error", e.getMessage());
		} catch (Throwable e) {
			Log.exceptionAlways("SQLToolsTemplate: action " + action, e);
			saveErrorSettings();
			errorMessage("Unexpected error: " + e + "\n\nThe settings are in " + settingsName + ".error.properties,"
					+ " please send them with this message to " + supportMail);
		}
		return false;
	}
	private boolean isBatch() {
		return settings != null && !settings.getString("batch").equals("");
	}
	// saves the settings (not in batch mode), closes the windows and ends the program
	private void exit(int status) {
		if (!isBatch()) {
			saveSettings();
			settings.save(settingsName + ".properties");
		}
		closeWindows();
		System.exit(status);
	}
	/**
	 * Closes this window and the windows that it opened
	 */
	public void closeWindows() {
		disposeAll();
	}

	public void setStatus(String text) {
		lblStatus.setText(text.equals("") ? " " : text);
	}
	public void errorMessage(String text) {
		messageWindow("Error", text);
	}
	/**
	 * A message to the user (to stderr in batch mode)
	 */
	protected void messageWindow(String title, String message) {
		if (isBatch())
			System.err.println(title + ": " + message);
		else
			JOptionPane.showMessageDialog(this, message, title, title.equals("Error") ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * Asks the user yes/no: 0 is yes (always in batch mode)
	 */
	protected int messageConfirm(String title, String message) {
		if (isBatch()) {
			System.err.println(title + ": " + message + "\n(yes in batch mode)");
			return 0;
		}
		return JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	}
}
