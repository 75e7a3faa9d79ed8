package cat;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * STAND-IN for the HSM's API. The HSM, its smartcard reader with PIN pad and its logon are
 * devices and services that this machine lacks; this class plays them for one run of the program.
 * - MBKs stored in the HSM live in memory: slot "3" AES (32 bytes), slot "0" DES (16 bytes).
 * - Keyfiles (.mks) are text files: an INFO= line with the key type digit at index 22, and the
 *   share encrypted with AES-GCM under a key derived from the password.
 * - A smartcard is the file NAME.card in the folder that the reader names; it holds its PIN, an
 *   AES share in record 15 and a DES share in record 1.
 * - The PIN pad is a modal prompt titled "PIN Pad"; Cancel is its abort key.
 * - The logon checks stubs/cat/users.properties.
 * Replies are "" on success and a text beginning with "Error" on failure.
 */
public class CSJApi
{
	private static final SecureRandom random = new SecureRandom();
	static Map<String, Properties> storedMBKs = new TreeMap<String, Properties>();
	static Properties genMBK = null;
	static List<Properties> readShares = new ArrayList<Properties>();

	private interface Operation
	{
		String run() throws Exception;
	}

	private static String call(Operation op)
	{
		try
		{
			return op.run();
		}
		catch (Exception e)
		{
			return "Error: " + e.getMessage();
		}
	}

	/**
	 * Answers the user's permission mask, or an Error reply.
	 */
	public static String CSLogonPassword(String strDevice, final String strUser, final String strPassword)
	{
		return call(() -> {
			Properties users = new Properties();
			try (InputStream in = CSJApi.class.getResourceAsStream("users.properties"))
			{
				users.load(in);
			}
			String[] entry = users.getProperty(strUser, "").split(",");
			if (entry.length != 2 || !entry[0].equals(strPassword))
			{
				throw new Exception("logon of user '" + strUser + "' failed: wrong user name or password");
			}
			return entry[1];
		});
	}

	/**
	 * Drops the MBK being generated and the shares read for an import.
	 */
	public static void CSMBKKillStructures()
	{
		genMBK = null;
		readShares.clear();
	}

