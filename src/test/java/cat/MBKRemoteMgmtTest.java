/*
 * Exercises the program through its Swing windows. Each test starts CAT by main, answers the login
 * prompt and opens the MBK dialog from the menu. It then fills fields, clicks buttons and answers
 * message boxes, token dialogs and PIN pad windows from the test thread. Every test gets a
 * temporary user.home whose CAT.ini points SCReader at a cards folder there, and CSJApi.storedMBKs
 * is cleared first, so tests share no keys. MBKRemoteMgmt's private fields are reached by
 * reflection, and waits poll for about ten seconds.
 */
package cat;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives CAT as a user does: its login, its menu, the MBK dialog, the token dialog, the stand-in's
 * PIN pad and the message boxes, each modal answered from the test thread.
 */
@Timeout(90)
public class MBKRemoteMgmtTest
{
	@TempDir
	Path home;
	/**
	 * Set by open to the MBK dialog that is showing.
	 */
	MBKRemoteMgmt dlg;

	@BeforeEach
	void start() throws Exception
	{
		// IniSettings resolves CAT.ini from user.home each time one is created, so every settings
		// read and write during the test goes to this folder.
		System.setProperty("user.home", home.toString());
		// Backslashes become slashes because Properties.load treats a backslash as an escape,
		// which would drop the separators of a Windows path.
		Files.writeString(home.resolve("CAT.ini"), "SCReader=" + home.resolve("cards").toString().replace("\\", "/") + "\n");
		CSJApi.storedMBKs.clear();
	}

	@AfterEach
	void stop() throws Exception
	{
		// Disposing every window keeps the next test's waitFor from matching a window this test
		// left open.
		onEdt(() -> {
			for (Window w : Window.getWindows())
			{
				w.dispose();
			}
		});
	}

	@Test
	void loginDecidesWhichTabsAreEnabled() throws Exception
	{
		open("admin", "admin");
		// An admin login enables tabs 0 and 1 and puts the device address in the dialog title.
		assertTrue(dlg.jTabbedPane.isEnabledAt(0) && dlg.jTabbedPane.isEnabledAt(1));
		assertTrue(dlg.getTitle().endsWith("(3001@localhost)"));
		click(dlg, "Close");
		// waitFor matches only showing windows, so once this dialog is gone the next open finds
		// the new one.
		waitUntil(() -> !dlg.isShowing());

		open("operator", "operator");
		// An operator login disables tabs 0 and 1, and the selection moves to tab 2.
		assertFalse(dlg.jTabbedPane.isEnabledAt(0) || dlg.jTabbedPane.isEnabledAt(1));
		assertEquals(2, dlg.jTabbedPane.getSelectedIndex());

		// A fresh main window, where a wrong password must give the error box and leave the flag
		// false.
		CAT.main(new String[] {"3001@localhost"});
		login("admin", "wrong");
		expect("Error", "wrong user name or password");
		assertFalse(Global.b_02000000_login);
	}

	@Test
	void generateWritesSharesToKeyfilesAndSmartcard() throws Exception
	{
		open("admin", "admin");
		// A 2-of-3 MBK: share 1 goes to a.mks, share 2 to b.mks and share 3 to smartcard card1,
		// which must create card1.card.
		generate("Gen", 2, 3, false, key("a"), key("b"), null);
		assertTrue(Files.readString(home.resolve("b.mks")).contains("INFO=MBK Share 02/03 T1"));
		assertTrue(Files.exists(home.resolve("cards/card1.card")));
	}

	@Test
	void importSharesThenInfoListsTheMBKWithTheCardsCheckValue() throws Exception
	{
		open("admin", "admin");
		// Shares go to a.mks, card1 and c.mks. Right after generation the server table lists the
		// MBK with "---" in column 0.
		generate("Imp", 2, 3, false, key("a"), null, key("c"));
		select(4);
		waitUntil(() -> table("jTabServerMBKs").getRowCount() == 1);
		assertEquals("---", table("jTabServerMBKs").getValueAt(0, 0));

		select(1);
		// The import reads share 3 from c.mks, then share 2 from card1. Two shares meet m = 2, so
		// the MBK is imported and column 0 becomes "3".
		click(dlg, "Import...");
		token(key("c"), "pw", null);
		expect("Information", "Key Share 1/2 has been successfully read.");
		token(null, null, null);
		pad("card1", "1234");
		expect("Information", "Key Share 2/2 has been successfully read.");
		expect("Information", "All MBK shares are successfully imported");

		select(4);
		waitUntil(() -> table("jTabServerMBKs").getRowCount() == 1 && "3".equals(table("jTabServerMBKs").getValueAt(0, 0)));
		click(dlg, "Card Info...");
		pad("card1");
		waitUntil(() -> table("jTabSmartCardMBKs").getRowCount() == 1);
		// Card1 holds share 2 of 3, and its column 7 value must equal the server's.
		assertEquals("2/3", table("jTabSmartCardMBKs").getValueAt(0, 5));
		assertEquals(table("jTabSmartCardMBKs").getValueAt(0, 7), table("jTabServerMBKs").getValueAt(0, 7));
		assertEquals("Imp", table("jTabServerMBKs").getValueAt(0, 1));
		// Column 6 must have been widened past 120 pixels.
		assertTrue(table("jTabServerMBKs").getColumnModel().getColumn(6).getPreferredWidth() > 120);
		// An empty argument must leave the card table's row unchanged.
		onEdt(() -> dlg.showSmartCardInfo(""));
		assertEquals(1, table("jTabSmartCardMBKs").getRowCount());
	}

