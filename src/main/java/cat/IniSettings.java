package cat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings file CAT.ini in the user's home folder, written on each set.
 * SCReader names the smartcard reader; MBKShareFile the folder where the keyfile choosers open.
 */
public class IniSettings
{
	File iniFile = new File(System.getProperty("user.home"), "CAT.ini");
	private Properties props = new Properties();

	public IniSettings()
	{
		try (InputStream in = new FileInputStream(iniFile))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			// no settings yet: every value is empty
		}
	}

	public String GetMBKShareFile()
	{
		return props.getProperty("MBKShareFile", "");
	}

	public void SetMBKShareFile(String strPath)
	{
		props.setProperty("MBKShareFile", strPath);

		try (OutputStream out = new FileOutputStream(iniFile))
		{
			props.store(out, "CAT settings");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public String GetSCReader()
	{
		return props.getProperty("SCReader", "");
	}
}
