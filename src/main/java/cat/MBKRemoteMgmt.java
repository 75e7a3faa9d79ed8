/*
 * Drives master backup key (MBK) work on a CryptoServer from a tabbed Swing dialog: generating a
 * key and writing its shares to smartcards or keyfiles, importing shares, copying shares between
 * tokens, changing an MBK smartcard PIN and listing stored MBKs. All tabs share one action button;
 * each tab sets its label when shown, and its handler branches on the selected tab index.
 * Generation and import run share by share: a part1 method opens a modal token chooser, and a
 * part2 method makes the CSJApi call in a SwingWorker whose done() runs on the event thread,
 * advances cur_shares and calls part1 again. Import finalisation, backup and PIN change are
 * instead handed to the static ToolsThread by method name. CSJApi results come back as strings
 * that are tested for emptiness or for the text "Error", and listings are split on ";;" into
 * 8-field table rows.
 */
package cat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class MBKRemoteMgmt extends JDialog 
{
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanelNorth = null;
	private JPanel jPanelWest = null;
	private JPanel jPanelEast = null;
	private JPanel jPanelSouth = null;
	private JPanel jPanelCenter = null;
	public  JTabbedPane jTabbedPane = null;
	private JPanel jPanelGen = null;
	private JPanel jPanelImp = null;
	private JLabel jLabel3 = null;
	private JTextField  jTxtGenKeyName = null;
	private JLabel jLabel4 = null;
	private JComboBox  jCbGenM = null;
	private JLabel jLabel5 = null;
	private JComboBox  jCbGenN = null;
	private JButton jBtAction = null;
	private JButton jBtCancel = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JTextArea jTextArea = null;
	private JPanel jPanelMsg = null;
	private JPanel jPanelImpMsg = null;
	private JTextArea jTextAreaImp = null;
	private JRadioButton jRdAES32Imp = null;
	private JRadioButton jRdDES16Imp = null;
	private JComboBox  jCbImpK = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel6 = null;
	private JPanel jPanelChgPIN = null;
	private JPanel jPanelChgMsg = null;
	private JTextArea jTextAreaChg = null;
	private JPanel jPanelInfo = null;
	private JCheckBox jChkImpMBK = null;
	private JPanel jPanelBck = null;
	private JPanel jPanelBckMsg = null;
	private JTextArea jTextAreaBck = null;
	private JRadioButton jRdSourceSC = null;
	private JRadioButton jRdSourceKF = null;
	private JRadioButton jRdDestSC = null;
	private JRadioButton jRdDestKF = null;
	private JTextField  jTxtSourceKF = null;
	private JButton jBtSourcePath = null;
	private JTextField  jTxtDestKF = null;
	private JButton jBtDestPath = null;
	private JPanel jPanelSource = null;
	private JPanel jPanelDest = null;
	private JLabel jLabel9 = null;
	private JPasswordField jPwdSource = null;
	private JLabel jLabel10 = null;
	private JLabel jLabel11 = null;
	private JPasswordField jPwdDest = null;
	private JPasswordField jPwdDestConfirm = null;
	private JLabel jLabDummy = null;
	private JLabel jLabDummy1 = null;
	private JLabel jLabDummy3 = null;
	private JLabel lblAESKey;
	private JRadioButton rdbtnXor;
	private JRadioButton rdbtnMOutOf;
	/**
	 * Groups the XOR and m-out-of-n buttons so only one is selected; each of the two getters adds
	 * its own button to this group.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JTextArea txtrThisCommandGives;

	private JTable jTabServerMBKs;
	private JTable jTabSmartCardMBKs;

	/**
	 * Supplies the message boxes, file dialogs, token lookup and file reading used throughout the
	 * dialog.
	 */
	Tools tools = new Tools();
	/**
	 * Static, so every instance of this dialog shares one object; the workers pass it 1 before and
	 * 0 after each CSJApi call, and the by-name dispatch of import, backup and PIN change goes
	 * through it.
	 */
	static ToolsThread tools_thread = new ToolsThread();
	/**
	 * Keeps the share file name picked in a path dialog and hands it to the next path dialog as
	 * its start value.
	 */
	IniSettings ini = new IniSettings();
	CAT admin;
	/**
	 * Replaced by a new modal chooser for each share in showChooseTokenDlg and
	 * showChooseTokenDlgForImp.
	 */
	ChooseTokenCore  choose_token_core;
	/**
	 * strDispText holds the card prompt, e.g. "Ins. Card 2/3" for the second of three shares;
	 * showChooseTokenDlgForImp sets it before readKeyShares_part2 passes it on.
	 */
	String strMBKKeyName, strDispText, strPIN;
	/**
	 * algorithm is 1 for AES and 0 for DES; n_shares is the number of shares written on
	 * generation, m_shares the number read on import, and cur_shares the 1-based share being
	 * handled in either loop.
	 */
	int algorithm, m_shares, n_shares, cur_shares;
	boolean b_Import = false;
	/**
	 * 1 when 'Automatic MBK Import' was ticked at the moment Generate ran, else 0; it goes to
	 * CSMBKGenKeyRemote and also decides the wording of each share message.
	 */
	int direct_import = 0;
	String strSourcePath, strDestPath;
	/**
	 * 0 for smartcard and 1 for keyfile, set by BackupShare from the source and destination radio
	 * buttons.
	 */
	int source_type, dest_type;
	/**
	 * An empty source password is replaced by null in CSMBKShareBackup; the PIN strings go to the
	 * backup call as they stand.
	 */
	String strSourcePwd, strDestPwd, strSourcePIN = "", strDestPIN = "";
	String strDspText = "";
	/**
	 * -1 by default; BackupShare reads it from the source keyfile for a keyfile-to-smartcard copy
	 * and sets it to 1 whenever the destination is a keyfile.
	 */
	int source_key_type;
	String strDlgTitle, strMessage, strPassword;
	int k_shares;
	/**
	 * Handed to each token chooser; when true the share loops call the keyfile variants with
	 * strPassword instead of the smartcard variants with strPIN.
	 */
	boolean b_TakeKeyfile = false;
	/**
	 * Read after each modal token chooser closes: only true lets a share loop continue, and with
	 * its initial false both chooser methods return -1.
	 */
	boolean token_close_op =  false;
	/**
	 * Device specification passed to every share read and write call.
	 */
	String strDevSpec = "";
	/**
	 * Table headers, eight each, matching the eight fields per record that showServerMBKSInfo and
	 * showSmartCardInfo consume.
	 */
	String[] colNamesServerMBKS= {"Slot", "Name", "Length", "Algorithm", "Type", "K", "Generation Date", "KeyCheck Value"};
	String[] colNamesSmartCardMBKS= {"Record", "Name", "Length", "Algorithm", "K", "ID", "Generation Date", "KeyCheck Value"};
	/**
	 * One reused row buffer per table; each record overwrites all eight slots before addRow.
	 */
	Object rowDataServerMBKS[] = new Object[8];
	Object rowDataSmartCardMBKS[] = new Object[8];
	
	/**
	 * Read-only table model; it starts with no columns, which the Info tab adds the first time it
	 * is shown.
	 */
	DefaultTableModel model_server = new DefaultTableModel(){
		@Override
		public boolean isCellEditable(int row, int column)
		{
		    return false;
		}
	};

	DefaultTableModel model_smartcard = new DefaultTableModel(){
		@Override
		public boolean isCellEditable(int row, int column)
		{
		    return false;
		}
	};	

	/**
	 * Shows an Icon value as an icon with no text and anything else as text with the icon cleared,
	 * so an icon left from an earlier cell drawn by this shared renderer does not carry over.
	 */
	DefaultTableCellRenderer cellren = new DefaultTableCellRenderer() {
		private static final long serialVersionUID = 1L;
			
		@Override
        public void setValue(Object val) 
		{
           
            if (val instanceof Icon) 
            {
                setIcon((Icon) val);
                setText("");
            } 
            else 
            {
                setIcon(null);
                super.setValue(val);
            }
        }
    };	
	
	/**
	 * The CAT window passed in becomes the owner of this dialog and is kept for message boxes and
	 * smartcard token lookups.
	 */
	public MBKRemoteMgmt(CAT admin) 
	{
		super(admin);
		this.admin = admin;
		initialize();
	}

	/**
	 * Same as the one-argument constructor, but devSpec is used only to replace the title that
	 * initialize set.
	 */
	public MBKRemoteMgmt(CAT admin, String devSpec) 
	{
		super(admin);
		this.admin = admin;
		initialize();
	    this.setTitle("Master Backup Key for Target CryptoServer (" + devSpec + ")");	
	}	
	
	/**
	 * Builds the whole component tree through getJContentPane, then picks the default share counts
	 * and tab access; the combo indexes rely on makeObj items running from 2 to 16, so index 0 is
	 * m = 2 and index 1 is n = 3.
	 */
	private void initialize() 
	{
		this.setSize(790, 425);
		this.setMinimumSize(new Dimension(480, 480));
		this.setTitle("Remote Master Backup Key (MBK) Management");
		this.setContentPane(getJContentPane());
		jCbGenM.setSelectedIndex(0);
		jCbGenN.setSelectedIndex(1);

		// When Global.b_02000000_login is false, Generate and Import are disabled and the Backup
		// tab is selected instead; Backup, Change PIN and Info stay usable either way.
		if (!Global.b_02000000_login)
		{
			jTabbedPane.setEnabledAt(0, false);
			jTabbedPane.setEnabledAt(1, false);
			jTabbedPane.setSelectedIndex(2);
		}
		else
		{
			jTabbedPane.setEnabledAt(0, true);
			jTabbedPane.setEnabledAt(1, true);
		}

	}

	/**
	 * Lazily builds the BorderLayout root: 10-pixel spacer panels on three sides, the buttons at
	 * the bottom and the tab pane in the centre, plus Escape and window-close handling.
	 */
	private JPanel getJContentPane() 
	{
		if (jContentPane == null) 
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setPreferredSize(new Dimension(790, 425));
			jContentPane.add(getJPanelNorth(), BorderLayout.NORTH);
			jContentPane.add(getJPanelWest(), BorderLayout.WEST);
			jContentPane.add(getJPanelEast(), BorderLayout.EAST);
			jContentPane.add(getJPanelSouth(), BorderLayout.SOUTH);
			jContentPane.add(getJPanelCenter(), BorderLayout.CENTER);

			ActionListener actionListener = new ActionListener() 
			{
				public void actionPerformed(ActionEvent actionEvent) 
				{
					// Escape only hides the dialog; unlike Close and the window-close handler it
					// neither calls CSMBKKillStructures nor disposes.
					setVisible(false);
				}
			};

			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			jContentPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			this.addWindowListener(new java.awt.event.WindowAdapter() 
			{
				@Override
				public void windowClosing(java.awt.event.WindowEvent e) 
				{
					// Closing the window releases the CSJApi MBK structures before disposing, the
					// same as the Close button.
					CSJApi.CSMBKKillStructures();
					dispose();
				}
			});
		}

		return jContentPane;
	}

	private JPanel getJPanelNorth() 
	{
		if(jPanelNorth == null) 
		{
			jPanelNorth = new JPanel();
			jPanelNorth.setLayout(new GridBagLayout());
			jPanelNorth.setPreferredSize(new Dimension(10, 10));
		}
		return jPanelNorth;
	}

	private JPanel getJPanelWest() 
	{
		if(jPanelWest == null) 
		{
			jPanelWest = new JPanel();
			jPanelWest.setLayout(new GridBagLayout());
			jPanelWest.setPreferredSize(new Dimension(10, 10));
		}
		return jPanelWest;
	}

	private JPanel getJPanelEast() 
	{
		if(jPanelEast == null) 
		{
			jPanelEast = new JPanel();
			jPanelEast.setLayout(new GridBagLayout());
			jPanelEast.setPreferredSize(new Dimension(10, 10));
		}
		return jPanelEast;
	}

	/**
	 * Right-aligned strip holding the action button followed by Close.
	 */
	private JPanel getJPanelSouth() 
	{
		if(jPanelSouth == null) 
		{
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanelSouth = new JPanel();
			jPanelSouth.setLayout(flowLayout); 
			jPanelSouth.setPreferredSize(new Dimension(10, 43));
			jPanelSouth.add(getJBtAction(), null);
			jPanelSouth.add(getJBtCancel(), null);
		}
		return jPanelSouth;
	}

	private JPanel getJPanelCenter() 
	{
		if(jPanelCenter == null) 
		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			jPanelCenter = new JPanel();
			jPanelCenter.setLayout(new GridBagLayout());
			jPanelCenter.setPreferredSize(new Dimension(470, 460));
			jPanelCenter.add(getJTabbedPane(), gridBagConstraints);
		}
		return jPanelCenter;
	}

	/**
	 * Tab order fixes the indices that the action handler and getServerMBKs test: 0 Generate, 1
	 * Import, 2 Backup, 3 MBK Change PIN, 4 Info. Inserting or moving a tab means updating those
	 * numbers too.
	 */
	private JTabbedPane getJTabbedPane() 
	{
		if(jTabbedPane == null) 
		{
			jTabbedPane = new JTabbedPane();
			jTabbedPane.setPreferredSize(new Dimension(370, 440));
			jTabbedPane.setFont(new Font("Dialog", Font.PLAIN, 11));
			jTabbedPane.addTab("Generate", null, getJPanelGen(), null);
			jTabbedPane.addTab("Import", null, getJPanelImp(), null);
			jTabbedPane.addTab("Backup", null, getJPanelBck(), null);
			jTabbedPane.addTab("MBK Change PIN", null, getJPanelChgPIN(), null);
			jTabbedPane.addTab("Info", null, getJPanelInfo(), null);
		}
		return jTabbedPane;
	}

	/**
	 * Generate tab grid: row 0 the description, row 1 an empty label, row 4 the name, row 5 the
	 * type label with the AES label, row 6 the XOR and m-out-of-n buttons, rows 7 and 8 the m and
	 * n combos, row 9 the import checkbox, whose weighty 1 takes the spare height.
	 */
	private JPanel getJPanelGen() 
	{
		if (jPanelGen == null) 
		{
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridwidth = 5;
			gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints5.insets = new Insets(10, 20, 0, 0);
			gridBagConstraints5.weighty = 1.0;
			gridBagConstraints5.gridy = 9;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridwidth = 5;
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.insets = new Insets(8, 8, 15, 8);
			gridBagConstraints4.gridy = 0;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.weighty = 1.0;
			gridBagConstraints2.gridwidth = 2;
			gridBagConstraints2.insets = new Insets(10, 8, 16, 8);
			gridBagConstraints2.gridx = 0;
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints12.ipadx = 0;
			gridBagConstraints12.weightx = 0.0D;
			gridBagConstraints12.gridwidth = 2;
			gridBagConstraints12.insets = new Insets(0, 8, 10, 8);
			gridBagConstraints12.gridy = 1;
			jLabel1 = new JLabel();
			GridBagConstraints gridBagConstraints61 = new GridBagConstraints();
			gridBagConstraints61.gridx = 0;
			gridBagConstraints61.anchor = GridBagConstraints.WEST;
			gridBagConstraints61.insets = new Insets(0, 8, 5, 8);
			gridBagConstraints61.gridy = 5;
			jLabel = new JLabel();
			jLabel.setText("MBK Type");
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridwidth = 4;
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.gridy = 8;
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.insets = new Insets(0, 8, 10, 8);
			gridBagConstraints3.gridx = 1;
			GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
			gridBagConstraints41.gridx = 0;
			gridBagConstraints41.anchor = GridBagConstraints.WEST;
			gridBagConstraints41.insets = new Insets(0, 8, 10, 8);
			gridBagConstraints41.gridy = 8;
			jLabel5 = new JLabel();
			jLabel5.setText("n (Shares)");
			GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
			gridBagConstraints31.gridwidth = 4;
			gridBagConstraints31.fill = GridBagConstraints.BOTH;
			gridBagConstraints31.gridy = 7;
			gridBagConstraints31.weightx = 1.0;
			gridBagConstraints31.anchor = GridBagConstraints.WEST;
			gridBagConstraints31.insets = new Insets(0, 8, 10, 8);
			gridBagConstraints31.gridx = 1;
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 0;
			gridBagConstraints21.anchor = GridBagConstraints.WEST;
			gridBagConstraints21.insets = new Insets(0, 8, 10, 8);
			gridBagConstraints21.gridy = 7;
			jLabel4 = new JLabel();
			jLabel4.setText("m (Shares)");
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridwidth = 4;
			gridBagConstraints11.fill = GridBagConstraints.BOTH;
			gridBagConstraints11.gridy = 4;
			gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.insets = new Insets(0, 8, 10, 8);
			gridBagConstraints11.gridx = 1;
			GridBagConstraints gridBagConstraints01 = new GridBagConstraints();
			gridBagConstraints01.gridx = 0;
			gridBagConstraints01.anchor = GridBagConstraints.WEST;
			gridBagConstraints01.insets = new Insets(0, 8, 10, 8);
			gridBagConstraints01.gridy = 4;
			jLabel3 = new JLabel();
			jLabel3.setText("MBK Name");
			jPanelGen = new JPanel();
			jPanelGen.setLayout(new GridBagLayout());
			jPanelGen.setPreferredSize(new Dimension(580, 100));
			jPanelGen.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelGen.add(jLabel3, gridBagConstraints01);
			jPanelGen.add(getJTxtGenKeyName(), gridBagConstraints11);
			GridBagConstraints gbc_lblAESKey = new GridBagConstraints();
			gbc_lblAESKey.anchor = GridBagConstraints.WEST;
			gbc_lblAESKey.insets = new Insets(0, 8, 10, 8);
			gbc_lblAESKey.gridx = 1;
			gbc_lblAESKey.gridy = 5;
			jPanelGen.add(getLblAESKey(), gbc_lblAESKey);
			
			GridBagConstraints gbc_rdbtnXor = new GridBagConstraints();
			gbc_rdbtnXor.ipadx = 1;
			gbc_rdbtnXor.anchor = GridBagConstraints.WEST;
			gbc_rdbtnXor.insets = new Insets(20, 10, 5, 5);
			gbc_rdbtnXor.gridx = 1;
			gbc_rdbtnXor.gridy = 6;
			
			GridBagConstraints gbc_rdbtnMOutOf = new GridBagConstraints();
			gbc_rdbtnMOutOf.anchor = GridBagConstraints.WEST;
			gbc_rdbtnMOutOf.gridwidth = 3;
			gbc_rdbtnMOutOf.insets = new Insets(20, 0, 5, 5);
			gbc_rdbtnMOutOf.gridx = 2;
			gbc_rdbtnMOutOf.gridy = 6;
			// The combos are created before the radio buttons because getRdbtnMOutOf selects its
			// button after adding a listener that enables jCbGenM and jCbGenN; built in the other
			// order, that listener would reach null fields.
			jPanelGen.add(getJCbGenM(), gridBagConstraints31);
			jPanelGen.add(getJCbGenN(), gridBagConstraints3);
			jPanelGen.add(getRdbtnMOutOf(), gbc_rdbtnMOutOf);
			jPanelGen.add(getRdbtnXor(), gbc_rdbtnXor);
			jPanelGen.add(jLabel4, gridBagConstraints21);
			jPanelGen.add(jLabel5, gridBagConstraints41);
			jPanelGen.add(jLabel, gridBagConstraints61);
			jPanelGen.add(jLabel1, gridBagConstraints12);
			jPanelGen.add(getJPanelMsg(), gridBagConstraints4);
			jPanelGen.add(getJChkImpMBK(), gridBagConstraints5);

			// Any change of this panel's enabled property resets the action label to Generate.
			jPanelGen.addPropertyChangeListener(new java.beans.PropertyChangeListener() 
			{
				public void propertyChange(java.beans.PropertyChangeEvent evt) 
				{ 
					if (evt.getPropertyName().equals("enabled"))
					{
						jBtAction.setText("Generate...");
					}
				}
			});
			
			// On showing the tab, the action button is enabled only while a key name is entered,
			// the same rule the caret listener on the name field applies.
			jPanelGen.addComponentListener(new java.awt.event.ComponentAdapter() 
			{
				@Override
				public void componentShown(java.awt.event.ComponentEvent e) 
				{
					jBtAction.setText("Generate...");
					if (jTxtGenKeyName.getText().length() > 0)
					{
						jBtAction.setEnabled(true);
					}
					else
					{
						jBtAction.setEnabled(false);
					}
				}
			});
		}
		return jPanelGen;
	}

	/**
	 * Import tab grid: row 0 the description, at least 77 pixels tall; row 1 the type label and
	 * AES button; row 2 the DES button; row 3 the m label and combo; row 4 an empty label whose
	 * weighty 1 pushes the rows up.
	 */
	private JPanel getJPanelImp() 
	{
		if (jPanelImp == null) 
		{
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 1;
			gridBagConstraints12.weighty = 1.0;
			gridBagConstraints12.gridy = 4;
			jLabDummy = new JLabel();
			jLabDummy.setText("   ");
			GridBagConstraints gridBagConstraints02 = new GridBagConstraints();
			gridBagConstraints02.gridx = 0;
			gridBagConstraints02.insets = new Insets(0, 8, 0, 0);
			gridBagConstraints02.anchor = GridBagConstraints.WEST;
			gridBagConstraints02.gridy = 1;
			jLabel2 = new JLabel();
			jLabel2.setText("m (Shares)");
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.insets = new Insets(0, 8, 0, 0);
			gridBagConstraints11.anchor = GridBagConstraints.WEST;
			gridBagConstraints11.gridy = 3;
			jLabel6 = new JLabel();
			jLabel6.setText("MBK Type");
			GridBagConstraints gridBagConstraints01 = new GridBagConstraints();
			gridBagConstraints01.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints01.gridy = 3;
			gridBagConstraints01.weightx = 0.8D;
			gridBagConstraints01.insets = new Insets(0, 8, 0, 8);
			gridBagConstraints01.gridx = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.insets = new Insets(0, 8, 10, 0);
			gridBagConstraints3.gridy = 2;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.insets = new Insets(0, 8, 0, 0);
			gridBagConstraints2.gridy = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.ipady = 1;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.insets = new Insets(8, 8, 15, 8);
			gridBagConstraints1.gridwidth = 2;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.weightx = 0.0;
			gridBagConstraints1.gridy = 0;
			jPanelImp = new JPanel();
			GridBagLayout gbl_jPanelImp = new GridBagLayout();
			gbl_jPanelImp.rowHeights = new int[] {77, 0, 0, 0, 0};
			jPanelImp.setLayout(gbl_jPanelImp);
			jPanelImp.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelImp.add(getJPanelImpMsg(), gridBagConstraints1);
			jPanelImp.add(getJRdAES32Imp(), gridBagConstraints2);
			jPanelImp.add(getJRdDES16Imp(), gridBagConstraints3);
			jPanelImp.add(getJCbImpK(), gridBagConstraints01);
			jPanelImp.add(jLabel2, gridBagConstraints11);
			jPanelImp.add(jLabel6, gridBagConstraints02);
			jPanelImp.add(jLabDummy, gridBagConstraints12);
			// Import needs no input check, so showing the tab enables the button at once.
			jPanelImp.addComponentListener(new java.awt.event.ComponentAdapter() 
			{
				@Override
				public void componentShown(java.awt.event.ComponentEvent e) 
				{
					jBtAction.setText("Import...");
					jBtAction.setEnabled(true);
				}
			});
			
			// Makes the AES and DES buttons exclusive; AES starts selected.
			ButtonGroup grp = new ButtonGroup();
			grp.add(jRdAES32Imp);
			grp.add(jRdDES16Imp);
		}
		return jPanelImp;
	}

	/**
	 * Key name field: the caret listener ties the action button to a non-empty name, and the key
	 * listener caps typed input at eight characters.
	 */
	private JTextField getJTxtGenKeyName() 
	{
		if(jTxtGenKeyName == null) 
		{
			jTxtGenKeyName = new JTextField();
			
			// Runs on every caret move, so the button follows the text length; deleting the last
			// character, for example, disables it.
			jTxtGenKeyName.addCaretListener(new javax.swing.event.CaretListener() 
			{
				public void caretUpdate(javax.swing.event.CaretEvent e) 
				{
					if (jTxtGenKeyName.getText().length() > 0)
					{
						jBtAction.setEnabled(true);
					}
					else
					{
						jBtAction.setEnabled(false);
					}
				}
			});
			
			jTxtGenKeyName.addKeyListener(new java.awt.event.KeyAdapter() 
			{

			    @Override
			    public void keyTyped(java.awt.event.KeyEvent e) 
				{
	                int iLimit = 8;   
	                // backspace is always accepted, other input only up to the limit
	                if (e.getKeyChar() == '\b')
	                	return;
					// With 8 characters already present the length exceeds 7 and the key is
					// consumed; at 7 the key is accepted and the name reaches 8.
					if (jTxtGenKeyName.getText().length() > iLimit-1)
					{
					        e.consume();	
					}
			    }
			});
		}
		return jTxtGenKeyName;
	}

	/**
	 * Offers m from 2 to 16, fifteen entries; initialize selects index 0, which is 2.
	 */
	private JComboBox getJCbGenM() 
	{
		if(jCbGenM == null) 
		{
			jCbGenM = new JComboBox();
			
			for(int i=2;i<=16;i++) 
			{
				jCbGenM.addItem(makeObj(Integer.toString(i)));
			}
		}
		return jCbGenM;
	}

	/**
	 * Offers n from 2 to 16; initialize selects index 1, which is 3, so the default is 2 out of 3.
	 */
	private JComboBox getJCbGenN() 
	{
		if(jCbGenN == null) 
		{
			jCbGenN = new JComboBox();

			for(int i=2;i<=16;i++)
			{
				jCbGenN.addItem(makeObj(Integer.toString(i)));
			}
		}
		return jCbGenN;
	}

	/**
	 * Wraps a number string in an object whose toString returns it; the combos display that text
	 * and the action handler reads it back with toString and Integer.parseInt.
	 */
	private Object makeObj(final String item)  
	{
		return new Object() 
		{
			public String toString() 
			{
				return item;
			}
		};
	}

    /**
     * Removes rows from the last index down, so each removeRow index stays valid; with no rows the
     * loop does not run.
     */
    private void cleanTableServerMBKs()
    {
		int rowCount = model_server.getRowCount();

    	for (int i = rowCount; i > 0; i--)
	    {
			model_server.removeRow(i-1);
	    }
    }

    private void cleanTableSmartCardMBKs()
    {
		int rowCount = model_smartcard.getRowCount();

    	for (int i = rowCount; i > 0; i--)
	    {
			model_smartcard.removeRow(i-1);
	    }
    }

	/**
	 * Bordered box around the Generate description; the text area fills it.
	 */
	private JPanel getJPanelMsg() 
	{
		if(jPanelMsg == null) 
		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.ipadx = 3;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridwidth = 3;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			gridBagConstraints.weightx = 1.0;
			
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.fill = GridBagConstraints.BOTH;
			gridBagConstraints11.weighty = 1.0;
			gridBagConstraints11.gridwidth = 2;
			gridBagConstraints11.weightx = 1.0;
			jPanelMsg = new JPanel();
			GridBagLayout gbl_jPanelMsg = new GridBagLayout();
			gbl_jPanelMsg.columnWeights = new double[]{1.0, 0.0, 0.0};
			jPanelMsg.setLayout(gbl_jPanelMsg);
			jPanelMsg.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			jPanelMsg.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelMsg.add(getJTextArea(), gridBagConstraints);
		}
		return jPanelMsg;
	}

	/**
	 * Read-only, transparent text that wraps at word boundaries, so the panel's background shows
	 * through.
	 */
	private JTextArea getJTextArea() 
	{
		if(jTextArea == null) 
		{
			jTextArea = new JTextArea();
			jTextArea.setFont(new Font("Dialog", Font.PLAIN, 11));
			jTextArea.setText("This command generates MBK key shares and stores the generated shares on smartcards or key tokens." +
				" The MBK will not be stored in the CryptoServer, if the checkbox 'Automatic MBK Import' is deactivated.");
			jTextArea.setEditable(false);
			jTextArea.setEnabled(true);
			jTextArea.setOpaque(false);
			jTextArea.setWrapStyleWord(true);
			jTextArea.setLineWrap(true);
		}
		return jTextArea;
	}

	private JPanel getJPanelImpMsg() 
	{
		if(jPanelImpMsg == null) 
		{		
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.weighty = 2.8D;
			gridBagConstraints2.gridwidth = 3;
			gridBagConstraints2.insets = new Insets(4, 4, 4, 4);
			gridBagConstraints2.weightx = 1.0;

			jPanelImpMsg = new JPanel();
			GridBagLayout gbl_jPanelImpMsg = new GridBagLayout();
			gbl_jPanelImpMsg.columnWeights = new double[]{0.0, 0.0, 0.0};
			gbl_jPanelImpMsg.rowWeights = new double[]{1.0};
			gbl_jPanelImpMsg.rowHeights = new int[] {43};
			jPanelImpMsg.setLayout(gbl_jPanelImpMsg);
			jPanelImpMsg.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			jPanelImpMsg.setPreferredSize(new Dimension(351, 40));
			jPanelImpMsg.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelImpMsg.setMinimumSize(new Dimension(351, 40));
			jPanelImpMsg.add(getJTextAreaImp(), gridBagConstraints2);
		}
		return jPanelImpMsg;
	}

	private JTextArea getJTextAreaImp() 
	{
		if(jTextAreaImp == null) 
		{
			jTextAreaImp = new JTextArea();
			jTextAreaImp.setFont(new Font("Dialog", Font.PLAIN, 11));
			jTextAreaImp.setText("This command imports m shares of an MBK from smartcard or keyfile tokens into the CryptoServer." +
				" An existing MBK will be overwritten.");
			jTextAreaImp.setEditable(false);
			jTextAreaImp.setEnabled(true);
			jTextAreaImp.setOpaque(false);
			jTextAreaImp.setWrapStyleWord(true);
			jTextAreaImp.setLineWrap(true);
		}
		return jTextAreaImp;
	}

	/**
	 * AES starts selected, which gives algorithm 1 on Import unless DES is picked.
	 */
	private JRadioButton getJRdAES32Imp() 
	{
		if(jRdAES32Imp == null) 
		{
			jRdAES32Imp = new JRadioButton();
			jRdAES32Imp.setText("AES (32 bytes)");
			jRdAES32Imp.setSelected(true);
		}
		return jRdAES32Imp;
	}

	private JRadioButton getJRdDES16Imp() 
	{
		if(jRdDES16Imp == null) 
		{
			jRdDES16Imp = new JRadioButton();
			jRdDES16Imp.setText("DES (16 bytes)");
		}
		return jRdDES16Imp;
	}

	/**
	 * Number of shares to read on Import, 2 to 16; its text becomes m_shares when the action runs.
	 */
	private JComboBox getJCbImpK() 
	{
		if(jCbImpK == null) 
		{
			jCbImpK = new JComboBox();
			
			for(int i=2;i<=16;i++) 
			{
				 jCbImpK.addItem(makeObj(Integer.toString(i)));
			}
		}
		return jCbImpK;
	}

	/**
	 * Change PIN tab: the description on row 0 and an empty label below it whose weighty 1 keeps
	 * the description at the top.
	 */
	private JPanel getJPanelChgPIN() 
	{
		if(jPanelChgPIN == null) 
		{
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 1;
			gridBagConstraints21.weighty = 1.0;
			gridBagConstraints21.gridwidth = 3;
			gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints21.weightx = 1.0;
			gridBagConstraints21.gridy = 1;
			jLabDummy1 = new JLabel();
			jLabDummy1.setText("   ");
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridy = 0;
			gridBagConstraints4.insets = new Insets(8, 8, 15, 8);
			gridBagConstraints4.gridwidth = 3;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			jPanelChgPIN = new JPanel();
			jPanelChgPIN.setLayout(new GridBagLayout());
			jPanelChgPIN.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelChgPIN.add(getJPanelChgMsg(), gridBagConstraints4);
			jPanelChgPIN.add(jLabDummy1, gridBagConstraints21);
			jPanelChgPIN.addComponentListener(new java.awt.event.ComponentAdapter() 
			{
				@Override
				public void componentShown(java.awt.event.ComponentEvent e) 
				{
					jBtAction.setText("Change PIN...");
					jBtAction.setEnabled(true);
				}
			});
		}
		return jPanelChgPIN;
	}

	private JPanel getJPanelChgMsg() 
	{
		if(jPanelChgMsg == null) 
		{
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			gridBagConstraints22.fill = GridBagConstraints.BOTH;
			gridBagConstraints22.weighty = 1.0;
			gridBagConstraints22.insets = new Insets(4, 4, 4, 4);
			gridBagConstraints22.gridwidth = 3;
			gridBagConstraints22.weightx = 1.0;
			jPanelChgMsg = new JPanel();
			GridBagLayout gbl_jPanelChgMsg = new GridBagLayout();
			gbl_jPanelChgMsg.rowHeights = new int[] {58};
			jPanelChgMsg.setLayout(gbl_jPanelChgMsg);
			jPanelChgMsg.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelChgMsg.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			jPanelChgMsg.add(getJTextAreaChg(), gridBagConstraints22);
		}
		return jPanelChgMsg;
	}

	private JTextArea getJTextAreaChg() 
	{
		if(jTextAreaChg == null) 
		{
			jTextAreaChg = new JTextArea();
			jTextAreaChg.setFont(new Font("Dialog", Font.PLAIN, 11));
			jTextAreaChg.setText("This command changes the PIN of an MBK smartcard. The MBK change PIN command has no effect to other PIN's e.g. for a user key." +
					" The PIN Pad dialog requires the current PIN and twice a new PIN");
			jTextAreaChg.setEditable(false);
			jTextAreaChg.setEnabled(true);
			jTextAreaChg.setOpaque(false);
			jTextAreaChg.setWrapStyleWord(true);
			jTextAreaChg.setPreferredSize(new Dimension(339, 42));
			jTextAreaChg.setLineWrap(true);
		}
		return jTextAreaChg;
	}

	/**
	 * Info tab laid out with SpringLayout: the description box, the server label and table, and
	 * the smartcard label and table are stacked from the top, all sharing the description box's
	 * left and right edges.
	 */
	private JPanel getJPanelInfo() 
	{
		if(jPanelInfo == null) 
		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(5, 30, 0, 0);
			gridBagConstraints.gridy = 2;
			jPanelInfo = new JPanel();
			jPanelInfo.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelInfo.setBorder(null);
			SpringLayout springLayout = new SpringLayout();
			jPanelInfo.setLayout(springLayout);
			
			JPanel pnlServerTab = new JPanel();
			pnlServerTab.setFont(new Font("Dialog", Font.PLAIN, 11));
			springLayout.putConstraint(SpringLayout.NORTH, pnlServerTab, 8, SpringLayout.NORTH, jPanelInfo);
			springLayout.putConstraint(SpringLayout.WEST, pnlServerTab, 8, SpringLayout.WEST, jPanelInfo);
			// The description box spans from 8 to 66 pixels below the panel top, so it is 58
			// pixels tall.
			springLayout.putConstraint(SpringLayout.SOUTH, pnlServerTab, 66, SpringLayout.NORTH, jPanelInfo);
			pnlServerTab.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			jPanelInfo.add(pnlServerTab);
			
			Component horizontalGlue = Box.createHorizontalGlue();
			// The box's right edge follows horizontalGlue, which is pinned 10 pixels inside the
			// panel's right edge, so the box and both tables widen with the dialog.
			springLayout.putConstraint(SpringLayout.EAST, pnlServerTab, 0, SpringLayout.EAST, horizontalGlue);
			GridBagLayout gbl_pnlServerTab = new GridBagLayout();
			gbl_pnlServerTab.columnWidths = new int[] {707, 0};
			gbl_pnlServerTab.rowHeights = new int[] {54, 0};
			gbl_pnlServerTab.columnWeights = new double[] {1.0, Double.MIN_VALUE};
			gbl_pnlServerTab.rowWeights = new double[] {1.0, Double.MIN_VALUE};
			pnlServerTab.setLayout(gbl_pnlServerTab);
			
			GridBagConstraints gbc_txtrThisCommandGives = new GridBagConstraints();
			gbc_txtrThisCommandGives.insets = new Insets(4, 4, 4, 4);
			gbc_txtrThisCommandGives.fill = GridBagConstraints.BOTH;
			gbc_txtrThisCommandGives.gridx = 0;
			gbc_txtrThisCommandGives.gridy = 0;
			pnlServerTab.add(getTxtrThisCommandGives(), gbc_txtrThisCommandGives);
			springLayout.putConstraint(SpringLayout.NORTH, horizontalGlue, 40, SpringLayout.NORTH, jPanelInfo);
			springLayout.putConstraint(SpringLayout.EAST, horizontalGlue, -10, SpringLayout.EAST, jPanelInfo);
			jPanelInfo.add(horizontalGlue);
			
			JLabel lblMbksStoredInThe = new JLabel("MBKs stored in the CryptoServer");
			springLayout.putConstraint(SpringLayout.NORTH, lblMbksStoredInThe, 13, SpringLayout.SOUTH, pnlServerTab);
			springLayout.putConstraint(SpringLayout.WEST, lblMbksStoredInThe, 0, SpringLayout.WEST, pnlServerTab);
			jPanelInfo.add(lblMbksStoredInThe);
			
			JPanel pnlTableServerMBKs = new JPanel();
			pnlTableServerMBKs.setFont(new Font("Dialog", Font.PLAIN, 11));
			springLayout.putConstraint(SpringLayout.NORTH, pnlTableServerMBKs, 6, SpringLayout.SOUTH, lblMbksStoredInThe);
			springLayout.putConstraint(SpringLayout.WEST, pnlTableServerMBKs, 0, SpringLayout.WEST, pnlServerTab);
			// The server table area starts 6 pixels below its label and ends 116 below it, giving
			// 110 pixels of height.
			springLayout.putConstraint(SpringLayout.SOUTH, pnlTableServerMBKs, 116, SpringLayout.SOUTH, lblMbksStoredInThe);
			springLayout.putConstraint(SpringLayout.EAST, pnlTableServerMBKs, 0, SpringLayout.EAST, pnlServerTab);
			jPanelInfo.add(pnlTableServerMBKs);
			GridBagLayout gbl_pnlTableServerMBKs = new GridBagLayout();
			gbl_pnlTableServerMBKs.columnWidths = new int[] {0, 0};
			gbl_pnlTableServerMBKs.rowHeights = new int[] {0, 0};
			gbl_pnlTableServerMBKs.columnWeights = new double[] {1.0, Double.MIN_VALUE};
			gbl_pnlTableServerMBKs.rowWeights = new double[] {1.0, Double.MIN_VALUE};
			pnlTableServerMBKs.setLayout(gbl_pnlTableServerMBKs);
			
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
			GridBagConstraints gbc_scrollPane = new GridBagConstraints();
			gbc_scrollPane.fill = GridBagConstraints.BOTH;
			gbc_scrollPane.gridx = 0;
			gbc_scrollPane.gridy = 0;
			pnlTableServerMBKs.add(scrollPane, gbc_scrollPane);
			
			jTabServerMBKs = new JTable(model_server);
			jTabServerMBKs.setFont(new Font("Monospaced", Font.PLAIN, 12));
			scrollPane.setViewportView(jTabServerMBKs);

			JLabel lblMbksStoredOn = new JLabel("MBKs stored on Smartcard");
			springLayout.putConstraint(SpringLayout.NORTH, lblMbksStoredOn, 20, SpringLayout.SOUTH, pnlTableServerMBKs);
			springLayout.putConstraint(SpringLayout.WEST, lblMbksStoredOn, 0, SpringLayout.WEST, pnlServerTab);
			jPanelInfo.add(lblMbksStoredOn);

			JPanel pnlTableSmartCardMBKs = new JPanel();
			pnlTableSmartCardMBKs.setFont(new Font("Dialog", Font.PLAIN, 11));
			springLayout.putConstraint(SpringLayout.NORTH, pnlTableSmartCardMBKs, 6, SpringLayout.SOUTH, lblMbksStoredOn);
			springLayout.putConstraint(SpringLayout.WEST, pnlTableSmartCardMBKs, 0, SpringLayout.WEST, pnlServerTab);
			// The smartcard table area runs from 6 to 101 pixels below its label, giving 95 pixels
			// of height.
			springLayout.putConstraint(SpringLayout.SOUTH, pnlTableSmartCardMBKs, 101, SpringLayout.SOUTH, lblMbksStoredOn);
			springLayout.putConstraint(SpringLayout.EAST, pnlTableSmartCardMBKs, 0, SpringLayout.EAST, pnlServerTab);
			jPanelInfo.add(pnlTableSmartCardMBKs);
			GridBagLayout gbl_pnlTableSmartCardMBKs = new GridBagLayout();
			gbl_pnlTableSmartCardMBKs.columnWidths = new int[] {0, 0};
			gbl_pnlTableSmartCardMBKs.rowHeights = new int[] {0, 0};
			gbl_pnlTableSmartCardMBKs.columnWeights = new double[] {1.0, Double.MIN_VALUE};
			gbl_pnlTableSmartCardMBKs.rowWeights = new double[] {1.0, Double.MIN_VALUE};
			pnlTableSmartCardMBKs.setLayout(gbl_pnlTableSmartCardMBKs);
			
			JScrollPane scrollPane_1 = new JScrollPane();
			scrollPane_1.setFont(new Font("Dialog", Font.PLAIN, 11));
			GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
			gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
			gbc_scrollPane_1.gridx = 0;
			gbc_scrollPane_1.gridy = 0;
			pnlTableSmartCardMBKs.add(scrollPane_1, gbc_scrollPane_1);

			jTabSmartCardMBKs = new JTable(model_smartcard);
			jTabSmartCardMBKs.setFont(new Font("Monospaced", Font.PLAIN, 12));
			scrollPane_1.setViewportView(jTabSmartCardMBKs);
	
			// Showing Info enables Card Info, empties both tables, adds the columns once and
			// requests the server listing.
			jPanelInfo.addComponentListener(new java.awt.event.ComponentAdapter() 
			{
				@Override
				public void componentShown(java.awt.event.ComponentEvent e) 
				{
					jBtAction.setText("Card Info...");
					jBtAction.setEnabled(true);
					cleanTableServerMBKs();
					cleanTableSmartCardMBKs();
					
					// Columns are added only while the model has none, so repeated showings do not
					// duplicate them.
					if (model_server.getColumnCount() == 0)
					{						
						for (int i = 0; i < colNamesServerMBKS.length ; i++)
						{
							model_server.addColumn(colNamesServerMBKS[i]);
						}
					}
					
					if (model_smartcard.getColumnCount() == 0)
					{
						for (int i = 0; i < colNamesSmartCardMBKS.length ; i++)
						{
							model_smartcard.addColumn(colNamesSmartCardMBKS[i]);
						}
					}
					
					// Started while Info is the selected tab, so the reply goes to
					// showServerMBKSInfo and fills the server table; the smartcard table stays
					// empty until Card Info is pressed.
					getServerMBKs();
				}
			});
		}
		return jPanelInfo;
	}

	/**
	 * Source token box: smartcard and keyfile buttons, the keyfile path with its browse button,
	 * and a password field; all the keyfile controls start disabled.
	 */
	private JPanel getJPanelSource() 
	{
		if(jPanelSource == null) 
		{
			GridBagConstraints gridBagConstraints43 = new GridBagConstraints();
			gridBagConstraints43.fill = GridBagConstraints.BOTH;
			gridBagConstraints43.gridy = 3;
			gridBagConstraints43.weightx = 11.0D;
			gridBagConstraints43.gridwidth = 3;
			gridBagConstraints43.insets = new Insets(0, 8, 5, 0);
			gridBagConstraints43.gridx = 1;
			GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
			gridBagConstraints33.gridx = 0;
			gridBagConstraints33.anchor = GridBagConstraints.WEST;
			gridBagConstraints33.insets = new Insets(0, 16, 5, 0);
			gridBagConstraints33.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints33.gridy = 3;
			jLabel9 = new JLabel();
			jLabel9.setText("Password");
			GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
			gridBagConstraints32.insets = new Insets(0, 8, 5, 0);
			gridBagConstraints32.gridy = 1;
			gridBagConstraints32.fill = GridBagConstraints.NONE;
			gridBagConstraints32.gridx = 4;
			GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
			gridBagConstraints23.insets = new Insets(0, 8, 5, 0);
			gridBagConstraints23.gridx = 2;
			gridBagConstraints23.gridy = 1;
			gridBagConstraints23.weightx = 1.0D;
			gridBagConstraints23.gridwidth = 2;
			gridBagConstraints23.fill = GridBagConstraints.BOTH;
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.anchor = GridBagConstraints.WEST;
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.gridy = 1;
			gridBagConstraints13.insets = new Insets(0, 16, 0, 0);
			GridBagConstraints gridBagConstraints03 = new GridBagConstraints();
			gridBagConstraints03.anchor = GridBagConstraints.WEST;
			gridBagConstraints03.gridx = 0;
			gridBagConstraints03.gridy = 0;
			gridBagConstraints03.insets = new Insets(0, 16, 0, 0);
			jPwdSource = getJPwdField();
			jPanelSource = new JPanel();
			jPanelSource.setLayout(new GridBagLayout());
			jPanelSource.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Source Token", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			jPanelSource.add(getJRdSourceSC(), gridBagConstraints03);
			jPanelSource.add(getJRdSourceKF(), gridBagConstraints13);
			jPanelSource.add(getJTxtSourceKF(), gridBagConstraints23);
			jPanelSource.add(getJBtSourcePath(), gridBagConstraints32);
			jPanelSource.add(jLabel9, gridBagConstraints33);
			jPanelSource.add(jPwdSource, gridBagConstraints43);
		}
		return jPanelSource;
	}

	/**
	 * Destination token box, laid out like the source box but with password and confirmation
	 * fields.
	 */
	private JPanel getJPanelDest() 
	{
		if(jPanelDest == null) 
		{
			GridBagConstraints gridBagConstraints45 = new GridBagConstraints();
			gridBagConstraints45.fill = GridBagConstraints.BOTH;
			gridBagConstraints45.gridy = 3;
			gridBagConstraints45.weightx = 1.0D;
			gridBagConstraints45.insets = new Insets(0, 8, 5, 0);
			gridBagConstraints45.gridx = 1;
			GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
			gridBagConstraints35.gridx = 0;
			gridBagConstraints35.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints35.gridy = 3;
			GridBagConstraints gridBagConstraints44 = new GridBagConstraints();
			gridBagConstraints44.fill = GridBagConstraints.BOTH;
			gridBagConstraints44.gridy = 2;
			gridBagConstraints44.weightx = 1.0D;
			gridBagConstraints44.insets = new Insets(0, 8, 5, 0);
			gridBagConstraints44.gridx = 1;
			GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
			gridBagConstraints34.gridx = 0;
			gridBagConstraints34.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints34.gridy = 2;
			jLabel10 = new JLabel("Password");
			jLabel11 = new JLabel("Confirm Password");
			GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
			gridBagConstraints31.insets = new Insets(0, 8, 5, 0);
			gridBagConstraints31.gridy = 1;
			gridBagConstraints31.gridx = 2;
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			gridBagConstraints22.fill = GridBagConstraints.BOTH;
			gridBagConstraints22.gridx = 1;
			gridBagConstraints22.gridy = 1;
			gridBagConstraints22.weightx = 1.0D;
			gridBagConstraints22.anchor = GridBagConstraints.WEST;
			gridBagConstraints22.insets = new Insets(0, 8, 5, 0);
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.anchor = GridBagConstraints.WEST;
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.gridy = 1;
			gridBagConstraints12.insets = new Insets(0, 16, 0, 0);
			GridBagConstraints gridBagConstraints02 = new GridBagConstraints();
			gridBagConstraints02.anchor = GridBagConstraints.WEST;
			gridBagConstraints02.gridx = 0;
			gridBagConstraints02.gridy = 0;
			gridBagConstraints02.insets = new Insets(0, 16, 0, 0);
			jPwdDest = getJPwdField();
			jPwdDestConfirm = getJPwdField();
			jPanelDest = new JPanel();
			jPanelDest.setLayout(new GridBagLayout());
			jPanelDest.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Destination Token", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			jPanelDest.add(getJRdDestSC(), gridBagConstraints02);
			jPanelDest.add(getJRdDestKF(), gridBagConstraints12);
			jPanelDest.add(getJTxtDestKF(), gridBagConstraints22);
			jPanelDest.add(getJBtDestPath(), gridBagConstraints31);
			jPanelDest.add(jLabel10, gridBagConstraints34);
			jPanelDest.add(jPwdDest, gridBagConstraints44);
			jPanelDest.add(jLabel11, gridBagConstraints35);
			jPanelDest.add(jPwdDestConfirm, gridBagConstraints45);
			// Both button groups are built here; the source group needs jRdSourceSC and
			// jRdSourceKF, which already exist because getJPanelBck calls getJPanelSource before
			// this method.
			ButtonGroup grpDest = new ButtonGroup();
			grpDest.add(jRdDestSC);
			grpDest.add(jRdDestKF);
			ButtonGroup grpSource = new ButtonGroup();
			grpSource.add(jRdSourceSC);
			grpSource.add(jRdSourceKF);
		}
		return jPanelDest;
	}

	/**
	 * Returns a new disabled password field on every call; the radio listeners enable it for
	 * keyfile tokens.
	 */
	private JPasswordField getJPwdField() 
	{
		JPasswordField jPwdTemp;
		jPwdTemp = new JPasswordField();
		jPwdTemp.setEnabled(false);

		return jPwdTemp;
	}
	private JLabel getLblAESKey() {
		if (lblAESKey == null) {
			lblAESKey = new JLabel("256 Bit AES Key");
		}
		return lblAESKey;
	}
	/**
	 * XOR disables both share combos; the action handler then forces m and n to 2.
	 */
	private JRadioButton getRdbtnXor() {
		if (rdbtnXor == null) {
			rdbtnXor = new JRadioButton("XOR");
			
			// The listener fires on selection and deselection alike and disables the combos either
			// way.
			rdbtnXor.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					jCbGenM.setEnabled(false);
					jCbGenN.setEnabled(false);
				}
			});
			buttonGroup.add(rdbtnXor);			
		}
		return rdbtnXor;			
	}
	
	private JRadioButton getRdbtnMOutOf() {
		if (rdbtnMOutOf == null) {
			rdbtnMOutOf = new JRadioButton("m out of n");
			// Like the XOR listener, this runs on selection and deselection alike, here enabling
			// the combos.
			rdbtnMOutOf.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					jCbGenM.setEnabled(true);
					jCbGenN.setEnabled(true);
				}
			});
			// Selected after the listener is added, so this fires it once and enables the combos
			// at build time.
			rdbtnMOutOf.setSelected(true);
			buttonGroup.add(rdbtnMOutOf);
			
		}
		return rdbtnMOutOf;
	}
	private JTextArea getTxtrThisCommandGives() {
		if (txtrThisCommandGives == null) {
			txtrThisCommandGives = new JTextArea();
			txtrThisCommandGives.setEditable(false);
			txtrThisCommandGives.setLineWrap(true);
			txtrThisCommandGives.setWrapStyleWord(true);
			txtrThisCommandGives.setFont(new Font("Dialog", Font.PLAIN, 11));
			txtrThisCommandGives.setOpaque(false);
			txtrThisCommandGives.setText("This command gives information about stored MBKs in the CryptoServer and on smartcards. ");
		}
		return txtrThisCommandGives;
	}

	/**
	 * When ticked at Generate time, direct_import becomes 1.
	 */
	private JCheckBox getJChkImpMBK() 
	{
		if(jChkImpMBK == null) 
		{
			jChkImpMBK = new JCheckBox();
			jChkImpMBK.setText("Automatic MBK Import");
			jChkImpMBK.setActionCommand("Automatic MBK Import");
		}
		return jChkImpMBK;
	}

	/**
	 * Backup tab grid: the description on the first row, the source box on row 1, the destination
	 * box on row 2, and an empty label on row 3 whose weighty 1 takes the spare height.
	 */
	private JPanel getJPanelBck() 
	{
		if(jPanelBck == null) 
		{
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 2;
			gridBagConstraints5.weighty = 1.0;
			gridBagConstraints5.gridy = 3;
			jLabDummy3 = new JLabel();
			jLabDummy3.setText("   ");
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 1;
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.gridwidth = 3;
			gridBagConstraints4.insets = new Insets(10, 8, 10, 8);
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.weighty = 0.0;
			gridBagConstraints4.gridy = 2;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.gridwidth = 3;
			gridBagConstraints3.insets = new Insets(0, 8, 0, 8);
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.gridy = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = -1;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(8, 8, 15, 8);
			gridBagConstraints.gridwidth = 3;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.gridy = -1;
			jPanelBck = new JPanel();
			GridBagLayout gbl_jPanelBck = new GridBagLayout();
			gbl_jPanelBck.columnWidths = new int[] {0, -12, 0, 0};
			jPanelBck.setLayout(gbl_jPanelBck);
			jPanelBck.setPreferredSize(new Dimension(367, 350));
			jPanelBck.add(getJPanelBckMsg(), gridBagConstraints);
			jPanelBck.add(getJPanelSource(), gridBagConstraints3);
			jPanelBck.add(getJPanelDest(), gridBagConstraints4);
			jPanelBck.add(jLabDummy3, gridBagConstraints5);
			jPanelBck.addComponentListener(new java.awt.event.ComponentAdapter() 
			{
				@Override
				public void componentShown(java.awt.event.ComponentEvent e) 
				{
					jBtAction.setText("Backup...");
					jBtAction.setEnabled(true);
				}
			});
		}
		return jPanelBck;
	}

	private JPanel getJPanelBckMsg() 
	{
		if(jPanelBckMsg == null) 
		{
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.weighty = 1.0;
			gridBagConstraints2.insets = new Insets(4, 4, 4, 4);
			gridBagConstraints2.gridwidth = 3;
			gridBagConstraints2.gridheight = 3;
			gridBagConstraints2.weightx = 1.0;
			jPanelBckMsg = new JPanel();
			jPanelBckMsg.setLayout(new GridBagLayout());
			jPanelBckMsg.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			jPanelBckMsg.setFont(new Font("Dialog", Font.PLAIN, 11));
			jPanelBckMsg.setPreferredSize(new Dimension(351, 90));
			jPanelBckMsg.add(getJTextAreaBck(), gridBagConstraints2);
		}
		return jPanelBckMsg;
	}

	private JTextArea getJTextAreaBck() {
		if(jTextAreaBck == null) 
		{
			jTextAreaBck = new JTextArea();
			jTextAreaBck.setFont(new Font("Dialog", Font.PLAIN, 11));
			jTextAreaBck.setText("This command allows to make backups of MBK key shares from one keytoken to another keytoken. A keytoken can be a smartcard or a keyfile. " +
					"In case of smartcards all parts (AES and DES) will be copied to the target token and for each part a PIN is necessary. The backup of a smartcard with an AES " +
					"and DES part to a keyfile creates one keyfile for AES and another for DES.");
			jTextAreaBck.setEditable(false);
			jTextAreaBck.setEnabled(true);
			jTextAreaBck.setOpaque(false);
			jTextAreaBck.setWrapStyleWord(true);
			jTextAreaBck.setPreferredSize(new Dimension(356, 90));
			jTextAreaBck.setLineWrap(true);
		}
		return jTextAreaBck;
	}

    /**
     * Selected before its listener is added, so no event fires at build time; the keyfile controls
     * start disabled on their own.
     */
    private JRadioButton getJRdSourceSC() 
    {
		if (jRdSourceSC == null) 
		{
			jRdSourceSC = new JRadioButton();
			jRdSourceSC.setText("Smartcard");
			jRdSourceSC.setSelected(true);
			
			jRdSourceSC.addItemListener(new ItemListener() 
			{
				public void itemStateChanged(ItemEvent event) 
				{
					// Both buttons share one group, so choosing Keyfile deselects this one, and
					// this branch enables the keyfile path, browse button and password.
					if (jRdSourceSC.isSelected()) 
					{
						jTxtSourceKF.setEnabled(false);
						jBtSourcePath.setEnabled(false);
						jPwdSource.setEnabled(false);
					}
					else
					{
						jTxtSourceKF.setEnabled(true);
						jBtSourcePath.setEnabled(true);
						jPwdSource.setEnabled(true);
					}
				}
			});
		}
		return jRdSourceSC;
    }

	/**
	 * Fires together with the smartcard button's listener whenever the selection moves between
	 * them, and decides by testing the smartcard button.
	 */
	private JRadioButton getJRdSourceKF() 
	{
		if (jRdSourceKF == null) 
		{
			jRdSourceKF = new JRadioButton();
			jRdSourceKF.setText("Keyfile");
			
			jRdSourceKF.addItemListener(new ItemListener() 
			{
				public void itemStateChanged(ItemEvent event) 
				{
					if (jRdSourceSC.isSelected()) 
					{
						jTxtSourceKF.setEditable(false);
						jBtSourcePath.setEnabled(false);
						jPwdSource.setEnabled(false);
					}
					else
					{
						jTxtSourceKF.setEditable(true);
						jBtSourcePath.setEnabled(true);
						jPwdSource.setEnabled(true);
					}
				}
			});
		}
		return jRdSourceKF;
	}

	private JRadioButton getJRdDestSC() 
	{
		if (jRdDestSC == null) 
		{
			jRdDestSC = new JRadioButton();
			jRdDestSC.setText("Smartcard");
			jRdDestSC.setSelected(true);
			
			jRdDestSC.addItemListener(new ItemListener() 
			{
				public void itemStateChanged(ItemEvent event) 
				{
					// A smartcard destination disables the path, browse button and both password
					// fields; Keyfile enables all four.
					if (jRdDestSC.isSelected()) 
					{
						jTxtDestKF.setEnabled(false);
						jBtDestPath.setEnabled(false);
						jPwdDest.setEnabled(false);
						jPwdDestConfirm.setEnabled(false);
					}
					else
					{
						jTxtDestKF.setEnabled(true);
						jBtDestPath.setEnabled(true);
						jPwdDest.setEnabled(true);
						jPwdDestConfirm.setEnabled(true);
					}
				}
			});
		}
		return jRdDestSC;
    }

	private JRadioButton getJRdDestKF() 
	{
		if (jRdDestKF == null) 
		{
			jRdDestKF = new JRadioButton();
			jRdDestKF.setText("Keyfile");
			jRdDestKF.addItemListener(new ItemListener() 
			{
				public void itemStateChanged(ItemEvent event) 
				{
					if (jRdDestSC.isSelected()) 
					{
						jTxtDestKF.setEnabled(false);
						jBtDestPath.setEnabled(false);
						jPwdDest.setEnabled(false);
						jPwdDestConfirm.setEnabled(false);
					}
					else
					{
						jTxtDestKF.setEnabled(true);
						jBtDestPath.setEnabled(true);
						jPwdDest.setEnabled(true);
						jPwdDestConfirm.setEnabled(true);
					}
				}
			});
		}
		return jRdDestKF;
    }

	private JTextField getJTxtSourceKF() 
	{
		if(jTxtSourceKF == null) 
		{
			jTxtSourceKF = new JTextField();
			jTxtSourceKF.setEnabled(false);
		}
		return jTxtSourceKF;
	}

	/**
	 * Browse button for the source keyfile; it starts disabled and is enabled by the source radio
	 * listeners.
	 */
	private JButton getJBtSourcePath() 
	{
		if(jBtSourcePath == null) 
		{
			jBtSourcePath = new JButton();
			jBtSourcePath.setText("...");
			jBtSourcePath.setEnabled(false);
			
			jBtSourcePath.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent e) 
				{
					String strFullPath;
					String strPath = ini.GetMBKShareFile();
					String strDlgTitle = "";

					// If no share count is set for writing, the title borrows m_shares, and the
					// value stays in n_shares afterwards. Before any generation or import both
					// counts are 0, so the title ends "0/0".
					if (n_shares == 0)
					{
						n_shares = m_shares;
					}
					
					strDlgTitle = "Set Name and Path for MBK key share " + Integer.toString(cur_shares)	+ "/" + Integer.toString(n_shares);
					// Opens with the name saved in ini; an empty result leaves both the field and
					// ini unchanged.
					strFullPath = tools.ShowOpenDlg(MBKRemoteMgmt.this, strDlgTitle, strPath, ".mks", "MBK Key Share (*.mks)");

					if (strFullPath.equals("")) 
					{
						return;
					}

					jTxtSourceKF.setText(strFullPath);
					// Only the part returned by ExtractFilenameFromDirPath is saved for the next
					// dialog.
					strPath = tools.ExtractFilenameFromDirPath(strFullPath);
					ini.SetMBKShareFile(strPath);
				}
			});
		}
		return jBtSourcePath;
	}

	private JTextField getJTxtDestKF() 
	{
		if(jTxtDestKF == null) 
		{
			jTxtDestKF = new JTextField();
			jTxtDestKF.setEnabled(false);
		}
		return jTxtDestKF;
	}

	private JButton getJBtDestPath() 
	{
		if(jBtDestPath == null) 
		{
			jBtDestPath = new JButton();
			jBtDestPath.setText("...");
			jBtDestPath.setEnabled(false);
			
			jBtDestPath.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent e) 
				{
					String strFullPath;
					String strPath = ini.GetMBKShareFile();
					String strDlgTitle = "";

					if (n_shares == 0)
					{
						n_shares = m_shares;
					}					
					
					strDlgTitle = "Set Name and Path for MBK key share " + Integer.toString(cur_shares)	+ "/" + Integer.toString(n_shares);
					// Same flow as the source button but through ShowSaveDlg; here ini is updated
					// before the text field.
					strFullPath = tools.ShowSaveDlg(MBKRemoteMgmt.this, strDlgTitle, strPath, ".mks", "MBK Key Share (*.mks)");
					
					if (strFullPath.equals("")) 
					{
						return;
					}

					ini.SetMBKShareFile(tools.ExtractFilenameFromDirPath(strFullPath));
					jTxtDestKF.setText(strFullPath);
				}
			});
		}
		return jBtDestPath;
	}

	/**
	 * Starts as a disabled "Action..." button; each tab's componentShown sets its label and
	 * enabled state, and the listener picks the operation from the selected tab index.
	 */
	private JButton getJBtAction() 
	{
		if(jBtAction == null) 
		{
			jBtAction = new JButton();
			jBtAction.setText("Action...");
			jBtAction.setHorizontalTextPosition(SwingConstants.TRAILING);
			jBtAction.setEnabled(false);
			jBtAction.setMnemonic(KeyEvent.VK_UNDEFINED);
			jBtAction.setHorizontalAlignment(SwingConstants.CENTER);
			
			jBtAction.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent e) 
				{
					if(jTabbedPane.getSelectedIndex() == 0) 
					{
						// Generate always uses algorithm 1, the AES key the tab labels.
						algorithm = 1;
						n_shares = Integer.parseInt(jCbGenN.getSelectedItem().toString());
						m_shares = Integer.parseInt(jCbGenM.getSelectedItem().toString());
						
						// For example, m = 5 with n = 3 stops here with a message; the check reads
						// the combos before the XOR override below.
						if (m_shares > n_shares)
						{
				    		tools.DisplayInfoMsg(MBKRemoteMgmt.this, "The value of m must not be higher than the value of n.");
				    		return;
						}
						
						// XOR ignores the combos and always produces 2 of 2 shares.
						if (rdbtnXor.isSelected())
						{
							m_shares = 2;
							n_shares = 2;
						}
						
						strMBKKeyName = jTxtGenKeyName.getText();
						
						if (jChkImpMBK.isSelected())
						{
							direct_import = 1;
						}
						else
						{
							direct_import = 0;
						}
						
						// Starts the background key generation; the share writing follows from its
						// done().
						CSMBKGenKey();
					} 
					else if(jTabbedPane.getSelectedIndex() == 1) 
					{
						// AES gives algorithm 1 and DES gives 0; checkMBKsPresent uses this to
						// decide which stored slot counts as an existing key.
						if(jRdAES32Imp.isSelected())
						{
							algorithm = 1;
						}
						else
						{
							algorithm = 0;
						}
						
						m_shares = Integer.parseInt(jCbImpK.getSelectedItem().toString());
						// On the Import tab this only lists the stored MBKs. Because tab 1 is
						// selected when the listing starts, the reply goes to checkMBKsPresent.
						// That method asks before overwriting and then starts reading the shares.
						getServerMBKs();
					}
					else if(jTabbedPane.getSelectedIndex() == 2) 
					{
						BackupShare();
					}
					else if(jTabbedPane.getSelectedIndex() == 3) 
					{
						ChangePIN();
					}
					else if(jTabbedPane.getSelectedIndex() == 4) 
					{
						// Card Info fills only the smartcard table; the server table was filled
						// when the tab was shown.
						getSmartCardInfo();
					}
				}
			});
		}
		return jBtAction;
	}

	private JButton getJBtCancel() 
	{
		if(jBtCancel == null) 
		{
			jBtCancel = new JButton();
			jBtCancel.setText("Close");
			jBtCancel.setHorizontalTextPosition(SwingConstants.TRAILING);
			jBtCancel.setHorizontalAlignment(SwingConstants.CENTER);
			jBtCancel.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent e) 
				{
					// Releases the CSJApi MBK structures before the dialog is disposed.
					CSJApi.CSMBKKillStructures();
					dispose();
				}
			});
		}
		return jBtCancel;
	}

	/**
	 * Runs CSMBKGenKeyRemote off the event thread, bracketed by publish(1) and publish(0), then
	 * starts the share loop from done() if the reply contains no "Error".
	 */
	public void CSMBKGenKey()
	{
		new SwingWorker<Boolean, Integer>() 
		{
			String strCSReply;
			
			@Override
			protected Boolean doInBackground() throws Exception 
			{
				publish(1);
				strCSReply = CSJApi.CSMBKGenKeyRemote(strMBKKeyName, algorithm, m_shares, n_shares, direct_import);
				publish(0);
				
				return true;
			}

			@Override
			protected void process(List<Integer> chunks) 
			{
				// Chunks published in quick succession may arrive together, so only the last one
				// counts; if 1 and 0 arrive in one batch, only 0 is passed on.
				tools_thread.start_stop_ProgBar(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done() 
			{
				tools_thread.setStatusBar();
				
	         	// Unlike readKeyShares_part2, this step counts any reply without "Error" as
	         	// success, even a non-empty one.
	         	if (strCSReply.indexOf("Error") == -1)
	         	{	         		
	         		// Shares are numbered from 1; writeKeyShares_part1 stops once cur_shares
	         		// passes n_shares.
	         		cur_shares = 1;	         		
	         		writeKeyShares_part1();
	         	} 
				else 
				{
					tools.DisplayErrorMsg(MBKRemoteMgmt.this, strCSReply);
				}
			}
		}.execute();		
	}	

	/**
	 * One step of the write loop: asks for the token of share cur_shares and, unless cancelled,
	 * writes it. With cur_shares above n_shares it does nothing, which ends the loop.
	 */
	private void writeKeyShares_part1() 
	{
		if (cur_shares <= n_shares) 
		{
			int ret = showChooseTokenDlg();
			
			if ( ret == -1) 
			{
				// Cancelling the chooser abandons the remaining shares and releases the CSJApi
				// structures.
				CSJApi.CSMBKKillStructures();
				return;
			}
			else
			{
				writeKeyShares_part2();
			}
		} 
	}	
	
	/**
	 * Writes share cur_shares to a smartcard or keyfile in the background; done() reports the
	 * result and calls writeKeyShares_part1 for the next share.
	 */
	private void writeKeyShares_part2() 
	{
		new SwingWorker<Boolean, Integer>() 
		{
			String strCSReply;
			
			@Override
			protected Boolean doInBackground() throws Exception 
			{
				publish(1);

				if (! b_TakeKeyfile) 
				{
					// For the second of three shares the card prompt is "Ins. Card 2/3".
					strDispText = "Ins. Card " + Integer.toString(cur_shares) + "/" + Integer.toString(n_shares);
					strCSReply = CSJApi.CSMBKWriteSCShare(strDevSpec, strDispText, strPIN, algorithm, cur_shares, n_shares);
				} 
				else 
				{
					strCSReply = CSJApi.CSMBKWriteFileShare(strDevSpec, strPassword, cur_shares, n_shares);					
				}
				
				publish(0);
				
				return true;
			}

			@Override
			protected void process(List<Integer> chunks) 
			{
				tools_thread.start_stop_ProgBar(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done() 
			{
				// The message is built before the reply is checked and is shown only on success.
				strMessage = "Key Share " + Integer.toString(cur_shares) + "/" + Integer.toString(n_shares) + " successfully stored";
				
				if (direct_import == 1)
				{
					strMessage += " and imported.";
				}				

				// On the last share, e.g. 3 of 3 without direct import, the text becomes "Key
				// Share 3/3 successfully stored." followed by "Operation completed!" and the hint
				// to use Import, and the structures are released.
				if (n_shares == cur_shares)
				{
					strMessage += ".";
					strMessage += "\r\nOperation completed!";
					
					if (direct_import == 0)
					{
						strMessage += "\r\nTo store the MBK in the CryptoServer, please use the Import command.";
					}
					
					CSJApi.CSMBKKillStructures();
				}	
				
         		// Any non-empty reply ends the loop and releases the structures; the error box
         		// appears only if that reply contains "Error".
         		if ( !strCSReply.isEmpty()) 
    			{
         			if (strCSReply.indexOf("Error") != -1)
         			{
         				tools.DisplayErrorMsg(MBKRemoteMgmt.this, strCSReply);
         			}
					CSJApi.CSMBKKillStructures();
         		} else
         		{
					// On success the message is shown over the main window and the loop moves to
					// the next share; after the last one cur_shares exceeds n_shares, so part1
					// returns without a dialog.
					tools.DisplayInfoMsg(admin, strMessage);
					cur_shares++;
					writeKeyShares_part1();
         		}
			}
		}.execute();
	}	
	
	/**
	 * Opens the chooser for writing share cur_shares of n_shares, with PIN pad instructions, and
	 * waits until it closes. Returns 0 to continue, or -1 when token_close_op is false afterwards.
	 */
	public int showChooseTokenDlg()
	{
		String dlgTitle = "Master Backup Key (MBK): Share Storage " + Integer.toString(cur_shares)+ "/" + Integer.toString(n_shares);
		String strTemp = Integer.toString(cur_shares) + "/" + Integer.toString(n_shares);
		String strPinDevMsg = "Information about PIN pad dialogs\r\n"
				+ "   1. insert smartcard to store key share " + strTemp + "\r\n"
				+ "   2. type in PIN of smartcard\r\n"
				+ "   --- Ready ---\r\n\r\n"
				+ "   To cancel operation press abort key at PIN pad";
		
		// The last argument is true here and false in the import version; the other arguments
		// carry the title, the instructions and b_TakeKeyfile.
		choose_token_core = new ChooseTokenCore(admin, this, dlgTitle, strPinDevMsg, b_TakeKeyfile, true);
		choose_token_core.setLocationRelativeTo(this);
		choose_token_core.setModal(true);
		choose_token_core.pack();
		// setVisible on a modal dialog blocks until the dialog is hidden, so token_close_op is
		// read only after the user is done with it.
		choose_token_core.setVisible(true);
		
		if (!token_close_op)
		{
			return -1;
		}
		
		return 0;
	}	
	
	/**
	 * Fetches the MBK list in the background and routes the reply either to the Info table or to
	 * the Import overwrite check.
	 */
	public void getServerMBKs()
	{
		new SwingWorker<Boolean, Integer>() 
		{
			String strCSReply;
			// Set when the worker object is created on the calling thread, before doInBackground
			// runs.
			int selected_tab = jTabbedPane.getSelectedIndex();
			
			@Override
			protected Boolean doInBackground() throws Exception 
			{
				publish(1);			
				strCSReply = CSJApi.CSMBKListKeys();
				publish(0);
				
				return true;
			}

			@Override
			protected void process(List<Integer> chunks) 
			{
				tools_thread.start_stop_ProgBar(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done() 
			{
				tools_thread.setStatusBar();

		      	// Here "Error" anywhere in the reply counts as failure; getSmartCardInfo checks
		      	// only the start of its reply.
		      	if (strCSReply.indexOf("Error") == -1)
	         	{
		      		// The branch follows the tab that was selected when the listing started, so
		      		// switching tabs during the call does not send the reply to the other handler.
		      		if (selected_tab == 4)
		      		{
		      			showServerMBKSInfo(strCSReply);
		      		}
		      		else
		      		{
		      			checkMBKsPresent(strCSReply);
		      		}
	         	} 
				else 
				{
					// On failure the server table is emptied, so no old rows stay visible.
					cleanTableServerMBKs();
					tools.DisplayErrorMsg(MBKRemoteMgmt.this, strCSReply);
				}
			}
		}.execute();
	}	

	/**
	 * First step of an import: looks for existing MBKs in the listing, asks before overwriting one
	 * of the chosen algorithm, then starts reading shares from number 1.
	 */
	public void checkMBKsPresent(String str_ret)
	{

		int details_Cnt = 8;
			
         String strArray[] = str_ret.split(";;");  
         
 		boolean bDESFound = false;
		boolean bAESFound = false;
		
         // Checks the first field of each 8-field record, the Slot column: slot "0" marks a DES
         // MBK and "3" an AES MBK. For 16 fields only strArray[0] and strArray[8] are tested; a
         // trailing partial record still has its first field tested.
         for (int i = 0; i < strArray.length; i += details_Cnt)
     	 {
         	if (strArray[i].compareTo("0") == 0)
         	{
         		bDESFound = true;
         	}
         	if (strArray[i].compareTo("3") == 0)
         	{
         		bAESFound = true;
         	}         	
         }

         if (algorithm == 1) // AES
         {
             if (bAESFound)
             {
             	// Goes on only when DisplayYesNoMsg returns 0; any other result ends the import
             	// before a share is read.
             	if (tools.DisplayYesNoMsg(this, "There is already an AES MBK stored in the CryptoServer!\r\nDo you want to overwrite the existing AES MBK?") != 0)
             	{
             		return;
             	}
             }
         }
         else if (algorithm == 0)
         {
         	if (bDESFound)
         	{
         		if (tools.DisplayYesNoMsg(this, "There is already a DES MBK stored in the CryptoServer!\r\nDo you want to overwrite the existing DES MBK?") != 0)
             	{
         			return;
             	}
         	}
         }	 
		 
		// Shares are numbered from 1; readKeyShares_part2 calls importKeyShares once cur_shares
		// passes m_shares.
		cur_shares = 1;
		readKeyShares_part1();	
	}	
	
	/**
	 * One step of the read loop, working like writeKeyShares_part1 but bounded by m_shares.
	 */
	private void readKeyShares_part1() 
	{
		if (cur_shares <= m_shares) 
		{
			int ret = showChooseTokenDlgForImp();
			
			if (ret == -1) 
			{
				CSJApi.CSMBKKillStructures();
				return;
			}
			else
			{
				readKeyShares_part2();
			}
		} 
	}	

	/**
	 * Reads share cur_shares from a smartcard or keyfile in the background; done() either
	 * continues the loop or hands over to importKeyShares.
	 */
	private void readKeyShares_part2() 
	{
		new SwingWorker<Boolean, Integer>() 
		{
			String strCSReply;
			
			@Override
			protected Boolean doInBackground() throws Exception 
			{
				publish(1);

				if (! b_TakeKeyfile) 
				{
					// strDispText was set by showChooseTokenDlgForImp for this share, so that
					// method must run before this one.
					strCSReply = CSJApi.CSMBKReadSCShare(strDevSpec, strDispText, strPIN, algorithm, cur_shares);
				} 
				else 
				{
					strCSReply = CSJApi.CSMBKReadFileShare(strDevSpec, strPassword, cur_shares, m_shares);					
				}
				
				publish(0);
				return true;
			}

			@Override
			protected void process(List<Integer> chunks) 
			{
				tools_thread.start_stop_ProgBar(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done() 
			{
				strMessage = "Key Share " + Integer.toString(cur_shares) + "/" + Integer.toString(m_shares) + " has been successfully read.";
				
				// Only an empty reply counts as success; any other text, not just one containing
				// "Error", stops the import and releases the structures.
				if (strCSReply.equals("")) 
				{
					tools.DisplayInfoMsg(MBKRemoteMgmt.this, strMessage);
					cur_shares++;

					// With m = 2: share 1 is read, then share 2, and cur_shares becomes 3, which
					// exceeds 2 and triggers the import.
					if(cur_shares > m_shares) 
					{
						importKeyShares();
					}
					else 
					{
						readKeyShares_part1();
					}
				} 
				else 
				{
					CSJApi.CSMBKKillStructures();
					tools.DisplayErrorMsg(MBKRemoteMgmt.this, strCSReply);
				}
			}
		}.execute();
	}

    /**
     * Prepares the title, card prompt and PIN pad instructions for reading share cur_shares of
     * m_shares, e.g. "Share Import 1/2" and "Ins. Card 1/2", then blocks in the modal chooser.
     * Returns -1 unless token_close_op is true afterwards.
     */
    protected int showChooseTokenDlgForImp()
    {
    	// Set for every import share; this class never sets it back to false.
    	b_Import = true;
    	strDlgTitle = "Master Backup Key (MBK): Share Import " + Integer.toString(cur_shares)+ "/" + Integer.toString(m_shares);
		strDispText = "Ins. Card " + Integer.toString(cur_shares) + "/" + Integer.toString(m_shares);
		String strTemp = Integer.toString(cur_shares) + "/" + Integer.toString(m_shares);
		String strPinDevMsg = "Information about PIN pad dialogs\r\n"
			+ "   1. insert smartcard to import key share " + strTemp + "\r\n"
			+ "   2. type in PIN of smartcard\r\n"
			+ "   --- Ready ---\r\n\r\n"
			+ "   To cancel operation press abort key at PIN pad";
		
		choose_token_core = new ChooseTokenCore(admin, this, strDlgTitle, strPinDevMsg, b_TakeKeyfile, false);
		choose_token_core.setLocationRelativeTo(this);
		choose_token_core.setModal(true);
		choose_token_core.pack();
		choose_token_core.setVisible(true);
		
		if (!token_close_op)
		{
			return -1;
		}
		
		return 0;
    }

    /**
     * Hands CSMBKImpKey to tools_thread by name; the name is a plain string, so renaming that
     * method also means changing this string.
     */
    private void importKeyShares()
    {
		tools_thread.SetMethodForThread(this, "CSMBKImpKey");
    }

    /**
     * Combines the read shares into the MBK on the server. The success box appears only on an
     * empty reply, while the structures are released either way and DefaultEnd receives the reply.
     */
    public void CSMBKImpKey()
    {
		tools_thread.waitStart();    	
    	String strCSReply = CSJApi.CSMBKImpKeyRemote(algorithm, m_shares);    	
		tools_thread.waitEnd();

		if (strCSReply.isEmpty())
		{
			tools.DisplayInfoMsg(this, "All MBK shares are successfully imported into the CryptoServer\r\nOperation completed!");
		}

		CSJApi.CSMBKKillStructures();		 
		tools_thread.DefaultEnd(strCSReply, "", this);
    }    
    
    protected void BackupShare()
    {
    	// -1 stays for smartcard-to-smartcard copies; the destination branch replaces it in the
    	// other cases.
    	source_key_type = -1;
    	
    	// Smartcard sources take their token from the main window; keyfile sources need a
    	// non-empty path, or the backup stops with "Invalid keyfile".
    	if (jRdSourceSC.isSelected())
    	{
    		source_type = 0;
			strSourcePath = tools.GetKeySCToken(admin);
    	}
    	else
    	{
    		source_type = 1;
			strSourcePath = jTxtSourceKF.getText();
			
			if (strSourcePath.length() == 0)
			{
				tools.DisplayErrorMsg(this, "Invalid keyfile");
				return;
			}	    		
    	}
    	
    	if (jRdDestSC.isSelected())
    	{
    		dest_type = 0;
			strDestPath = tools.GetKeySCToken(admin);

			// Keyfile to smartcard: the key type is read from the source file, and is -1 when the
			// file has no "INFO=" entry.
			if (source_type == 1)
			{
				source_key_type = CheckKeyType(strSourcePath);
			}
    	}
    	else
    	{
    		dest_type = 1;
			strDestPath = jTxtDestKF.getText();
			// Any keyfile destination sets key type 1, whatever the source.
			source_key_type = 1;
			
			if (strDestPath.length() == 0)
			{
				tools.DisplayErrorMsg(this, "Invalid keyfile");
				return;
			}  		
    	}    	
    	
		// All three password fields are read even when disabled; the confirmation must equal the
		// destination password in every case.
		strSourcePwd = new String(jPwdSource.getPassword());
		strDestPwd = new String(jPwdDest.getPassword());
		String strTmpPwd = new String(jPwdDestConfirm.getPassword());
		
		if (!strDestPwd.equals(strTmpPwd))
		{
			tools.DisplayErrorMsg(this, "Password confirmation failed.");
			return;
		}
		
		// Smartcard to keyfile asks first, because the copy can write separate AES and DES files.
		if (source_type == 0 && dest_type == 1)
		{
			// Only the ".mks" at the end of the path is replaced.
			// "C:\keys\mbk.mks" becomes "C:\keys\mbk_AES.mks" and "C:\keys\mbk_DES.mks". These
			// names appear only in the question; the backup call receives strDestPath as entered.
			String mks_file_aes = jTxtDestKF.getText().replaceAll("\\.mks$", "_AES.mks");
			String mks_file_des = jTxtDestKF.getText().replaceAll("\\.mks$", "_DES.mks");
			String strInfo = "If there are two different MBK keys (AES and DES) stored on the smartcard, CAT creates the following two keyfiles: "
			+ "\r\n" + mks_file_aes + ", " + mks_file_des + "\r\nStill existing files will be overwritten.\r\nDo you want to continue?";
			
			if (tools.DisplayYesNoMsg(this, strInfo) != 0)
			{
				return;
			}	
		}		
    	
    	// The backup runs through tools_thread under the name "CSMBKShareBackup", so that public
    	// method must keep this name.
    	tools_thread.SetMethodForThread(this, "CSMBKShareBackup");
    }    
    
    public void CSMBKShareBackup()
    {
    	// An empty source password is sent as null.
    	if (strSourcePwd.isEmpty())
    	{
    		strSourcePwd = null;
    	}
    	
		tools_thread.waitStart();
		String strCSReply = CSJApi.CSMBKShareBackup
		(source_type, strSourcePath, strSourcePwd, strSourcePIN, source_key_type, dest_type, strDestPath, strDestPwd, strDestPIN, strDspText);		
		tools_thread.waitEnd();

		if (strCSReply.isEmpty())
		{
			tools.DisplayInfoMsg(this, "MBK Share(s) successfully copied!");
		}
		else
		{
			// A reply containing both "FFFFFFFF" and "Error" is shown as an information box about
			// missing keys and then cleared, so DefaultEnd receives an empty reply; other replies
			// reach DefaultEnd unchanged.
			if (strCSReply.indexOf("FFFFFFFF") != -1)
			{
				if (strCSReply.indexOf("Error") != -1)
				{
					tools.DisplayInfoMsg(this, "There is no DES key (slot = 1) or AES key (slot = 15) stored on smartcard!");
					strCSReply = "";
				}
			}
		}
		
		tools_thread.DefaultEnd(strCSReply, "", this);
    }    

    /**
     * Reads the keyfile through tools.ReadStrFile and returns the digit at offset 22 from the
     * start of "INFO=", or -1 when "INFO=" is absent. For example, with "INFO=" at index 100 the
     * character at 122 is parsed; a non-digit there makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int CheckKeyType(String strFilePath)
    {
		String str_file = tools.ReadStrFile(strFilePath);
		
		int i = str_file.indexOf("INFO=");
     
		if (i == -1)
		{
			return -1;
		}
				
		// the key type is a single digit at a fixed offset after "INFO="
		str_file = str_file.substring(i + 22, i + 23);
 
		return Integer.parseInt(str_file);
    }    
    
    protected void ChangePIN()
    {
    	tools_thread.SetMethodForThread(this, "CSMBKChangePIN");
    }   

	/**
	 * Returns quietly when GetKeySCToken gives null; otherwise it fetches the token again for the
	 * CSJApi call, passes null for both other arguments and reports success on an empty reply.
	 */
	public void CSMBKChangePIN()
	{
		if (tools.GetKeySCToken(admin) == null)
		{
			return;
		}
	
		tools_thread.waitStart();		
		String strCSReply = CSJApi.CSMBKChgPIN(tools.GetKeySCToken(admin), null, null);
		tools_thread.waitEnd();
	
		if (strCSReply.isEmpty())
		{
			tools.DisplayInfoMsg(this, "MBK PIN successfully changed!");
		}
		
		tools_thread.DefaultEnd(strCSReply, "", this);
	}	

    /**
     * Fills the smartcard table from a ";;"-separated reply. It only appends rows, so callers
     * empty the table first, as getSmartCardInfo does.
     */
    public void showSmartCardInfo(String str_ret)
	{
		int count = 0;
    	int details_Cnt = 8;
    	int det_Cnt = details_Cnt;
    	
        String strArray[] = str_ret.split(";;");

        int i = strArray.length;

        // Each pass copies one whole 8-field record into a row, so only complete records are shown
        // and any leftover fields are ignored: 16 fields give 2 rows, and the first row takes
        // strArray[0] to strArray[7]. An empty reply splits into one empty field and adds no row.
        while (i >= details_Cnt)
        {
        	det_Cnt = details_Cnt;

    		while (det_Cnt != 0)
    		{
    			rowDataSmartCardMBKS[details_Cnt - det_Cnt] = strArray[count];
           		count++;
           		i--;
            	det_Cnt--;
    		}

    		model_smartcard.addRow(rowDataSmartCardMBKS);
    	}
        
        // split never returns an empty array, so strArray[0] always exists; when it is the literal
        // "---", the column-width adjustment is skipped.
        if (strArray[0].compareTo("---") != 0)
        {
    		jTabSmartCardMBKs.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    		new TableColumnAdjuster(jTabSmartCardMBKs).adjustColumns();
        }        

	}

	/**
	 * Clears the smartcard table, then stops if no smartcard token is set; otherwise reads the
	 * card info in the background and shows it.
	 */
	protected void getSmartCardInfo()
	{
		String strCardToken = tools.GetKeySCToken(admin);
		
		cleanTableSmartCardMBKs();
		
		if (strCardToken == null)
		{
			return;
		}
		
		new SwingWorker<Boolean, Integer>() 
		{
			String strCSReply = null;
			
			@Override
			protected Boolean doInBackground() throws Exception 
			{
				publish(1);
				strCSReply = CSJApi.CSMBKSCInfoEx(tools.GetKeySCToken(admin), null);
				publish(0);
				
				return true;
			}

			@Override
			protected void process(List<Integer> chunks) 
			{
				tools_thread.start_stop_ProgBar(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done() 
			{
				tools_thread.setStatusBar();

		      	// Only a reply starting with "Error" is treated as failure; anything else, even a
		      	// reply containing it further on, goes to showSmartCardInfo.
		      	if (strCSReply.indexOf("Error") == 0)
	         	{
		      		tools.DisplayErrorMsg(MBKRemoteMgmt.this, strCSReply);
		      		cleanTableSmartCardMBKs();
	         	} 
				else 
				{
					showSmartCardInfo(strCSReply);
				}
			}
		}.execute();
	}

    /**
     * Handles records the same way as showSmartCardInfo but for the server table: 24 fields give 3
     * rows, and 10 fields give 1 row with the last 2 ignored. It also only appends; the Info tab's
     * componentShown empties the table first.
     */
    public void showServerMBKSInfo(String str_ret)
	{
		int count = 0;
    	int details_Cnt = 8;
    	int det_Cnt = details_Cnt;
    	
        String strArray[] = str_ret.split(";;");

        int i = strArray.length;

        while (i >= details_Cnt)
        {
        	det_Cnt = details_Cnt;

    		while (det_Cnt != 0)
    		{
    			rowDataServerMBKS[details_Cnt - det_Cnt] = strArray[count];
           		count++;
           		i--;
            	det_Cnt--;
    		}

            model_server.addRow(rowDataServerMBKS);
    	}
        
        if (strArray[0].compareTo("---") != 0)
        {
    		jTabServerMBKs.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    		new TableColumnAdjuster(jTabServerMBKs).adjustColumns();
        }        

	}    
}