	@Test
	void backupKeyfileToKeyfileAndSmartcardToKeyfile() throws Exception
	{
		open("admin", "admin");
		// A 2-of-2 MBK with share 1 in a.mks and share 2 on card1.
		generate("Bck", 2, 2, false, key("a"), null);
		select(2);
		onEdt(() -> {
			((AbstractButton) get("jRdSourceKF")).setSelected(true);
			((AbstractButton) get("jRdDestKF")).setSelected(true);
			text("jTxtSourceKF", key("a"));
			text("jPwdSource", "pw");
			text("jTxtDestKF", key("copy"));
			text("jPwdDest", "new");
			text("jPwdDestConfirm", "new");
		});
		// Keyfile to keyfile under a new password. The copy must hold share 01/02.
		click(dlg, "Backup...");
		expect("Information", "MBK Share(s) successfully copied!");
		assertTrue(Files.readString(home.resolve("copy.mks")).contains("INFO=MBK Share 01/02 T1"));

		onEdt(() -> {
			((AbstractButton) get("jRdSourceSC")).setSelected(true);
			text("jTxtDestKF", key("fromcard"));
		});
		// Smartcard to keyfile: a Question naming fromcard_AES.mks is answered Yes, then card1's
		// PIN is given. fromcard.mks must hold share 02/02.
		click(dlg, "Backup...");
		expect("Question", "fromcard_AES.mks");
		click(waitFor(w -> "Question".equals(title(w))), "Yes");
		pad("card1", "1234");
		expect("Information", "MBK Share(s) successfully copied!");
		assertTrue(Files.readString(home.resolve("fromcard.mks")).contains("INFO=MBK Share 02/02 T1"));
	}

	@Test
	void changePinMakesTheOldPinFail() throws Exception
	{
		open("admin", "admin");
		generate("Pin", 2, 2, false, null, key("b"));
		select(3);
		click(dlg, "Change PIN...");
		// Pad fields are card, old PIN, new PIN and confirmation. After the change, old PIN 1234
		// must be refused.
		pad("card1", "1234", "5678", "5678");
		expect("Information", "MBK PIN successfully changed!");
		click(dlg, "Change PIN...");
		pad("card1", "1234", "9999", "9999");
		expect("Error", "wrong PIN");
	}

	@Test
	void generateRefusesMAboveNLimitsTheNameAndXorGivesTwoOfTwo() throws Exception
	{
		open("admin", "admin");
		JTextField name = (JTextField) get("jTxtGenKeyName");
		// The action button must be disabled while the name is empty.
		assertFalse(((AbstractButton) get("jBtAction")).isEnabled());
		onEdt(() -> {
			// Nine characters go in as typed key events rather than setText, so input goes through
			// the field's typing path. Only the first eight may remain.
			for (char c : "ABCDEFGHI".toCharArray())
			{
				name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			}
			((JComboBox<?>) get("jCbGenM")).setSelectedIndex(3);
		});
		assertEquals("ABCDEFGH", name.getText());
		click(dlg, "Generate...");
		expect("Information", "The value of m must not be higher than the value of n.");

		onEdt(() -> {
			((JComboBox<?>) get("jCbGenM")).setSelectedIndex(0);
			((AbstractButton) get("rdbtnXor")).setSelected(true);
		});
		click(dlg, "Generate...");
		Window token = waitFor(w -> w instanceof ChooseTokenCore);
		assertTrue(title(token).endsWith("Share Storage 1/2"));
		click(token, "Cancel");
		waitUntil(() -> CSJApi.genMBK == null);
		Thread.sleep(500);
		assertFalse(token.isShowing());
	}

