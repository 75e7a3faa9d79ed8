package cat;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Message boxes, file choosers and file helpers shared by the dialogs.
 */
public class Tools
{
	public void DisplayInfoMsg(Component parent, String strMsg)
	{
		JOptionPane.showMessageDialog(parent, strMsg, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public void DisplayErrorMsg(Component parent, String strMsg)
	{
		JOptionPane.showMessageDialog(parent, strMsg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns 0 for Yes.
	 */
	public int DisplayYesNoMsg(Component parent, String strMsg)
	{
		return JOptionPane.showConfirmDialog(parent, strMsg, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	public String ShowOpenDlg(Component parent, String strTitle, String strPath, String strExt, String strDescription)
	{
		return ShowFileDlg(parent, strTitle, strPath, strExt, strDescription, false);
	}

	public String ShowSaveDlg(Component parent, String strTitle, String strPath, String strExt, String strDescription)
	{
		return ShowFileDlg(parent, strTitle, strPath, strExt, strDescription, true);
	}

	/**
	 * Returns the full path chosen, or "" when cancelled. A saved file gets the extension if it
	 * has none.
	 */
	private String ShowFileDlg(Component parent, String strTitle, String strPath, String strExt, String strDescription, boolean b_Save)
	{
		JFileChooser chooser = new JFileChooser(strPath);
		chooser.setDialogTitle(strTitle);
		chooser.setFileFilter(new FileNameExtensionFilter(strDescription, strExt.substring(1)));
		int ret = b_Save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);

		if (ret != JFileChooser.APPROVE_OPTION)
		{
			return "";
		}

		String strFullPath = chooser.getSelectedFile().getAbsolutePath();

		if (b_Save && !strFullPath.endsWith(strExt))
		{
			strFullPath += strExt;
		}
		return strFullPath;
	}

	/**
	 * The path without its file name.
	 */
	public String ExtractFilenameFromDirPath(String strFullPath)
	{
		String strDir = new File(strFullPath).getParent();
		return strDir == null ? "" : strDir;
	}

	/**
	 * The smartcard reader from the settings; with none set the user is told and null returned.
	 */
	public String GetKeySCToken(CAT admin)
	{
		IniSettings ini = new IniSettings();
		String strReader = ini.GetSCReader();

		if (strReader.isEmpty())
		{
			DisplayErrorMsg(admin, "No smartcard reader is set.\r\nPlease set SCReader in " + ini.iniFile);
			return null;
		}
		return strReader;
	}

	/**
	 * The file's text, "" when it can't be read.
	 */
	public String ReadStrFile(String strFilePath)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(strFilePath)));
		}
		catch (IOException e)
		{
			return "";
		}
	}
}
