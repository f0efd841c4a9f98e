/*
 * Shows a modal, always-on-top, fixed-size about box centered on screen. Its read-only, wrapping
 * text area holds two localized text blocks, and OK disposes it. The constructor ends with
 * setVisible(true) on an application-modal dialog, so it returns only after the dialog closes.
 */
package com.tormero.wnds;

import com.tormero.main.Lang;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DialogAbout extends JDialog {

	private static final long serialVersionUID = 375463920707934067L;

	private final JTextArea textArea;

	public DialogAbout() {
		super();

		this.textArea = new JTextArea();

		setModal(true);
		setAlwaysOnTop(true);
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// The size is set before setLocationRelativeTo(null), which centers the window using its
		// current size.
		setSize(640, 480);
		setLocationRelativeTo(null);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));

		setTitle(Lang.get("dlg_about_title"));

		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));

		JScrollPane scrollTextArea = new JScrollPane(textArea);

		JPanel panelTextArea = new JPanel();
		panelTextArea.setLayout(new GridLayout(1, 1, 5, 5));
		panelTextArea.add(scrollTextArea);

		JButton btnOk = new JButton(Lang.get("OK"));
		btnOk.addActionListener(evt -> btnOkClick());

		JPanel panelButtons = new JPanel();
		panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
		panelButtons.add(Box.createHorizontalGlue());
		panelButtons.add(btnOk);
		panelButtons.add(Box.createRigidArea(new Dimension(5, 5)));

		JPanel panelNadMain = new JPanel();
		panelNadMain.setLayout(new BoxLayout(panelNadMain, BoxLayout.Y_AXIS));
		panelNadMain.add(panelTextArea);
		panelNadMain.add(Box.createRigidArea(new Dimension(5, 5)));
		panelNadMain.add(panelButtons);
		panelNadMain.add(Box.createRigidArea(new Dimension(5, 5)));

		getContentPane().setLayout(new GridLayout(1, 1, 5, 5));
		add(panelNadMain);

		// The text is filled in before setVisible, since for a modal dialog that call blocks until
		// dispose.
		showText();

		setVisible(true);
	}

	private void btnOkClick() {
		dispose();
	}

	private void showText() {
		StringBuilder sb = new StringBuilder();
		sb.append(Lang.get("dlg_about_ver340") + "\n\n\n");
		sb.append(Lang.get("dlg_about_ver330") + "\n\n\n");
		textArea.setText(sb.toString());
		// Moving the caret to the start keeps the scroll pane at the top of the text instead of
		// its end.
		textArea.setCaretPosition(0);
	}

}