	@Test
	void tokenDialogRefusesEmptyPathDifferingConfirmationAndMissingReader() throws Exception
	{
		// An empty CAT.ini leaves SCReader unset.
		Files.writeString(home.resolve("CAT.ini"), "");
		open("admin", "admin");
		onEdt(() -> ((JTextField) get("jTxtGenKeyName")).setText("Tok"));
		click(dlg, "Generate...");
		Window token = waitFor(w -> w instanceof ChooseTokenCore);
		onEdt(() -> button(token, "Keyfile").setSelected(true));
		click(token, "OK");
		expect("Error", "Invalid keyfile");
		onEdt(() -> {
			// all() walks the tree in order and JPasswordField is a JTextField, so the fields are
			// path, password and confirmation.
			List<JTextField> fields = all(token, JTextField.class);
			fields.get(0).setText(key("t"));
			fields.get(1).setText("one");
			fields.get(2).setText("two");
		});
		click(token, "OK");
		expect("Error", "Password confirmation failed.");
		onEdt(() -> button(token, "Smartcard").setSelected(true));
		// With no reader set, the token dialog must stay open. Card Info and Change PIN must
		// report the same error.
		click(token, "OK");
		expect("Error", "No smartcard reader is set");
		assertTrue(token.isShowing());
		click(token, "Cancel");

		select(4);
		click(dlg, "Card Info...");
		expect("Error", "No smartcard reader is set");
		select(3);
		click(dlg, "Change PIN...");
		expect("Error", "No smartcard reader is set");
	}

	@Test
	void pinPadAbortEndsGenerationAndWrongPasswordEndsImport() throws Exception
	{
		open("admin", "admin");
		// With the import box ticked, share 1 goes to a.mks. Cancelling the PIN pad for share 2
		// must abort the whole generation.
		generate("Abort", 2, 2, true, key("a"));
		token(null, null, null);
		click(waitFor(w -> "PIN Pad".equals(title(w))), "Cancel");
		expect("Error", "operation aborted at the PIN pad");
		waitUntil(() -> CSJApi.genMBK == null);

		select(1);
		click(dlg, "Import...");
		expect("Question", "already an AES MBK");
		// Answering No to the existing-MBK question must start no token dialog. Yes followed by a
		// wrong keyfile password must leave CSJApi.readShares empty.
		click(waitFor(w -> "Question".equals(title(w))), "No");
		Thread.sleep(500);
		assertFalse(any(w -> w instanceof ChooseTokenCore));

		click(dlg, "Import...");
		click(waitFor(w -> "Question".equals(title(w))), "Yes");
		token(key("a"), "bad", null);
		expect("Error", "wrong keyfile password");
		assertTrue(CSJApi.readShares.isEmpty());
	}

	@Test
	void importOfFewerSharesThanTheMBKsMIsRefused() throws Exception
	{
		open("admin", "admin");
		// Importing only a.mks and b.mks of a 3-of-3 MBK reads two shares, which must be refused.
		// Nothing may be stored.
		generate("Few", 3, 3, false, key("a"), key("b"), key("c"));
		select(1);
		click(dlg, "Import...");
		token(key("a"), "pw", null);
		expect("Information", "1/2 has been successfully read.");
		token(key("b"), "pw", null);
		expect("Information", "2/2 has been successfully read.");
		expect("Error", "too few different shares of one AES MBK");
		assertTrue(CSJApi.storedMBKs.isEmpty());
	}

