package cat;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Runs the dialogs' HSM calls on background threads and drives CAT's status bar.
 */
public class ToolsThread
{
	/**
	 * Set by CAT at start; its status bar is the one driven here.
	 */
	static CAT admin;

	Tools tools = new Tools();

	/**
	 * Runs the public no-argument method strMethod of obj on a new background thread.
	 */
	public void SetMethodForThread(final Object obj, final String strMethod)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					obj.getClass().getMethod(strMethod).invoke(obj);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					waitEnd();
				}
			}
		}).start();
	}

	public void waitStart()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		start_stop_ProgBar(1);
	}

	public void waitEnd()
	{
		setCursor(null);
		start_stop_ProgBar(0);
	}

	private void setCursor(final Cursor cursor)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				for (Window window : Window.getWindows())
				{
					window.setCursor(cursor);
				}
			}
		});
	}

	/**
	 * 1 runs the progress bar, 0 stops it.
	 */
	public void start_stop_ProgBar(final int start)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				admin.jLabStatus.setText(start == 1 ? "Working..." : "Ready");
				admin.jProgressBar.setIndeterminate(start == 1);
			}
		});
	}

	/**
	 * Puts the status bar back to idle.
	 */
	public void setStatusBar()
	{
		start_stop_ProgBar(0);
	}

	/**
	 * A non-empty reply is shown as an error, else a non-empty message as information.
	 */
	public void DefaultEnd(String strReply, String strMsg, Component parent)
	{
		if (!strReply.isEmpty())
		{
			tools.DisplayErrorMsg(parent, strReply);
		}
		else if (!strMsg.isEmpty())
		{
			tools.DisplayInfoMsg(parent, strMsg);
		}

		setStatusBar();
	}
}
