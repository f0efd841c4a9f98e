/*
 * Shows a modal dialog that either writes a slave's location list to a device or reads it back,
 * depending on a flag fixed at construction. To write, the settings build an EEPROM image for the
 * stored address and channel, a connection opens on the chosen port, and the image is sent. To
 * read, a background thread opens the connection and starts a memory read into the settings
 * buffer. It then waits for that read to finish and, on the Swing event thread, unpacks the buffer
 * into the settings for the same address and channel before refreshing the OPH4 window.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.Dimension;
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
import javax.swing.SwingUtilities;

public class DialogZapisDoListySlave extends JDialog {

	private static final long serialVersionUID = 1946013008338828911L;
	private final JComboBox<String> comboBoxPort = new JComboBox<String>();
	private final JButton btnZapisz = new JButton();
	private final JButton btnKoniec = new JButton();
	
	/**
	 * Module address and channel, passed to the settings both when building the image to write and
	 * when unpacking read data.
	 */
	private final int oph4_adr;
	private final int oph4_ch;

	//isOdczyt: false -> zapis, true -> odczyt
	public DialogZapisDoListySlave(int oph4_adr, int oph4_ch, final boolean isOdczyt) {
		super();
		this.oph4_adr = oph4_adr;
		this.oph4_ch = oph4_ch;
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
		if(!isOdczyt) {
			this.setTitle(Lang.get("DialogZapisDoListySlave.title"));
		} else {
			this.setTitle(Lang.get("DialogZapisDoListySlave.title_read"));
		}
		this.setMinimumSize(new Dimension(328, 190));
		this.setModal(true);
		this.setAlwaysOnTop(true);
		// APPLICATION_MODAL blocks input to every other window of the application while this
		// dialog is open.
		this.setModalityType(ModalityType.APPLICATION_MODAL);

		JLabel lblInfo = new JLabel();
		if(!isOdczyt) {
			lblInfo.setText(Lang.get("DialogZapisDoListySlave.lblinfo") + Lang.get("save"));
		} else {
			lblInfo.setText(Lang.get("DialogZapisDoListySlave.lblinfo") + Lang.get("read"));
		}

		JLabel lblPort = new JLabel(Lang.get("port"));
		if(!isOdczyt) {
			btnZapisz.setText(Lang.get("save"));
		} else {
			btnZapisz.setText(Lang.get("read"));
		}
		// Only the write path can throw here; the read path catches its own CommunicationException
		// inside the worker thread.
		btnZapisz.addActionListener(evt ->{ 
			if(isOdczyt) {
				btnZapiszRead();
			} else {
				try {
					if (!(isOdczyt))
						btnZapisz();
				} catch (CommunicationException e) {
					Main.exception(e);
				}
			}
		});

		btnKoniec.setText(Lang.get("zakoncz"));
		btnKoniec.addActionListener(evt -> btnKoniec());
		
		JButton btnRefreshPorts = new JButton("Odśwież porty");
		btnRefreshPorts.addActionListener(evt -> refreshPorts());
		// Filled before layout so the combo box already holds the ports when the dialog is packed
		// and shown.
		refreshPorts();

		// ---- layout ----
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

		JPanel panelTxt = new JPanel(new GridLayout(1, 1, 1, 1));
		panelTxt.add(lblInfo);

		JPanel panelPort = new JPanel();
		panelPort.setLayout(new BoxLayout(panelPort, BoxLayout.X_AXIS));
		panelPort.add(lblPort);
		panelPort.add(Box.createRigidArea(new Dimension(50, 5)));
		panelPort.add(comboBoxPort);

		JPanel panelBtns = new JPanel(new GridLayout(1, 3, 15, 15));
		panelBtns.add(btnZapisz);
		panelBtns.add(btnRefreshPorts);
		panelBtns.add(btnKoniec);

		JPanel panelContainer = new JPanel();
		panelContainer.setLayout(new BoxLayout(panelContainer, BoxLayout.Y_AXIS));
		panelContainer.add(Box.createRigidArea(new Dimension(5, 25)));
		panelContainer.add(panelTxt);
		panelContainer.add(Box.createRigidArea(new Dimension(5, 15)));
		panelContainer.add(panelPort);
		panelContainer.add(Box.createRigidArea(new Dimension(5, 15)));
		panelContainer.add(panelBtns);
		panelContainer.add(Box.createRigidArea(new Dimension(5, 25)));

		getContentPane().add(Box.createRigidArea(new Dimension(25, 5)));
		getContentPane().add(panelContainer);
		getContentPane().add(Box.createRigidArea(new Dimension(25, 5)));

		this.setLocation(50, 50);
		this.pack();
		// Because the dialog is modal, setVisible blocks until dispose is called, so the
		// constructor returns only after the dialog closes.
		this.setVisible(true);
		this.pack();
	}
	
	
	/**
	 * Reloads the port list and clears the selection so the user has to choose a port. In
	 * system-programming mode (isTrybProgSyst) it preselects the communication panel's current
	 * port; a non-editable combo box ignores that call if the port is not in the list.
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
	 * If createConnection or writeMemoryLocList throws, the exception propagates before dispose,
	 * so the dialog stays open and the listener reports the error.
	 */
	public void btnZapisz() throws CommunicationException {
		final Settings m = MasterSettings.getSettingsInstance();
		final ConnectionManager c = ConnectionManager.getInstance();
		
		EEPROM slaveEE = m.setEEPROMloclistSlave(oph4_adr, oph4_ch);
		if(this.comboBoxPort.getSelectedIndex() == -1) {
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}
		c.createConnection(this.comboBoxPort.getSelectedItem().toString());
		c.writeMemoryLocList(slaveEE);
		this.dispose();
	}
	
	
    /**
     * The port check runs on the event thread before any work starts. The dialog closes at once
     * and the read carries on in the background.
     */
    public void btnZapiszRead () {
		if(this.comboBoxPort.getSelectedIndex() == -1) {
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}
		final ReaderThread rt = new ReaderThread();
		final Thread t = new Thread(rt);
		t.start();
		this.dispose();
	}
	
	/**
	 * Runs off the event thread so that connecting and waiting for the read thread do not freeze
	 * the UI.
	 */
	private class ReaderThread implements Runnable {
		public void run() {
			final Settings m = MasterSettings.getSettingsInstance();
			final ConnectionManager c = ConnectionManager.getInstance();
			
			Thread t = null;
			try {
				c.createConnection(comboBoxPort.getSelectedItem().toString());
				// readMemory may return a thread doing the actual read into m.eeprom_ll, or null;
				// the join below handles both cases.
				t = c.readMemory(Frame.ADRES_LOCLIST, m.eeprom_ll, false);
			} catch (CommunicationException e) {
				Main.exception(e);
				return;
			}
			
			try {
				// Joining ensures the buffer is complete before fromEEPROMloclistSlave converts
				// it; skipping the join could unpack partial data.
				if(t!=null)
					t.join(); //Oczekiwanie na zakończenie wątku odczytu
			} catch (InterruptedException e) {
				e.printStackTrace();
				Main.alert("Błąd podczas oczekiwania na wątek!");
				return;
			}
			
			// Settings conversion and window refresh are queued on the event thread because they
			// touch Swing components.
			SwingUtilities.invokeLater(() -> {
				m.fromEEPROMloclistSlave(oph4_adr, oph4_ch);
				WindowManager.getInstance().getOknoOPH4func().oknoOpened();
			});
		}
	}
}
