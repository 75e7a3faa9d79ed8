/*
 * Builds the main window for one HSM device address, with an Administration menu whose only item
 * opens the MBK dialog and a status bar at the bottom. main creates the window on the Swing event
 * thread, shows it and then runs login. The login prompt sets Global.b_02000000_login from the
 * HSM's reply. The constructor puts itself into ToolsThread.admin, so background work started from
 * the dialogs updates this window's status label and progress bar. A later CAT replaces that
 * reference.
 */
package cat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window of the HSM administration tool: HSM login at start, the MBK dialog in the menu,
 * and the status bar that ToolsThread drives.
 */
public class CAT extends JFrame
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shown in the window title and the login title, and handed to each MBK dialog.
	 */
	String strDevice;
	/**
	 * Package-visible, like jProgressBar, so ToolsThread can switch them between "Working..." with
	 * a running bar and "Ready".
	 */
	JLabel jLabStatus = null;
	JProgressBar jProgressBar = null;
	private JMenuItem jMenuMBK = null;
	Tools tools = new Tools();

	public CAT(String strDevice)
	{
		super("CAT - " + strDevice);
		this.strDevice = strDevice;
		// Must happen before any ToolsThread status call. Until then admin is null and
		// start_stop_ProgBar would throw when it reads jLabStatus.
		ToolsThread.admin = this;
		// Closing the main window ends the JVM, including any MBK dialog still open.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setSize(640, 400);

		JMenu jMenu = new JMenu("Administration");
		jMenu.add(getJMenuMBK());
		JMenuBar jMenuBar = new JMenuBar();
		jMenuBar.add(jMenu);
		this.setJMenuBar(jMenuBar);

		jLabStatus = new JLabel("Ready");
		jProgressBar = new JProgressBar();
		jProgressBar.setPreferredSize(new Dimension(150, 16));
		JPanel jPanelStatus = new JPanel(new BorderLayout());
		jPanelStatus.add(jLabStatus, BorderLayout.CENTER);
		jPanelStatus.add(jProgressBar, BorderLayout.EAST);
		this.getContentPane().add(jPanelStatus, BorderLayout.SOUTH);
	}

	/**
	 * Builds the item once. Each click creates a new MBKRemoteMgmt, so no dialog state carries
	 * over from one opening to the next.
	 */
	private JMenuItem getJMenuMBK()
	{
		if (jMenuMBK == null)
		{
			jMenuMBK = new JMenuItem("Master Backup Key...");
			jMenuMBK.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					MBKRemoteMgmt mbk = new MBKRemoteMgmt(CAT.this, strDevice);
					mbk.setLocationRelativeTo(CAT.this);
					mbk.setVisible(true);
				}
			});
		}
		return jMenuMBK;
	}

	/**
	 * Asks for user name and password and logs on at the HSM. An Error reply is shown; it and
	 * Cancel go on without login.
	 */
	void login()
	{
		JTextField jTxtUser = new JTextField(16);
		JPasswordField jPwdUser = new JPasswordField(16);
		JPanel jPanelLogin = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanelLogin.add(new JLabel("User"), gridBagConstraints);
		jPanelLogin.add(jTxtUser, gridBagConstraints);
		gridBagConstraints.gridy = 1;
		jPanelLogin.add(new JLabel("Password"), gridBagConstraints);
		jPanelLogin.add(jPwdUser, gridBagConstraints);

		// Cleared before the prompt, so Cancel or an error reply leaves the flag false. A failed
		// second login also drops an earlier successful one.
		Global.b_02000000_login = false;

		if (JOptionPane.showConfirmDialog(this, jPanelLogin, "HSM Login (" + strDevice + ")", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		{
			return;
		}

		String strCSReply = CSJApi.CSLogonPassword(strDevice, jTxtUser.getText(), new String(jPwdUser.getPassword()));

		// On an error reply the flag keeps the false set above, and the reply text is shown as the
		// message.
		if (strCSReply.startsWith("Error"))
		{
			tools.DisplayErrorMsg(this, strCSReply);
			return;
		}

		// Only the exact reply "02000000" sets the flag. Any other reply that is not an error
		// leaves it false.
		Global.b_02000000_login = strCSReply.equals("02000000");
	}

	/**
	 * The first argument is the HSM's device address, e.g. 3001@localhost.
	 */
	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Without an argument the address defaults to 3001@localhost.
				CAT cat = new CAT(args.length > 0 ? args[0] : "3001@localhost");
				cat.setLocationRelativeTo(null);
				cat.setVisible(true);
				// Runs in the same event-thread task, after the window is visible. The confirm
				// dialog blocks this task until it is answered.
				cat.login();
			}
		});
	}
}