	public static String CSMBKGenKeyRemote(final String strName, final int algorithm, final int m, final int n, final int directImport)
	{
		return call(() -> {
			byte[] key = new byte[algorithm == 1 ? 32 : 16];
			random.nextBytes(key);
			Properties mbk = new Properties();
			mbk.setProperty("alg", Integer.toString(algorithm));
			mbk.setProperty("name", strName);
			mbk.setProperty("key", Base64.getEncoder().encodeToString(key));
			mbk.setProperty("kcv", keyCheckValue(key, algorithm));
			mbk.setProperty("m", Integer.toString(m));
			mbk.setProperty("n", Integer.toString(n));
			mbk.setProperty("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			genMBK = mbk;
			if (directImport == 1)
			{
				storedMBKs.put(slot(algorithm), mbk);
			}
			return "";
		});
	}

	public static String CSMBKWriteSCShare(final String strReader, final String strDispText, String strPIN, int algorithm, final int share, int n)
	{
		return call(() -> {
			Properties mbk = share(share);
			Card card = openCard(strReader, pinPad(strDispText, "Card", "PIN"), true);
			card.putPart(record(Integer.parseInt(mbk.getProperty("alg"))), mbk);
			card.save();
			return "";
		});
	}

	public static String CSMBKWriteFileShare(final String strPath, final String strPassword, final int share, int n)
	{
		return call(() -> {
			writeKeyfile(strPath, strPassword, share(share));
			return "";
		});
	}

	public static String CSMBKReadSCShare(final String strReader, final String strDispText, String strPIN, final int algorithm, int share)
	{
		return call(() -> {
			Card card = openCard(strReader, pinPad(strDispText, "Card", "PIN"), false);
			Properties part = card.part(record(algorithm));
			if (part == null)
			{
				throw new Exception("no " + algName(algorithm) + " MBK share (record " + record(algorithm) + ") on the smartcard");
			}
			readShares.add(part);
			return "";
		});
	}

	public static String CSMBKReadFileShare(final String strPath, final String strPassword, int share, int m)
	{
		return call(() -> {
			readShares.add(readKeyfile(strPath, strPassword));
			return "";
		});
	}

	/**
	 * Stores the MBK of the asked kind of which at least its m different shares were read.
	 */
	public static String CSMBKImpKeyRemote(final int algorithm, int m)
	{
		return call(() -> {
			Map<String, Set<String>> shareNos = new HashMap<String, Set<String>>();
			for (Properties part : readShares)
			{
				if (part.getProperty("alg").equals(Integer.toString(algorithm)))
				{
					Set<String> nos = shareNos.computeIfAbsent(part.getProperty("key"), k -> new HashSet<String>());
					nos.add(part.getProperty("no"));
					if (nos.size() >= Integer.parseInt(part.getProperty("m")))
					{
						storedMBKs.put(slot(algorithm), part);
						return "";
					}
				}
			}
			throw new Exception("too few different shares of one " + algName(algorithm) + " MBK were read");
		});
	}

	/**
	 * Records of Slot, Name, Length, Algorithm, Type, K, Generation Date, KeyCheck Value.
	 */
	public static String CSMBKListKeys()
	{
		List<String> fields = new ArrayList<String>();
		for (Map.Entry<String, Properties> entry : storedMBKs.entrySet())
		{
			addFields(fields, entry.getValue(), entry.getKey(), "MBK", entry.getValue().getProperty("m"));
		}
		return join(fields);
	}

	/**
	 * Records of Record, Name, Length, Algorithm, K, ID, Generation Date, KeyCheck Value.
	 */
	public static String CSMBKSCInfoEx(final String strReader, String strDispText)
	{
		return call(() -> {
			Card card = openCard(strReader, pinPad("Ins. Card", "Card"), false);
			List<String> fields = new ArrayList<String>();
			for (String strRecord : new String[] {"15", "1"})
			{
				Properties part = card.part(strRecord);
				if (part != null)
				{
					addFields(fields, part, strRecord, part.getProperty("m"), part.getProperty("no") + "/" + part.getProperty("n"));
				}
			}
			return join(fields);
		});
	}

	/**
	 * Copies MBK shares from a smartcard (type 0) or keyfile (type 1) to a smartcard or keyfile.
	 */
	public static String CSMBKShareBackup(final int sourceType, final String strSourcePath, final String strSourcePwd, String strSourcePIN, final int sourceKeyType,
		final int destType, final String strDestPath, final String strDestPwd, String strDestPIN, final String strDspText)
	{
		return call(() -> {
			Map<String, Properties> parts = new LinkedHashMap<String, Properties>();
			if (sourceType == 0)
			{
				Card card = openCard(strSourcePath, pinPad("Source: Ins. Card " + strDspText, "Card", "PIN"), false);
				for (String strRecord : new String[] {"15", "1"})
				{
					Properties part = card.part(strRecord);
					if (part != null)
					{
						parts.put(strRecord, part);
					}
				}
				if (parts.isEmpty())
				{
					throw new Exception("FFFFFFFF: no MBK share on the smartcard");
				}
			}
			else
			{
				parts.put(record(sourceKeyType), readKeyfile(strSourcePath, strSourcePwd));
			}

			if (destType == 0)
			{
				Card card = openCard(strDestPath, pinPad("Destination: Ins. Card " + strDspText, "Card", "PIN"), true);
				for (Map.Entry<String, Properties> entry : parts.entrySet())
				{
					card.putPart(entry.getKey(), entry.getValue());
				}
				card.save();
			}
			else if (parts.size() == 1)
			{
				writeKeyfile(strDestPath, strDestPwd, parts.values().iterator().next());
			}
			else
			{
				writeKeyfile(strDestPath.replaceAll("\\.mks$", "_AES.mks"), strDestPwd, parts.get("15"));
				writeKeyfile(strDestPath.replaceAll("\\.mks$", "_DES.mks"), strDestPwd, parts.get("1"));
			}
			return "";
		});
	}

	/**
	 * The PIN pad asks the current PIN and the new PIN twice.
	 */
	public static String CSMBKChgPIN(final String strReader, String strOldPIN, String strNewPIN)
	{
		return call(() -> {
			String[] pad = pinPad("Change MBK PIN", "Card", "PIN", "New PIN", "New PIN again");
			Card card = openCard(strReader, pad, false);
			if (!pad[2].equals(pad[3]))
			{
				throw new Exception("the new PINs differ");
			}
			card.setProperty("PIN", pad[2]);
			card.save();
			return "";
		});
	}

	private static String slot(int algorithm)
	{
		return algorithm == 1 ? "3" : "0";
	}

	private static String record(int algorithm)
	{
		return algorithm == 1 ? "15" : "1";
	}

	private static String algName(int algorithm)
	{
		return algorithm == 1 ? "AES" : "DES";
	}

	/**
	 * The first 3 bytes of the zero block encrypted with the key (DES: double length 3DES).
	 */
	private static String keyCheckValue(byte[] key, int algorithm) throws Exception
	{
		byte[] keyBytes = key;
		if (algorithm != 1)
		{
			keyBytes = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, keyBytes, 16, 8);
		}
		Cipher cipher = Cipher.getInstance(algorithm == 1 ? "AES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, algorithm == 1 ? "AES" : "DESede"));
		byte[] block = cipher.doFinal(new byte[algorithm == 1 ? 16 : 8]);
		return String.format("%02X%02X%02X", block[0], block[1], block[2]);
	}

	/**
	 * Share number no of the MBK being generated: the whole key with its number, m and n.
	 */
	private static Properties share(int no) throws Exception
	{
		if (genMBK == null)
		{
			throw new Exception("no MBK has been generated");
		}
		Properties part = new Properties();
		part.putAll(genMBK);
		part.setProperty("no", Integer.toString(no));
		return part;
	}

	private static void addFields(List<String> fields, Properties part, String strFirst, String strFifth, String strSixth)
	{
		int algorithm = Integer.parseInt(part.getProperty("alg"));
		fields.addAll(Arrays.asList(strFirst, part.getProperty("name"), algorithm == 1 ? "32" : "16", algName(algorithm),
			strFifth, strSixth, part.getProperty("date"), part.getProperty("kcv")));
	}

	private static String join(List<String> fields)
	{
		return fields.isEmpty() ? String.join(";;", "---", "---", "---", "---", "---", "---", "---", "---") : String.join(";;", fields);
	}

	/**
	 * Shows strText and asks the given fields; the first is plain text, the others are PINs.
	 */
	private static String[] pinPad(String strText, String... labels) throws Exception
	{
		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
		JTextField[] fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			fields[i] = i == 0 ? new JTextField(12) : new JPasswordField(12);
			panel.add(new JLabel(labels[i]));
			panel.add(fields[i]);
		}
		if (JOptionPane.showConfirmDialog(null, new Object[] {strText, panel}, "PIN Pad", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		{
			throw new Exception("operation aborted at the PIN pad");
		}
		String[] values = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			values[i] = fields[i] instanceof JPasswordField pwd ? new String(pwd.getPassword()) : fields[i].getText();
		}
		return values;
	}

	/**
	 * Opens the card pad[0] in the reader and checks its PIN pad[1] where one was asked; a new
	 * card takes that PIN when bCreate.
	 */
	private static Card openCard(String strReader, String[] pad, boolean bCreate) throws Exception
	{
		if (strReader == null)
		{
			throw new Exception("no smartcard reader");
		}
		Card card = new Card();
		card.file = new File(strReader, pad[0] + ".card");
		if (card.file.exists())
		{
			try (Reader in = new FileReader(card.file))
			{
				card.load(in);
			}
			if (pad.length > 1 && !pad[1].equals(card.getProperty("PIN")))
			{
				throw new Exception("wrong PIN");
			}
		}
		else if (bCreate)
		{
			card.setProperty("PIN", pad[1]);
		}
		else
		{
			throw new Exception("no smartcard '" + pad[0] + "' in the reader " + strReader);
		}
		return card;
	}

	private static class Card extends Properties
	{
		private static final long serialVersionUID = 1L;
		File file;

		Properties part(String strRecord)
		{
			if (getProperty(strRecord + ".key") == null)
			{
				return null;
			}
			Properties part = new Properties();
			for (String strName : stringPropertyNames())
			{
				if (strName.startsWith(strRecord + "."))
				{
					part.setProperty(strName.substring(strRecord.length() + 1), getProperty(strName));
				}
			}
			return part;
		}

		void putPart(String strRecord, Properties part)
		{
			for (String strName : part.stringPropertyNames())
			{
				setProperty(strRecord + "." + strName, part.getProperty(strName));
			}
		}

		void save() throws Exception
		{
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (Writer out = new FileWriter(file))
			{
				store(out, "MBK smartcard of the HSM stand-in");
			}
		}
	}

	private static Cipher keyfileCipher(int mode, String strPassword, byte[] salt, byte[] iv) throws Exception
	{
		PBEKeySpec spec = new PBEKeySpec((strPassword == null ? "" : strPassword).toCharArray(), salt, 10000, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	private static void writeKeyfile(String strPath, String strPassword, Properties part) throws Exception
	{
		byte[] salt = new byte[16], iv = new byte[12];
		random.nextBytes(salt);
		random.nextBytes(iv);
		StringWriter text = new StringWriter();
		part.store(text, null);
		byte[] data = keyfileCipher(Cipher.ENCRYPT_MODE, strPassword, salt, iv).doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
		String strInfo = String.format("INFO=MBK Share %02d/%02d T%s", Integer.parseInt(part.getProperty("no")), Integer.parseInt(part.getProperty("n")), part.getProperty("alg"));
		String strData = Base64.getEncoder().encodeToString(ByteBuffer.allocate(28 + data.length).put(salt).put(iv).put(data).array());
		Files.writeString(Paths.get(strPath), strInfo + "\nDATA=" + strData + "\n");
	}

	private static Properties readKeyfile(String strPath, String strPassword) throws Exception
	{
		Properties file = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(strPath)))
		{
			file.load(in);
		}
		catch (java.io.IOException e)
		{
			throw new Exception("cannot read keyfile " + strPath);
		}
		if (file.getProperty("DATA") == null)
		{
			throw new Exception(strPath + " is no MBK keyfile");
		}
		byte[] all = Base64.getDecoder().decode(file.getProperty("DATA"));
		byte[] plain;
		try
		{
			plain = keyfileCipher(Cipher.DECRYPT_MODE, strPassword, Arrays.copyOf(all, 16), Arrays.copyOfRange(all, 16, 28)).doFinal(all, 28, all.length - 28);
		}
		catch (AEADBadTagException e)
		{
			throw new Exception("wrong keyfile password");
		}
		Properties part = new Properties();
		part.load(new StringReader(new String(plain, StandardCharsets.UTF_8)));
		return part;
	}
}
