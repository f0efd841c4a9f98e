/*
 * Shows a modal dialog for the OPGSM module at one address, where its PIN code is edited and its
 * memory can be written over a chosen serial port. OK stores the PIN in the shared settings and
 * closes. The write button first stores the PIN the same way, then builds an EEPROM image from the
 * settings for this address, opens a connection on the selected port and sends the image. The port
 * list is filled on construction and again whenever the refresh button is pressed.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.exceptions.CommunicationException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.OPGSM;
import com.tormero.settings.Settings;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DialogOPGSM extends JDialog {

	private static final long serialVersionUID = 4145782803816826437L;

	private final int adres;
	private final JTextField textPin = new JTextField();

	private final JButton btnOK = new JButton(Lang.get("OK"));
	private final JComboBox<String> comboBoxPort = new JComboBox<>();

	private final JButton btnZapiszDoOpgsm = new JButton(Lang.get("dlg_opgsm_zapisz"));

	public DialogOPGSM(final int adres) {
		super();

		this.setTitle(Lang.get("dlg_opgsm_title"));

		this.setAlwaysOnTop(true);
		this.setMinimumSize(new Dimension(328, 190));
		this.setLocation(40, 40);
		this.setModal(true);
		this.setResizable(false);

		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		this.adres = adres;

		final JButton btnRefreshPorts = new JButton("Odśwież porty");
		btnRefreshPorts.addActionListener(evt -> refreshPorts());
		// Filled before the layout is built, so the combo box has its entries when first shown.
		refreshPorts();

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/elfon.png")));

		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(7, 1, 5, 5));

		final JPanel panelPin = new JPanel();
		panelPin.setLayout(new GridLayout(1, 2, 5, 5));
		panelPin.add(textPin);
		panelPin.add(btnOK);

		final JPanel panelPort = new JPanel();
		panelPort.setLayout(new GridLayout(1, 2, 5, 5));
		panelPort.add(comboBoxPort);
		panelPort.add(btnZapiszDoOpgsm);

		final JPanel panelRefreshPorts = new JPanel(new GridLayout(1, 2, 5, 5));
		panelRefreshPorts.add(new JPanel());
		panelRefreshPorts.add(btnRefreshPorts);

		final OPGSM.OPGSMmodule modul = MasterSettings.getSettingsInstance().opgsm.getModule(adres);

		// The PIN field starts with the value stored for this module.
		textPin.setText(modul.getPinCode());

		btnOK.addActionListener(evt -> {
			try {
				btnOK(true);
			} catch (SettingsException e) {
				Main.exception(e);
			}
		});

		btnZapiszDoOpgsm.addActionListener(evt -> {
			try {
				btnZapisz();
			} catch (CommunicationException | SettingsException e) {
				Main.exception(e);
			}
		});

		final JLabel lblPin = new JLabel(Lang.get("dlg_opgsm_lbl_pin")), lblPort = new JLabel(Lang.get("dlg_opgsm_lbl_port"));

		mainPanel.add(lblPin);
		mainPanel.add(panelPin);
		mainPanel.add(new JPanel());
		mainPanel.add(lblPort);
		mainPanel.add(panelPort);
		mainPanel.add(panelRefreshPorts);
		mainPanel.add(new JPanel());
		mainPanel.setBorder(new EmptyBorder(8, 8, 0, 8));

		this.add(mainPanel);

		this.pack();
		// The dialog is modal, so the constructor does not return until it is closed.
		this.setVisible(true);
	}

	/**
	 * Rebuilds the port list with no selection; only in system programming mode is the
	 * communication panel's port preselected, and only if that panel has one.
	 */
	protected void refreshPorts() {
		ArrayList<String> porty = WindowManager.getInstance().getPorts();

		comboBoxPort.removeAllItems();
		for (int i = 0; i < porty.size(); i++) {
			comboBoxPort.addItem(porty.get(i));
		}
		comboBoxPort.setSelectedIndex(-1);

		if (MasterSettings.getMasterInstance().isTrybProgSyst) {
			String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
			if (currentPort != null)
				comboBoxPort.setSelectedItem(currentPort);
		}
	}

	/**
	 * Stores the field's text as the module's PIN; the flag lets the write button reuse this step
	 * without closing the dialog.
	 */
	private void btnOK(boolean dispose) throws SettingsException {
		OPGSM.OPGSMmodule modul = MasterSettings.getSettingsInstance().opgsm.getModule(adres);

		modul.setPinCode(textPin.getText());

		if (dispose)
			this.dispose();
	}

	private void btnZapisz() throws CommunicationException, SettingsException {
		Settings m = MasterSettings.getSettingsInstance();
		ConnectionManager c = ConnectionManager.getInstance();

		// Without a selected port, nothing is stored or sent.
		if (comboBoxPort.getSelectedIndex() == -1) {
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}

		// The PIN is stored before the EEPROM image is built from the settings.
		btnOK(false);

		final EEPROM ee = m.setEEPROMopgsm(adres);

		try {
			c.createConnection(comboBoxPort.getSelectedItem().toString());
			c.writeMemoryOPGSM(ee);
		} catch (CommunicationException e) {
			c.clearConnection();
			throw e;
		}

		this.dispose();
	}

}
