/*
 * Collects the token for one MBK share: either the smartcard reader named in the settings, or a
 * keyfile path with its password. A confirmation field is added when b_Store is set. The
 * constructor clears parent.token_close_op, builds the form and presets the radio buttons. OK
 * checks the input and writes strDevSpec, strPassword (keyfile only), b_TakeKeyfile and finally
 * token_close_op = true into the parent before disposing. The "..." chooser starts in the folder
 * kept in IniSettings and saves the folder of each choice back there.
 */
package cat;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Asks for the token of one MBK share: a smartcard in the reader or a keyfile with its password.
 * OK hands the choice to the parent dialog and sets token_close_op; Cancel and the close box
 * leave token_close_op false.
 */
public class ChooseTokenCore extends JDialog
{
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanelToken = null;
	private JPanel jPanelSouth = null;
	private JTextArea jTextAreaInfo = null;
	private JRadioButton jRdSmartcard = null;
	private JRadioButton jRdKeyfile = null;
	private JTextField jTxtKeyfile = null;
	private JButton jBtPath = null;
	private JPasswordField jPwdKeyfile = null;
	private JPasswordField jPwdConfirm = null;
	private JButton jBtOK = null;
	private JButton jBtCancel = null;

	Tools tools = new Tools();
	IniSettings ini = new IniSettings();
	/**
	 * Parent of the message shown when no smartcard reader is set.
	 */
	CAT admin;
	MBKRemoteMgmt parent;
	String strPinPadInfo;
	/**
	 * Chooses a save chooser instead of an open one and adds the Confirm Password row.
	 */
	boolean b_Store;

