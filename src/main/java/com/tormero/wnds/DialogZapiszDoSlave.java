/*
 * Shows a modal dialog that writes a slave's settings image to a device only after the code typed
 * in the password field is verified. On Save, the settings build the image for the stored address
 * and channel, and a connection opens on the selected port. The code is checked with
 * checkSlaveMasterCode; a mismatch clears the connection and alerts, while a match writes the
 * image and closes the dialog. Any CommunicationException thrown during these steps reaches the
 * button listener, which calls clearConnection before reporting it.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

public class DialogZapiszDoSlave extends JDialog {

	private static final long serialVersionUID = -3865728489910562021L;
	private final JLabel lblInfo			= new JLabel();
	private final JButton btnOK = new JButton();
	private final JButton btnKoniec = new JButton();
	private final JComboBox<String> comboBoxPort = new JComboBox<String>();
	/**
	 * Code entered by the user; read as a char array and turned into a String for the check.
	 */
	private final JPasswordField texthaslo = new JPasswordField();

	private final int oph4_adr;
	private final int oph4_ch;

	public DialogZapiszDoSlave(int oph4_adr, int oph4_ch) {
		super();
		this.oph4_adr = oph4_adr;
		this.oph4_ch = oph4_ch;
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
		this.setTitle(Lang.get("dlg_sl_title"));
		this.setMinimumSize(new Dimension(328, 190));
		this.setModal(true);
		this.setAlwaysOnTop(true);
		this.setModalityType(ModalityType.APPLICATION_MODAL);

		lblInfo.setText(Lang.get("dlg_sl_info"));
		lblInfo.setVerticalAlignment(JLabel.TOP);
		
		btnOK.setText(Lang.get("save"));
		// clearConnection runs before the error is shown, so a failed attempt does not leave this
		// connection set up for the next try.
		btnOK.addActionListener(evt -> {
			try {
				btnZapisz();
			} catch (CommunicationException e) {
				ConnectionManager.getInstance().clearConnection();
				Main.exception(e);
			}
		});

		btnKoniec.setText(Lang.get("exit"));
		btnKoniec.addActionListener(evt -> btnKoniec());
		
		JButton btnRefreshPorts = new JButton("Odśwież porty");
		btnRefreshPorts.addActionListener(evt -> refreshPorts());
		refreshPorts();

		JPanel gridPortPass = new JPanel();
		// One row, two columns: password field on the left, port combo box on the right.
		gridPortPass.setLayout(new GridLayout(1,2,10,10));
		gridPortPass.add(texthaslo);
		gridPortPass.add(comboBoxPort);
		
		JPanel gridBtns = new JPanel();
		// Zero rows and one column lets the grid grow to any number of rows, each the same height
		// and width; the 50-pixel side insets narrow the buttons.
		gridBtns.setLayout(new GridLayout(0,1,5,5));
		gridBtns.setBorder(new EmptyBorder(0, 50, 0, 50)); 
		gridBtns.add(gridPortPass);
		gridBtns.add(btnOK);
		gridBtns.add(btnRefreshPorts);
		gridBtns.add(btnKoniec);
		
		JPanel panelTxtGrid = new JPanel(new GridLayout(1,1));
		panelTxtGrid.add(lblInfo);
		
		JPanel panelAll = new JPanel();
		panelAll.setLayout(new BoxLayout(panelAll, BoxLayout.Y_AXIS));
		panelAll.add(panelTxtGrid);
		panelAll.add(Box.createVerticalStrut(15));
		panelAll.add(gridBtns);
		
		JPanel container = new JPanel();
        // FlowLayout keeps panelAll at its preferred size instead of stretching it to the dialog.
        container.setLayout(new FlowLayout());
        container.setBorder(new EmptyBorder(20, 20, 20, 20)); 
        container.add(panelAll);
        

		this.add(container);
		this.setLocation(50, 50);
		this.pack();
		// Modal, so this call blocks until dispose is called.
		this.setVisible(true);
		this.pack();
	}

	
	/**
	 * Same port rules as the location-list dialog: the selection is cleared, and only in
	 * system-programming mode is the communication panel's current port preselected.
	 */
	protected void refreshPorts() {
		final ArrayList<String> porty = WindowManager.getInstance().getPorts();
		this.comboBoxPort.removeAllItems();
		for(int i=0; i<porty.size(); i++)
			this.comboBoxPort.addItem(porty.get(i));
		this.comboBoxPort.setSelectedIndex(-1);
		if(MasterSettings.getMasterInstance().isTrybProgSyst) {
			String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
			if(currentPort!=null)
				this.comboBoxPort.setSelectedItem(currentPort);
		}
	}

	public void btnKoniec() {
		dispose();
	}

	/**
	 * Order: port check, connect, verify code, write. On a wrong code the dialog stays open so the
	 * user can retry with the same port selection.
	 */
	public void btnZapisz() throws CommunicationException {
		final Settings m = MasterSettings.getSettingsInstance();
		final ConnectionManager c = ConnectionManager.getInstance();
		EEPROM slaveEE = m.setEEPROMslave(oph4_adr, oph4_ch);
		if(this.comboBoxPort.getSelectedIndex() == -1) {
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}
		c.createConnection(this.comboBoxPort.getSelectedItem().toString());
		char[] haslo = this.texthaslo.getPassword(); 

		if (!c.checkSlaveMasterCode(new String (haslo), true)) {
			c.clearConnection();
			Main.alert(Lang.get("dlg_sl_niepoprawnykod"), Lang.get("err"));
			return;
		}
		c.writeMemorySlave(slaveEE);
		this.dispose();
	}
}
