/*
 * Shows a modal dialog that gives the OPH4 entry at one address and channel a logical number from
 * 1 to 999, and can also give it an ABC list text. The constructor builds the form and passes the
 * address and channel to the OK handler inside the button's action command. A window listener
 * fills the fields from the shared settings when the dialog opens. The OK handler checks the
 * number, then writes the OPH4 table, the panel number and the ABC entry, and undoes these writes
 * if the ABC write fails. On success it refreshes the dependent windows and closes.
 */
package com.tormero.wnds;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.ListaABC;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class DialogNewEditOPH4 extends JDialog {

	private static final long serialVersionUID = 5360687488159458462L;

	private JTextField textNrOPH4, textABC;

	private JCheckBox chkBoxListaABC;

	/**
	 * Set once in the constructor; it selects the title, whether lastNr is captured, whether the
	 * old ABC entry is removed, and whether a failed ABC write restores the previous values.
	 */
	private boolean isEdit;
	/**
	 * The number this entry held before editing; it stays 0 for a new entry, so in that mode any
	 * number already in the table triggers the overwrite question.
	 */
	private short lastNr = 0;

	public DialogNewEditOPH4(final int adres, final int kanal, boolean isEdit) {

		this.isEdit = isEdit;

		this.setAlwaysOnTop(true);
		this.setResizable(false);
		this.setLocation(40, 40);

		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/elfon.png")));

		final JButton btnOK = new JButton("     " + Lang.get("OK") + "     ");
		// The handler takes the channel from the first character and the address from index 2
		// onward, so this string must be a one-digit channel, a space, then the address; channel 3
		// and address 12 give "3 12".
		btnOK.setActionCommand(kanal + " " + adres);
		btnOK.addActionListener(evt -> btnOKActionPerformed(evt));

		JLabel lblNrLogiczny = new JLabel(Lang.get("dlg_ne_nrlogiczny")),
				lblPodajNumer = new JLabel(Lang.get("dlg_ne_podajnr")),
				lblPortiernia = new JLabel(Lang.get("dlg_ne_portiernia"));

		lblNrLogiczny.setHorizontalAlignment(SwingConstants.CENTER);
		lblPodajNumer.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPortiernia.setHorizontalAlignment(SwingConstants.RIGHT);

		textNrOPH4 = new JTextField();
		// Pressing Enter in the number field acts as pressing OK.
		textNrOPH4.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					btnOK.doClick();
				}
			}
		});

		textABC = new JTextField();
		textABC.setEnabled(false);

		chkBoxListaABC = new JCheckBox(Lang.get("abclist"));
		chkBoxListaABC.setHorizontalAlignment(SwingConstants.RIGHT);
		// Ticking or unticking always empties the ABC text, so an old text never survives a
		// toggle.
		chkBoxListaABC.addActionListener(evt -> {
			if (chkBoxListaABC.isSelected()) {
				textABC.setEditable(true);
				textABC.setEnabled(true);
			} else {
				textABC.setEditable(false);
				textABC.setEnabled(false);
			}
			textABC.setText("");
		});

		// The fields are filled on open: the number field shows the table's current value for this
		// address and channel, and the ABC box is ticked only when the ABC list already holds an
		// entry for them.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(final WindowEvent evt) {
				Settings m = MasterSettings.getSettingsInstance();
				int budynekNr = m.tablicaOPH4.getAdr((byte) adres, (byte) kanal);

				textNrOPH4.setText(Integer.toString(budynekNr));
				ListaABC.ListABCbudynki abc = m.listaABC.getBudynekBy(ListaABC.generateNrAdrOPH4((byte) adres, (byte) kanal));
				if (abc != null) {
					chkBoxListaABC.setSelected(true);
					textABC.setText(abc.getAbcText());
					textABC.setEnabled(true);
				} else {
					textABC.setText("");
					textABC.setEnabled(false);
					chkBoxListaABC.setSelected(false);
				}
			}
		});

		JPanel panelTop = new JPanel(new GridLayout(1, 1, 10, 10));
		panelTop.add(lblNrLogiczny);

		JPanel panelTable = new JPanel(new GridLayout(0, 2, 10, 10));
		panelTable.add(lblPodajNumer);
		panelTable.add(textNrOPH4);
		panelTable.add(chkBoxListaABC);
		panelTable.add(textABC);

		JPanel panelBottom = new JPanel();
		panelBottom.setLayout(new BoxLayout(panelBottom, BoxLayout.LINE_AXIS));
		panelBottom.add(Box.createHorizontalGlue());
		panelBottom.add(btnOK);

		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BoxLayout(panelMain, BoxLayout.PAGE_AXIS));
		panelMain.setBorder(new EmptyBorder(15, 15, 15, 15));
		panelMain.add(panelTop);
		panelMain.add(Box.createVerticalStrut(20));
		panelMain.add(panelTable);
		panelMain.add(Box.createVerticalStrut(20));
		panelMain.add(panelBottom);

		this.add(panelMain);

		// Captured before the dialog is shown, so the OK handler can tell an unchanged number from
		// a clash with another entry.
		if (isEdit) {
			lastNr = MasterSettings.getSettingsInstance().tablicaOPH4.getAdr((byte) adres, (byte) kanal);
		}

		if (isEdit)
			this.setTitle(Lang.get("dlg_ne_edit") + Lang.get("dlg_ne_oph4") + ": " + adres + ", " + Lang.get("dlg_ne_kanal") + ": " + kanal);
		else
			this.setTitle(Lang.get("dlg_ne_oph4") + ": " + adres + ", " + Lang.get("dlg_ne_kanal") + ": " + kanal);

		this.pack();
		// The dialog is application-modal, so this call blocks until it is disposed, and the
		// constructor returns only after the user has finished.
		this.setVisible(true);
		this.pack();
	}

	/**
	 * Checks run in order (parse, range, single-stage limit, duplicate question), and any failure
	 * returns before settings are touched; only then are the OPH4 table, panel numbers and ABC
	 * list modified.
	 */
	public void btnOKActionPerformed(final ActionEvent evt) {

		final int kanal = Integer.parseInt(evt.getActionCommand().substring(0, 1)),
				adres = Integer.parseInt(evt.getActionCommand().substring(2));

		int budynekNr = 0;

		// Any parse failure, including an empty field, shows the invalid-number alert and leaves
		// the settings unchanged.
		try {
			budynekNr = Integer.valueOf(textNrOPH4.getText());
		} catch (Exception e) {
			Main.alert(Lang.get("dlg_ne_blednynr"));
			return;
		}

		Settings m = MasterSettings.getSettingsInstance();

		if (budynekNr < 1 || budynekNr > 999) {
			Main.alert(Lang.get("dlg_ne_blednynr"));
			return;
		}

		// In single-stage mode only 1 to 9 are accepted, so 12 is rejected here even though it
		// passed the range check.
		if(m.ustawieniaOgolne.isJednoetapowy()){
			if(budynekNr > 9){
				Main.alert(Lang.get("dlg_ne_jednoetap"));
				return;
			}
		}

		// A number already in the table needs confirmation, but keeping the edited entry's own
		// number skips the question; answering no aborts without changes.
		if (m.tablicaOPH4.exists((short) budynekNr)) {
			if ((lastNr != budynekNr)) {
				boolean result = Main.yesNo(Lang.get("dlg_ne_blok_istnieje"));
				if (result == true) {
					if (isEdit == true) {
						// just continue
					}
				} else {
					return;
				}
			}
		}

		//poprzedni numer tablic i wpis ABC kanału do przywrócenia, gdy edycja się nie powiedzie
		int staryNumer = m.numeryTablicOPH4.getNr((byte) adres, (byte) kanal);
		ListaABC.ListABCbudynki staryABC = m.listaABC.getBudynekBy(ListaABC.generateNrAdrOPH4((byte) adres, (byte) kanal));

		// In edit mode the old ABC entry is removed first, so the later add starts with no entry
		// for this address and channel.
		if (isEdit)
			if (m.listaABC.isMemberBudynek(ListaABC.generateNrAdrOPH4((byte) adres, (byte) kanal)))
				m.listaABC.deleteBudynekBy(ListaABC.generateNrAdrOPH4((byte) adres, (byte) kanal));

		try {
			m.tablicaOPH4.setAdr((short) budynekNr, (byte) adres, (byte) kanal);
		} catch (SettingsException e) {
			Main.exception(e);
			return;
		}

		m.numeryTablicOPH4.setNumer((byte) adres, (byte) kanal);

		if (chkBoxListaABC.isSelected()) {
			try {
				m.listaABC.addBudynek(ListaABC.generateNrAdrOPH4((byte) adres, (byte) kanal), textABC.getText());
			} catch (SettingsException e) {
				// If adding the ABC entry fails, the table entry and panel number just written are
				// deleted. In edit mode the number, panel number and ABC entry saved above are
				// written back, and any failure of that restore is reported besides the original
				// error.
				m.numeryTablicOPH4.delete((byte) adres, (byte) kanal);
				m.tablicaOPH4.delete((byte) adres, (byte) kanal);
				if (isEdit)
					try {
						m.tablicaOPH4.setAdr(lastNr, (byte) adres, (byte) kanal);
						m.numeryTablicOPH4.setOwnNumer((byte) adres, (byte) kanal, staryNumer);
						if (staryABC != null)
							m.listaABC.addBudynek(ListaABC.generateNrAdrOPH4((byte) adres, (byte) kanal), staryABC.abc_text1, staryABC.abc_text2, staryABC.abc_text3, staryABC.abc_text4);
					} catch (SettingsException ex) {
						Main.exception(ex);
					}
				Main.exception(e);
				return;
			}
		}

		// Other windows are refreshed only after every write has succeeded; the OPH4 function
		// window is reopened only when editing.
		WindowManager.getInstance().ustawieniaOph4.aktualizuj();

		if(isEdit)
			WindowManager.getInstance().getOknoOPH4func().oknoOpened();

		m.aktualizacjaLocListLogical();

		this.dispose();
	}
}