	public ChooseTokenCore(CAT admin, MBKRemoteMgmt parent, String strTitle, String strPinPadInfo, boolean b_Keyfile, boolean b_Store)
	{
		super(parent, strTitle);
		this.admin = admin;
		this.parent = parent;
		this.strPinPadInfo = strPinPadInfo;
		this.b_Store = b_Store;
		// Cleared up front because the close box disposes the dialog without running any listener.
		// The flag then stays false, just as with Cancel.
		parent.token_close_op = false;
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The content pane must be built before enableKeyfile runs. enableKeyfile dereferences
		// jTxtKeyfile, jBtPath and jPwdKeyfile, which only getJPanelToken creates, so calling it
		// earlier would throw NullPointerException.
		this.setContentPane(getJContentPane());
		getJRdKeyfile().setSelected(b_Keyfile);
		// With b_Keyfile false the keyfile button was never selected, so setSelected fires no item
		// event. This explicit call is what disables the keyfile fields in that case.
		enableKeyfile(b_Keyfile);
		this.pack();
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanelToken(), BorderLayout.CENTER);
			jContentPane.add(getJPanelSouth(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JPanel getJPanelToken()
	{
		if (jPanelToken == null)
		{
			jPanelToken = new JPanel();
			jPanelToken.setLayout(new GridBagLayout());
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			// gridx 0 with gridwidth 3 spans the label, field and "..." columns. gridy stays
			// RELATIVE, so the info text and the two radio buttons stack in rows 0 to 2. The fixed
			// rows 3 to 5 below must stay after them.
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridwidth = 3;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.insets = new Insets(8, 8, 8, 8);
			jPanelToken.add(getJTextAreaInfo(), gridBagConstraints);
			// The same constraints object is reused, so fill and insets are reset before the radio
			// buttons are added.
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(0, 8, 5, 8);
			jPanelToken.add(getJRdSmartcard(), gridBagConstraints);
			jPanelToken.add(getJRdKeyfile(), gridBagConstraints);
			addRow("Keyfile", getJTxtKeyfile(), 3);
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 2;
			gridBagConstraints2.gridy = 3;
			gridBagConstraints2.insets = new Insets(0, 0, 5, 8);
			// Column 2 of row 3 puts the "..." button beside the keyfile field. The row must match
			// the 3 passed to addRow above.
			jPanelToken.add(getJBtPath(), gridBagConstraints2);
			jPwdKeyfile = new JPasswordField();
			addRow("Password", jPwdKeyfile, 4);
			// The confirmation field exists only when storing. enableKeyfile checks it for null,
			// and OK reads it only when b_Store is set.
			if (b_Store)
			{
				jPwdConfirm = new JPasswordField();
				addRow("Confirm Password", jPwdConfirm, 5);
			}
			// Makes the choices exclusive. Smartcard starts selected because its getter selects
			// it.
			ButtonGroup grp = new ButtonGroup();
			grp.add(jRdSmartcard);
			grp.add(jRdKeyfile);
		}
		return jPanelToken;
	}

	/**
	 * Adds a label in column 0 and the field beside it in row gridy.
	 */
	private void addRow(String strLabel, JTextField field, int gridy)
	{
		// A fresh constraints object per row. The label keeps RELATIVE gridx, which lands in
		// column 0 of a new row. The 28-pixel left inset indents it under the radio buttons.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = gridy;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 28, 5, 8);
		jPanelToken.add(new JLabel(strLabel), gridBagConstraints);
		gridBagConstraints.gridx = 1;
		// Weight 1.0 makes the field column take any extra width. 24 columns sets its preferred
		// width.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 5, 8);
		field.setColumns(24);
		jPanelToken.add(field, gridBagConstraints);
	}

	private JPanel getJPanelSouth()
	{
		if (jPanelSouth == null)
		{
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanelSouth = new JPanel();
			jPanelSouth.setLayout(flowLayout);
			jPanelSouth.add(getJBtOK(), null);
			jPanelSouth.add(getJBtCancel(), null);
		}
		return jPanelSouth;
	}

	private JTextArea getJTextAreaInfo()
	{
		if (jTextAreaInfo == null)
		{
			jTextAreaInfo = new JTextArea(strPinPadInfo);
			jTextAreaInfo.setFont(new Font("Dialog", Font.PLAIN, 11));
			jTextAreaInfo.setEditable(false);
			jTextAreaInfo.setOpaque(false);
			jTextAreaInfo.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		}
		return jTextAreaInfo;
	}

	private JRadioButton getJRdSmartcard()
	{
		if (jRdSmartcard == null)
		{
			jRdSmartcard = new JRadioButton("Smartcard");
			jRdSmartcard.setSelected(true);
		}
		return jRdSmartcard;
	}

	private JRadioButton getJRdKeyfile()
	{
		if (jRdKeyfile == null)
		{
			jRdKeyfile = new JRadioButton("Keyfile");
			jRdKeyfile.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent event)
				{
					// Fires on both select and deselect, so choosing Smartcard disables the
					// keyfile fields again.
					enableKeyfile(jRdKeyfile.isSelected());
				}
			});
		}
		return jRdKeyfile;
	}

	private void enableKeyfile(boolean b_Enable)
	{
		jTxtKeyfile.setEnabled(b_Enable);
		jBtPath.setEnabled(b_Enable);
		jPwdKeyfile.setEnabled(b_Enable);

		if (jPwdConfirm != null)
		{
			jPwdConfirm.setEnabled(b_Enable);
		}
	}

	private JTextField getJTxtKeyfile()
	{
		if (jTxtKeyfile == null)
		{
			jTxtKeyfile = new JTextField();
		}
		return jTxtKeyfile;
	}

	private JButton getJBtPath()
	{
		if (jBtPath == null)
		{
			jBtPath = new JButton("...");
			jBtPath.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					String strFullPath;

					if (b_Store)
					{
						// The save chooser adds ".mks" to a name without it. Both choosers open in
						// the folder from the settings.
						strFullPath = tools.ShowSaveDlg(ChooseTokenCore.this, getTitle(), ini.GetMBKShareFile(), ".mks", "MBK Key Share (*.mks)");
					}
					else
					{
						strFullPath = tools.ShowOpenDlg(ChooseTokenCore.this, getTitle(), ini.GetMBKShareFile(), ".mks", "MBK Key Share (*.mks)");
					}

					// "" means the chooser was cancelled, so neither the field nor the setting
					// changes.
					if (strFullPath.equals(""))
					{
						return;
					}

					jTxtKeyfile.setText(strFullPath);
					// Stores the parent folder of the choice, for example /home/u/keys/a.mks gives
					// /home/u/keys. The next chooser in any dialog then opens there.
					ini.SetMBKShareFile(tools.ExtractFilenameFromDirPath(strFullPath));
				}
			});
		}
		return jBtPath;
	}

	private JButton getJBtOK()
	{
		if (jBtOK == null)
		{
			jBtOK = new JButton("OK");
			jBtOK.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					if (jRdKeyfile.isSelected())
					{
						String strPassword = new String(jPwdKeyfile.getPassword());

						// An empty path is refused and the dialog stays open.
						if (jTxtKeyfile.getText().length() == 0)
						{
							tools.DisplayErrorMsg(ChooseTokenCore.this, "Invalid keyfile");
							return;
						}

						// b_Store is tested first, which also guarantees jPwdConfirm exists before
						// it is read.
						if (b_Store && !strPassword.equals(new String(jPwdConfirm.getPassword())))
						{
							tools.DisplayErrorMsg(ChooseTokenCore.this, "Password confirmation failed.");
							return;
						}

						parent.strDevSpec = jTxtKeyfile.getText();
						parent.strPassword = strPassword;
					}
					else
					{
						// With no reader set, GetKeySCToken shows its own error and returns null.
						// The dialog stays open, so the user can switch to a keyfile or cancel.
						String strReader = tools.GetKeySCToken(admin);

						if (strReader == null)
						{
							return;
						}

						// Only the reader is written here. parent.strPassword keeps whatever value
						// it already had.
						parent.strDevSpec = strReader;
					}

					// Every result is written into the parent before the flag turns true and the
					// window is disposed.
					parent.b_TakeKeyfile = jRdKeyfile.isSelected();
					parent.token_close_op = true;
					dispose();
				}
			});
		}
		return jBtOK;
	}

	private JButton getJBtCancel()
	{
		if (jBtCancel == null)
		{
			jBtCancel = new JButton("Cancel");
			jBtCancel.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					parent.token_close_op = false;
					dispose();
				}
			});
		}
		return jBtCancel;
	}
}
