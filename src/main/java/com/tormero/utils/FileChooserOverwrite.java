/*
 * Makes the Swing file chooser ask for confirmation before a save dialog approves a file that
 * already exists. Open dialogs and names that do not exist yet are approved at once.
 */
package com.tormero.utils;

import com.tormero.main.Lang;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class FileChooserOverwrite extends JFileChooser
{
	private static final long serialVersionUID = -3330355687545010339L;

	@Override
	public void approveSelection()
	{
		File f = getSelectedFile();
		if(f.exists() && getDialogType() == SAVE_DIALOG)
		{
			// UIManager keys are global, so these button labels stay in effect for option panes
			// shown later in the application as well.
			UIManager.put("OptionPane.yesButtonText", Lang.get("yes"));
			UIManager.put("OptionPane.noButtonText", Lang.get("no"));
			UIManager.put("OptionPane.cancelButtonText", Lang.get("cancel_btn"));
			int result = JOptionPane.showConfirmDialog(this, Lang.get("overwrite_file"), Lang.get("file_exists"), JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes approves the file and Cancel closes the chooser. No, or closing the prompt,
			// returns with the chooser still open so another name can be picked.
			switch(result)
			{
				case JOptionPane.NO_OPTION:
				return;
				case JOptionPane.YES_OPTION:
				super.approveSelection();
				return;
				case JOptionPane.CANCEL_OPTION:
				cancelSelection();
				return;
				case JOptionPane.CLOSED_OPTION:
				return;
			}
		}
		super.approveSelection();
	}
}