	@Test
	void backupChoosersShareTheFolderAndBackupRefusesEmptyPathDifferingConfirmationAndCardWithoutMBK() throws Exception
	{
		Files.createDirectories(home.resolve("cards"));
		// A card file holding only a PIN line stands for a card with no MBK share.
		Files.writeString(home.resolve("cards/blank.card"), "PIN=1\n");
		open("admin", "admin");
		select(2);
		onEdt(() -> {
			((AbstractButton) get("jRdSourceKF")).setSelected(true);
			((AbstractButton) get("jRdDestKF")).setSelected(true);
		});
		File folder = Files.createDirectories(home.resolve("keys")).toFile();
		// invokeLater, because the file chooser is modal and would block an invokeAndWait until
		// closed.
		SwingUtilities.invokeLater(((AbstractButton) get("jBtDestPath"))::doClick);
		JFileChooser chooser = all(waitFor(w -> !all(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		onEdt(() -> {
			chooser.setSelectedFile(new File(folder, "d.mks"));
			chooser.approveSelection();
		});
		waitUntil(() -> !chooser.isShowing());
		SwingUtilities.invokeLater(((AbstractButton) get("jBtSourcePath"))::doClick);
		JFileChooser chooser2 = all(waitFor(w -> !all(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		// The source chooser must open in the folder picked for the destination, since both use
		// the same setting.
		assertEquals(folder, chooser2.getCurrentDirectory());
		onEdt(chooser2::cancelSelection);
		// The source keyfile path is still empty, so Backup must refuse it.
		onEdt(() -> ((AbstractButton) get("jRdDestSC")).setSelected(true));
		click(dlg, "Backup...");
		expect("Error", "Invalid keyfile");
		onEdt(() -> {
			((AbstractButton) get("jRdSourceSC")).setSelected(true);
			((AbstractButton) get("jRdDestKF")).setSelected(true);
			// Password "x" with an empty confirmation must fail.
			text("jTxtDestKF", key("d"));
			text("jPwdDest", "x");
		});
		click(dlg, "Backup...");
		expect("Error", "Password confirmation failed.");
		onEdt(() -> ((AbstractButton) get("jRdDestSC")).setSelected(true));
		onEdt(() -> text("jPwdDest", ""));
		// Card to card with the blank card must give only the information box and no error box.
		click(dlg, "Backup...");
		pad("blank", "1");
		expect("Information", "There is no DES key (slot = 1) or AES key (slot = 15) stored on smartcard!");
		Thread.sleep(500);
		assertFalse(any(w -> "Error".equals(title(w))));
	}

	// ---- helpers: the user's side of CAT's windows ----

	/**
	 * Generates an MBK; each share goes to the keyfile path given, or for null to smartcard card1.
	 */
	void generate(String strName, int m, int n, boolean b_Import, String... tokens) throws Exception
	{
		// The combo index is the value minus 2, for example m = 3 gives index 1. Keyfile shares
		// use "pw" as both password and confirmation, and smartcard shares go to card1 with PIN
		// 1234. The last share's message adds the completion line, for example for n = 3 and i = 3
		// "Key Share 3/3 successfully stored.\r\nOperation completed!".
		select(0);
		onEdt(() -> {
			((JTextField) get("jTxtGenKeyName")).setText(strName);
			((JComboBox<?>) get("jCbGenM")).setSelectedIndex(m - 2);
			((JComboBox<?>) get("jCbGenN")).setSelectedIndex(n - 2);
			((AbstractButton) get("jChkImpMBK")).setSelected(b_Import);
		});
		click(dlg, "Generate...");
		for (int i = 1; i <= tokens.length; i++)
		{
			token(tokens[i - 1], "pw", "pw");
			if (tokens[i - 1] == null)
			{
				pad("card1", "1234");
			}
			expect("Information", "Key Share " + i + "/" + n + " successfully stored" + (i == n ? ".\r\nOperation completed!" : ""));
		}
	}

	void open(String strUser, String strPassword) throws Exception
	{
		CAT.main(new String[] {"3001@localhost"});
		login(strUser, strPassword);
		CAT cat = (CAT) waitFor(w -> w instanceof CAT);
		// invokeLater queues the menu click behind the event-thread task running login. The login
		// flag is therefore set before the MBK dialog opens.
		waitUntil(() -> !any(w -> title(w).startsWith("HSM Login")));
		SwingUtilities.invokeLater(() -> cat.getJMenuBar().getMenu(0).getItem(0).doClick());
		dlg = (MBKRemoteMgmt) waitFor(w -> w instanceof MBKRemoteMgmt);
	}

	void login(String strUser, String strPassword) throws Exception
	{
		Window login = waitFor(w -> title(w).startsWith("HSM Login"));
		onEdt(() -> {
			// Field 0 is the user and field 1 the password, since JPasswordField is a JTextField.
			all(login, JTextField.class).get(0).setText(strUser);
			all(login, JTextField.class).get(1).setText(strPassword);
		});
		click(login, "OK");
	}

	/**
	 * Answers the token dialog: a keyfile with password and confirmation, or for null a smartcard.
	 */
	void token(String strKeyfile, String strPassword, String strConfirm) throws Exception
	{
		Window token = waitFor(w -> w instanceof ChooseTokenCore);
		onEdt(() -> {
			button(token, strKeyfile == null ? "Smartcard" : "Keyfile").setSelected(true);
			List<JTextField> fields = all(token, JTextField.class);
			if (strKeyfile != null)
			{
				fields.get(0).setText(strKeyfile);
				fields.get(1).setText(strPassword);
				// A third field exists only in a dialog built for storing a share.
				if (fields.size() > 2)
				{
					fields.get(2).setText(strConfirm);
				}
			}
		});
		click(token, "OK");
	}

	/**
	 * Answers the stand-in's PIN pad: the card's name, then its PIN fields.
	 */
	void pad(String... values) throws Exception
	{
		Window pad = waitFor(w -> "PIN Pad".equals(title(w)));
		onEdt(() -> {
			List<JTextField> fields = all(pad, JTextField.class);
			// Values fill the fields in tree order. For example ("card1", "1234", "5678", "5678")
			// gives the card, the old PIN, the new PIN and the confirmation.
			for (int i = 0; i < values.length; i++)
			{
				fields.get(i).setText(values[i]);
			}
		});
		click(pad, "OK");
	}

	/**
	 * Waits for the message box with that title, checks its text and closes it with OK.
	 */
	void expect(String strTitle, String strText) throws Exception
	{
		// The title match is combined with the presence of a JOptionPane, so other windows with
		// the same title are not taken. The text check uses contains.
		Window box = waitFor(w -> strTitle.equals(title(w)) && !all(w, JOptionPane.class).isEmpty());
		String strMessage = String.valueOf(all(box, JOptionPane.class).get(0).getMessage());
		assertTrue(strMessage.contains(strText), strMessage);
		// Question boxes stay open for the caller to answer Yes or No.
		if (!strTitle.equals("Question"))
		{
			click(box, "OK");
			waitUntil(() -> !box.isShowing());
		}
	}

	void select(int tab) throws Exception
	{
		onEdt(() -> dlg.jTabbedPane.setSelectedIndex(tab));
	}

	String key(String strName)
	{
		return home.resolve(strName + ".mks").toString();
	}

	Object get(String strField)
	{
		try
		{
			// Looks up declared field names, so renaming a dialog field fails the test with
			// AssertionError.
			java.lang.reflect.Field field = MBKRemoteMgmt.class.getDeclaredField(strField);
			field.setAccessible(true);
			return field.get(dlg);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	JTable table(String strField)
	{
		return (JTable) get(strField);
	}

	void text(String strField, String strText)
	{
		((JTextField) get(strField)).setText(strText);
	}

	static String title(Window w)
	{
		// Other windows give "", so the startsWith checks never see null. A null dialog title
		// becomes "null".
		return w instanceof JDialog ? String.valueOf(((JDialog) w).getTitle()) : w instanceof Frame ? ((Frame) w).getTitle() : "";
	}

	static AbstractButton button(Container c, String strText)
	{
		for (AbstractButton b : all(c, AbstractButton.class))
		{
			// Only showing, enabled buttons match, in tree order, so a hidden or disabled button
			// is never clicked.
			if (strText.equals(b.getText()) && b.isShowing() && b.isEnabled())
			{
				return b;
			}
		}
		return null;
	}

	/**
	 * Clicks the button once it is shown and enabled, as a user can.
	 */
	static void click(Container c, String strText) throws Exception
	{
		waitUntil(() -> button(c, strText) != null);
		// invokeLater rather than invokeAndWait, because a click often opens a modal box that
		// would block the test thread.
		SwingUtilities.invokeLater(button(c, strText)::doClick);
	}

	static <T> List<T> all(Container c, Class<T> cls)
	{
		List<T> found = new ArrayList<T>();
		for (Component comp : c.getComponents())
		{
			if (cls.isInstance(comp))
			{
				found.add(cls.cast(comp));
			}
			if (comp instanceof Container)
			{
				// Recurses into every nested container, so a window's whole tree is searched
				// through its root pane.
				found.addAll(all((Container) comp, cls));
			}
		}
		return found;
	}

	static boolean any(Predicate<Window> p)
	{
		for (Window w : Window.getWindows())
		{
			if (w.isShowing() && p.test(w))
			{
				return true;
			}
		}
		return false;
	}

	static Window waitFor(Predicate<Window> p) throws Exception
	{
		// 200 rounds of 50 ms is about ten seconds. A match is returned after a further 100 ms
		// pause.
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && p.test(w))
				{
					Thread.sleep(100);
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("window not shown");
	}

	static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
		}
		// Checks again after the last round, so a condition still false after about ten seconds
		// fails the test.
		assertTrue(condition.getAsBoolean());
	}

	static void onEdt(Runnable r) throws Exception
	{
		// Blocks until r has run on the event thread, so r must not open a modal window.
		SwingUtilities.invokeAndWait(r);
	}
}
