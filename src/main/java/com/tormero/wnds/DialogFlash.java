/*
 * Modal dialog that loads a firmware file and sends it to one device over a chosen port. The
 * constructor derives the target device type from kanal and adres, builds the panel, and blocks in
 * setVisible until the dialog is disposed. btnWczytaj parses the file into akt, checks it against
 * the device type and only then enables saving. btnZapisz opens the connection, starts a
 * Przekierowywacz worker and closes the dialog. The worker picks the bus address, redirects
 * through the master when needed, runs the flash thread, waits for it, redirects back and clears
 * the connection.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.DataFlash;
import com.tormero.connection.Frame;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DialogFlash extends JDialog {
	
	private static final long serialVersionUID = 954001125859269847L;
	/**
	 * These mirror the DataFlash device codes, so dev_type compares directly with the type read
	 * from a loaded file.
	 */
	private static final int DEVICE_OPH = DataFlash.FLASH_OPH4;
	private static final int DEVICE_OPH4V4 = DataFlash.FLASH_OPH4V4;
	private static final int DEVICE_SL255 = DataFlash.FLASH_SL255;
	private static final int DEVICE_MA765 = DataFlash.FLASH_MA765;
	private static final int DEVICE_PORTIERNIA = DataFlash.FLASH_PORTIERNIA;
	
	private final JComboBox<String> comboBoxPort = new JComboBox<String>();
	private final JButton btnWczytaj = new JButton();
	private final JButton btnZapisz = new JButton();
	private final JButton btnKoniec = new JButton();
	private final JLabel lblUrzadzenie = new JLabel();
	
	private final int adres;
	private final byte ext_addr;
	private final int kanal;
	private final int dev_type;
	
	/**
	 * Set on the event thread by btnWczytaj, cleared by noFile, and read by the worker thread that
	 * btnZapisz starts.
	 */
	private DataFlash akt;
	
	public DialogFlash(int adres, byte ext_addr, int kanal) {
		super();
		
		akt = null;
		
		this.adres = adres;
		this.ext_addr = ext_addr;
		this.kanal = kanal;
		
		// kanal -2 selects DEVICE_PORTIERNIA and -1 selects DEVICE_OPH; a channel of 0 or more at
		// ADRES_OPH4_MASTER selects DEVICE_MA765, and everything else DEVICE_SL255. DEVICE_OPH4V4
		// is never assigned here and appears only as an accepted file type.
		if(kanal == -2) {
			dev_type = DEVICE_PORTIERNIA;
		} else if(kanal == -1) {
			dev_type = DEVICE_OPH;
		} else if (adres == Frame.ADRES_OPH4_MASTER && kanal > -1) {
			dev_type = DEVICE_MA765;
		} else {
			dev_type = DEVICE_SL255;
		}
		
		setModal(true);
		setAlwaysOnTop(true);
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setLocation(50, 50);
		setSize(350, 300);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));

		setTitle(Lang.get("dlg_flash_title"));
		
		
		
		JButton btnRefreshPorts = new JButton("Od\u015bwie\u017c porty");
		btnRefreshPorts.addActionListener(evt -> refreshPorts());
		
		// Fills the port list before the panels are built; the combo box is a field, so it already
		// exists.
		refreshPorts();
		
		JPanel panelMain = new JPanel();
		panelMain.setLayout(new GridLayout(0,1,5,5));
		
		panelMain.add(lblUrzadzenie);
		
		JPanel panelPort = new JPanel();
		panelPort.setLayout(new BoxLayout(panelPort, BoxLayout.X_AXIS));
		JLabel lblWybPort = new JLabel(Lang.get("dlg_flash_select_port"));
		panelPort.add(lblWybPort);
		panelPort.add(Box.createHorizontalStrut(12));
		panelPort.add(comboBoxPort);
		panelMain.add(panelPort);
		
		panelMain.add(btnWczytaj);
		panelMain.add(btnZapisz);
		panelMain.add(btnRefreshPorts);
		panelMain.add(btnKoniec);
		
		JPanel panelNadMain = new JPanel();
		panelNadMain.setLayout(new BoxLayout(panelNadMain, BoxLayout.Y_AXIS));
		panelNadMain.add(Box.createRigidArea(new Dimension(15, 15)));
		panelNadMain.add(panelMain);
		panelNadMain.add(Box.createRigidArea(new Dimension(15, 15)));
		
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		add(Box.createRigidArea(new Dimension(20, 20)));
		add(panelNadMain);
		add(Box.createRigidArea(new Dimension(20, 20)));
		
		
		
		btnWczytaj.setText(Lang.get("GlowneAktualizacjaUrzadzen.open_file"));
		btnWczytaj.addActionListener(evt -> btnWczytaj());
		
		
		// Save stays disabled until a file passes the checks in btnWczytaj, so akt is set whenever
		// it can be clicked.
		btnZapisz.setEnabled(false);
		btnZapisz.setText(Lang.get("GlowneAktualizacjaUrzadzen.save_to_panel"));
		btnZapisz.addActionListener(evt -> {try {
			btnZapisz();
		} catch (CommunicationException e) {
			Main.exception(e);
		}});
		
		btnKoniec.setText(Lang.get("zakoncz"));
		btnKoniec.addActionListener(evt -> btnKoniec());
		
		
		
		String urzadzenieStr = "<html>" + Lang.get("dlg_flash_device") + ": <b>";
		
		// The first branch also covers DEVICE_OPH4V4, though the constructor never assigns it.
		if(dev_type == DEVICE_OPH || dev_type == DEVICE_OPH4V4) {
			urzadzenieStr += "OP-H4v3 / OP-H4v4";
		} else if(dev_type == DEVICE_MA765) {
			urzadzenieStr += "Optima MA765R(C)";
		} else if(dev_type == DEVICE_PORTIERNIA) {
			urzadzenieStr += "Portiernia";
		} else {
			urzadzenieStr += "Optima SL255(RC)";
		}
		
		urzadzenieStr += "</b></html>";
		
		lblUrzadzenie.setText(urzadzenieStr);
		
		setVisible(true);
		
	}
	
	protected void refreshPorts() {
		ArrayList<String> porty = WindowManager.getInstance().getPorts();
		comboBoxPort.removeAllItems();
		for (int i = 0; i < porty.size(); i++)
			comboBoxPort.addItem(porty.get(i));
		// Index -1 leaves no port chosen, so btnZapisz refuses to run until the user picks one,
		// unless isTrybProgSyst preselects the panel's current port.
		comboBoxPort.setSelectedIndex(-1);
		
		MasterSettings master = MasterSettings.getMasterInstance();
		
		if (master.isTrybProgSyst) {
			String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
			if(currentPort != null)
				comboBoxPort.setSelectedItem(currentPort);
		}
		
	}

	private void btnKoniec() {
		dispose();
	}
	
	private void btnZapisz() throws CommunicationException {
		
		final ConnectionManager connection = ConnectionManager.getInstance();
		
		if (comboBoxPort.getSelectedIndex() == -1) {
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}
		
		// Runs on the event thread; a CommunicationException here reaches the listener, which
		// reports it, and no worker is started.
		connection.createConnection(comboBoxPort.getSelectedItem().toString());
		
		
		// Flashing runs on its own thread so the dialog can close at once; the worker keeps
		// reading adres, ext_addr, kanal and akt from this instance.
		Przekierowywacz p = new Przekierowywacz();
		
		Thread t = new Thread(p);
		t.start();
		dispose();
	}

	private void btnWczytaj() {
		
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Lang.get("GlowneAktualizacjaUrzadzen.openiing"));
		
		if (WindowManager.getInstance().currentDirectory != null)
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
		
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			DataInputStream in = null;
			try {
				WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
				in = new DataInputStream(new FileInputStream(fileChooser.getSelectedFile()));
				// first byte holds the header length; header is a list of zero-terminated strings
				int offset = Byte.toUnsignedInt(in.readByte());
				// A zero first byte is raised to 1, which means no header bytes.
				if(offset < 1) offset=1;
				byte[] heads = new byte[offset-1];
				List<String> strs = new ArrayList<String>();
				int lastend = -1;
				for(int i=0; i < offset-1; i++) {
					heads[i] = in.readByte();
					if(heads[i] == 0) {
						String s = new String(heads, lastend+1, i-lastend-1);
						lastend = i;
						strs.add(s);
					}
				}
				
				
				// offset counts the length byte plus the header, so a 1000-byte file whose first
				// byte is 9 leaves 991 flash bytes. A header longer than the file ends in
				// EOFException, which is reported as a bad file.
				int datalen = (int) (fileChooser.getSelectedFile().length() - offset);
				byte[] dataflash = new byte[datalen];
				
				for(int i=0; i<datalen; i++) {
					dataflash[i] = in.readByte();
				}
				
				akt = new DataFlash(dataflash, strs.toArray(new String[0]));
				
				// Every rejection path calls noFile, so an image that failed a check cannot be
				// sent.
				if(!akt.checkIsNewFile()) {
					in.close();
					noFile();
					Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.err_bad_file"));
					return;
				}
				
				
				byte device_flash = akt.getDeviceType();
				in.close();
				
				// A DEVICE_OPH4V4 file is accepted when the dialog targets DEVICE_OPH; any other
				// mismatch is refused.
				if(device_flash != dev_type) {
					boolean error = true;
					
					if(dev_type == DEVICE_OPH && device_flash == DEVICE_OPH4V4)
						error = false;
					
					if(error) {
						Main.alert(Lang.get("dlg_flash_incorrect_file"));
						
						noFile();
						return;
					}
				}
				btnZapisz.setEnabled(true);
			} catch (FileNotFoundException e) {
				Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.err_open"), Lang.get("err"));
				noFile();
				return;
			} catch (EOFException e) {
				noFile();
				Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.err_bad_file"));
			} catch (IOException e) {
				Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.IO"), Lang.get("err"));
				noFile();
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Clears the image and disables saving together, keeping the button state and akt consistent.
	 */
	private void noFile() {
		btnZapisz.setEnabled(false);
		akt = null;
	}
	
	private class Przekierowywacz implements Runnable {
		
		private ConnectionManager connection;
		
		public Przekierowywacz() {
			connection = ConnectionManager.getInstance();
		}
		
		@Override
		public void run() {
			try {
				dzialanie();
			} catch (CommunicationException e) {
				// Any CommunicationException escaping dzialanie, such as one from redirectOPH,
				// drops the connection before it is reported.
				connection.clearConnection();
				Main.exception(e);
			}
		}
		
		private void dzialanie() throws CommunicationException {
			byte dev_addr;
			byte dev_ext_addr = Frame.OPH_EXT_ADDR_NONE;
			
			// DEVICE_OPH alone uses the adres and ext_addr passed to the dialog; every other
			// target uses a fixed Frame address with no extended address.
			if(dev_type == DEVICE_PORTIERNIA) {
				dev_addr = Frame.ADRES_PORTIERNIA;
			} else if (dev_type == DEVICE_OPH) {
				dev_addr = (byte) adres;
				dev_ext_addr = ext_addr;
			} else if(dev_type == DEVICE_MA765) {
				dev_addr = Frame.ADRES_MA765;
			} else {
				dev_addr = Frame.ADRES_SL255;
			}
			
			
			
			// Devices other than DEVICE_OPH and DEVICE_PORTIERNIA are reached through redirectOPH
			// on kanal, followed by a 200 ms pause before flashing starts.
			if(dev_type != DEVICE_OPH && dev_type != DEVICE_PORTIERNIA) {
				connection.redirectOPH(adres, ext_addr, kanal);
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Thread t = null;
			
			// A failure to start flashing is reported here and leaves t null; the code still goes
			// on to redirect back and clear the connection.
			try {
				t = connection.flashProcessor(akt, dev_addr, false, dev_ext_addr);
			} catch (CommunicationException e) {
				Main.exception(e);
			}
			
			if(t != null) {
				try {
					// Waits for the flashing thread to finish; if interrupted, it returns at once
					// and skips the redirect back and clearConnection.
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			
			
			if(dev_type != DEVICE_OPH && dev_type != DEVICE_PORTIERNIA) {
				// Repeats the redirect with channel -1, the value the constructor maps to
				// DEVICE_OPH, again followed by a 200 ms pause.
				connection.redirectOPH(adres, ext_addr, -1);
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			connection.clearConnection();
			Main.debug("Flash dialog - koncze watek zapisu!");
			
			
		}
		
		
	}
	
}
