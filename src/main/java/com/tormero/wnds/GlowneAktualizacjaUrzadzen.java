/*
 * Swing panel that loads a firmware image from disk and sends it to a chosen device over a chosen
 * port. btnWczytaj reads the file in one of two layouts: an old one recognised by its 8-byte
 * header, or a newer one with a length byte and zero-terminated strings. It keeps the result in
 * akt and locks the device combo to the matching entry. btnZapiszDoPanelu maps the selected device
 * name to a frame address, opens the connection and passes akt to flashProcessor. setTrybPracy
 * fills the device list for a mode, and noFile undoes a load; the save button is switched on only
 * at the end of a successful load.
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

public class GlowneAktualizacjaUrzadzen extends JPanel {
	private static final long serialVersionUID = -4336366064191821549L;
	/**
	 * These names are both the items shown in comboBoxUrzadzenie and the keys compared in
	 * btnZapiszDoPanelu and passed to select(), so renaming one changes all three uses.
	 */
	private static final String MS765 = "Optima MA765R(C)";
	private static final String OPH4 = "OP-H4v3";
	private static final String OPH4V4 = "OP-H4v4";
	private static final String SL255 = "Optima SL255(RC)";
	private static final String P255V2 = "Optima 255(R)v2";
	private static final String P255 = "Optima 255(R)";
	private static final String PORTIERNIA = "Portiernia";
	private final JLabel labelUWAGA = new JLabel();
	private final JLabel labelWybierzPanel = new JLabel(Lang.get("GlowneAktualizacjaUrzadzen.wybierz_panel"));
	private final JLabel labelPlikProg = new JLabel(Lang.get("GlowneAktualizacjaUrzadzen.plik_prog_brak"));
	private final JLabel labelPort = new JLabel(Lang.get("GlowneAktualizacjaUrzadzen.wybierz_port"));
	private final JComboBox<String> comboBoxUrzadzenie = new JComboBox<String>();
	private final JComboBox<String> comboBoxPort = new JComboBox<String>();
	private final JButton btnInfo = new JButton(Lang.get("GlowneAktualizacjaUrzadzen.btninfo"));
	private final JButton btnWczytaj = new JButton(Lang.get("GlowneAktualizacjaUrzadzen.open_file"));
	private final JButton btnZapiszDoPanelu = new JButton(Lang.get("GlowneAktualizacjaUrzadzen.save_to_panel"));
	
	/**
	 * Image from the last successful load; null before any load and after noFile.
	 * btnZapiszDoPanelu hands it to flashProcessor unchanged.
	 */
	DataFlash akt = null;
	// komponenty wyłączone przez enabled(false), włączane ponownie przez enabled(true)
	private final Vector<Component> wylaczone = new Vector<Component>();
	
	public GlowneAktualizacjaUrzadzen() {
		labelUWAGA.setFont(new Font("Tahoma", Font.BOLD, 19));
		labelUWAGA.setForeground(new Color(255, 0, 0));
		labelUWAGA.setText(Lang.get("GlowneAktualizacjaUrzadzen.infolbl"));
		
		btnInfo.addActionListener(evt -> btnInfoAction());
		btnWczytaj.addActionListener(evt -> btnWczytaj());
		
		// Stays off until btnWczytaj finishes a load, so saving normally has an image to send.
		btnZapiszDoPanelu.setEnabled(false);
		// Only the connection setup in btnZapiszDoPanelu lies outside its own try, so a
		// CommunicationException arriving here is reported through Main.exception like the
		// flashing errors.
		btnZapiszDoPanelu.addActionListener(evt -> {
			try {
				btnZapiszDoPanelu();
			} catch (CommunicationException e) {
				Main.exception(e);
			}
		});
		
		JButton btnRefreshPorts = new JButton("Odśwież porty");
		btnRefreshPorts.addActionListener(evt -> refreshPorts());
		// Fills the port list once at construction; the button above repeats this on demand.
		refreshPorts();
		
		JPanel panelForm = new JPanel();
		GroupLayout layout = new GroupLayout(panelForm);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(32)
						.addGroup(layout.createParallelGroup(Alignment.LEADING)
								.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
										.addComponent(labelWybierzPanel)
										.addComponent(labelUWAGA)
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
														.addComponent(btnWczytaj, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(comboBoxUrzadzenie, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
														.addComponent(btnInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(btnZapiszDoPanelu, GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE)))
										.addGroup(layout.createSequentialGroup().addGap(6).addComponent(labelPlikProg, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
								.addGroup(layout.createSequentialGroup().addComponent(comboBoxPort, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(labelPort)))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(43).addComponent(labelUWAGA).addGap(62).addComponent(labelWybierzPanel).addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(
						layout.createParallelGroup(Alignment.BASELINE).addComponent(comboBoxUrzadzenie, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(btnInfo))
				.addGap(31).addGroup(layout.createParallelGroup(Alignment.TRAILING).addComponent(comboBoxPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(labelPort))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(btnWczytaj, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE).addComponent(btnZapiszDoPanelu, GroupLayout.PREFERRED_SIZE, 31,
						GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(labelPlikProg, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		panelForm.setLayout(layout);
		
		JPanel panelRefreshBtn = new JPanel();
		panelRefreshBtn.setLayout(new BoxLayout(panelRefreshBtn, BoxLayout.LINE_AXIS));
		panelRefreshBtn.add(Box.createHorizontalStrut(38)); // align with comboBoxPort
		panelRefreshBtn.add(btnRefreshPorts);
		panelRefreshBtn.add(Box.createHorizontalGlue());
		
		JPanel panelAll = new JPanel();
		panelAll.setLayout(new BoxLayout(panelAll, BoxLayout.PAGE_AXIS));
		panelAll.add(panelForm);
		panelAll.add(Box.createVerticalStrut(10));
		panelAll.add(panelRefreshBtn);
		
		JPanel container = new JPanel();
		container.setLayout(new FlowLayout());
		container.setBorder(new EmptyBorder(20, 20, 20, 20));
		container.add(panelAll);
		
		setLayout(new BorderLayout());
		// The leading edge keeps the form at its preferred width instead of stretching it.
		add(container, BorderLayout.BEFORE_LINE_BEGINS);
		// Added without a constraint, so it lands in CENTER and takes up the remaining width.
		add(Box.createHorizontalGlue());
	}
	
	// 0- s sl ph, 1= s sl, 2= s 255
	public void setTrybPracy(int tryb) {
		// Any other mode value leaves the current device model as it is but still resets the
		// button, port selection and label below.
		if (tryb == 0) {
			comboBoxUrzadzenie.setModel(new DefaultComboBoxModel<String>(new String[] { MS765, OPH4, OPH4V4, SL255, PORTIERNIA }));
		} else if (tryb == 1) {
			comboBoxUrzadzenie.setModel(new DefaultComboBoxModel<String>(new String[] { SL255, PORTIERNIA }));
		} else if (tryb == 2) {
			comboBoxUrzadzenie.setModel(new DefaultComboBoxModel<String>(new String[] { P255, P255V2, PORTIERNIA }));
		}
		
		// akt keeps its value here; only the button, port selection and file label go back to the
		// no-file state.
		btnZapiszDoPanelu.setEnabled(false);
		comboBoxPort.setSelectedIndex(-1);
		labelPlikProg.setText(Lang.get("GlowneAktualizacjaUrzadzen.plik_prog_brak"));
	}
	
	/**
	 * Builds one HTML message from Lang entries by mode: mode 0 gets the first and last blocks,
	 * mode 1 only the last, mode 2 only the middle one, and any other mode gets a bare "<html>".
	 */
	private void btnInfoAction() {
		MasterSettings master = MasterSettings.getMasterInstance();
		String msg = "<html>";
		if (master.currentTryb == 0) {
			msg += Lang.get("GlowneAktualizacjaUrzadzen.16") + Lang.get("GlowneAktualizacjaUrzadzen.17") + Lang.get("GlowneAktualizacjaUrzadzen.v_soft") + Lang.get("GlowneAktualizacjaUrzadzen.19") + Lang.get("GlowneAktualizacjaUrzadzen.20")
					+ Lang.get("GlowneAktualizacjaUrzadzen.21") + Lang.get("GlowneAktualizacjaUrzadzen.23");
		}
		if (master.currentTryb == 2) {
			msg += Lang.get("GlowneAktualizacjaUrzadzen.24") + Lang.get("GlowneAktualizacjaUrzadzen.25") + Lang.get("GlowneAktualizacjaUrzadzen.v_soft") + Lang.get("GlowneAktualizacjaUrzadzen.27");
		}
		if (master.currentTryb == 0 || master.currentTryb == 1) {
			msg += Lang.get("GlowneAktualizacjaUrzadzen.28") + Lang.get("GlowneAktualizacjaUrzadzen.29") + Lang.get("GlowneAktualizacjaUrzadzen.v_soft") + Lang.get("GlowneAktualizacjaUrzadzen.31") + Lang.get("GlowneAktualizacjaUrzadzen.32")
					+ Lang.get("GlowneAktualizacjaUrzadzen.33");
		}
		
		Main.alert(msg, Lang.get("GlowneAktualizacjaUrzadzen.btninfo"));
	}
	
	// sets selected index to -1, use when device list changed
	public void refreshPorts() {
		ArrayList<String> porty = WindowManager.getInstance().getPorts();
		
		// The list is rebuilt from scratch, so the previous selection is lost and index -1 leaves
		// no port chosen.
		comboBoxPort.removeAllItems();
		for (int i = 0; i < porty.size(); i++) {
			comboBoxPort.addItem(porty.get(i));
		}
		comboBoxPort.setSelectedIndex(-1);
		
		// select current port in ProgSystem mode
		if (MasterSettings.getMasterInstance().isTrybProgSyst) {
			String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
			if (currentPort != null) {
				// For a non-editable combo, an item not in the list leaves the selection at -1.
				comboBoxPort.setSelectedItem(currentPort);
			}
		}
	}
	
	/**
	 * Disabling walks all nested components of this panel, switches off those still enabled and
	 * records them in wylaczone. Enabling turns back on only the recorded ones and then forgets
	 * them. In ProgSystem mode, e is forced to false, so enabled(true) acts as one more disable
	 * pass. A second enabled(false) finds nothing enabled and adds nothing.
	 */
	public void enabled(boolean e) {
		// components stay disabled in ProgSystem mode
		if (MasterSettings.getMasterInstance().isTrybProgSyst) {
			e = false;
		}
		
		// także komponenty zagnieżdżone; wyłączony wcześniej przycisk zapisu lub wybór urządzenia zostaje wyłączony po enabled(true)
		Vector<Component> vec = new Vector<Component>();
		// The recorded components are copied into vec before wylaczone is cleared; with the
		// opposite order the loop would see an empty list and enable nothing.
		vec.addAll(e ? wylaczone : WindowManager.getInstance().panelKomunikacji.getAllComponents(this));
		if (e)
			wylaczone.clear();
		for (Component c : vec)
			if (c.isEnabled() != e) {
				c.setEnabled(e);
				if (!e)
					wylaczone.add(c);
			}
	}
	
	/**
	 * Order of steps: port check, user confirmation, device-to-address mapping, opening the
	 * connection, then flashing. Returning early at any of the first three steps leaves no
	 * connection opened.
	 */
	public void btnZapiszDoPanelu() throws CommunicationException {
		if (comboBoxPort.getSelectedIndex() == -1) {
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}
		
		// confirm before flashing
		if (!Main.yesNo(Lang.get("GlowneAktualizacjaUrzadzen.infomsg") + Lang.get("GlowneAktualizacjaUrzadzen.msg"), Lang.get("GlowneAktualizacjaUrzadzen.aktualizacja"))) {
			return;
		}
		
		ConnectionManager c = ConnectionManager.getInstance();
		// ext_addr stays OPH_EXT_ADDR_NONE except for the two OP-H4 entries, which use
		// OPH_EXT_ADDR_0 with the master address.
		byte adres, ext_addr = Frame.OPH_EXT_ADDR_NONE;
		// Set for both Optima 255 entries; every other device is flashed with false.
		boolean isV2 = false;
		
		if (comboBoxUrzadzenie.getSelectedItem().toString().equals(MS765))
			adres = Frame.ADRES_MA765;
		else if (comboBoxUrzadzenie.getSelectedItem().toString().equals(SL255)) /* 1 */
			adres = Frame.ADRES_SL255;
		else if (comboBoxUrzadzenie.getSelectedItem().toString().equals(P255V2)) {
			adres = Frame.ADRES_255V2;
			isV2 = true;
		} else if (comboBoxUrzadzenie.getSelectedItem().toString().equals(P255)) {
			adres = Frame.ADRES_255;
			isV2 = true;
		} else if (comboBoxUrzadzenie.getSelectedItem().toString().equals(OPH4) || comboBoxUrzadzenie.getSelectedItem().toString().equals(OPH4V4)) {
			adres = Frame.ADRES_OPH4_MASTER;
			ext_addr = Frame.OPH_EXT_ADDR_0;
		} else if (comboBoxUrzadzenie.getSelectedItem().toString().equals(PORTIERNIA)) {
			adres = Frame.ADRES_PORTIERNIA;
		} else {
			Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.err_dev"), Lang.get("err"));
			return;
		}
		// Opened outside the try, so a failure here propagates to the caller, while a failure
		// during flashing is reported inside this method.
		c.createConnection(comboBoxPort.getSelectedItem().toString());
		try {
			c.flashProcessor(akt, adres, isV2, ext_addr);
		} catch (CommunicationException e) {
			Main.exception(e);
		}
	}
	
	public void btnWczytaj() {
		MasterSettings m = MasterSettings.getMasterInstance();
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Lang.get("GlowneAktualizacjaUrzadzen.openiing"));
		// Starts in the directory of the last file dialog.
		if (WindowManager.getInstance().currentDirectory != null)
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
		if (fileChooser.showOpenDialog(GlowneAktualizacjaUrzadzen.this) == JFileChooser.APPROVE_OPTION) {
			DataInputStream in = null;
			try {
				// Stored before reading, so the directory is remembered even if the file later
				// proves bad.
				WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
				// odczyt pliku hex
				byte device_flash;
				in = new DataInputStream(new FileInputStream(fileChooser.getSelectedFile()));
				// A file shorter than 8 bytes ends in EOFException and takes the bad-file path.
				byte[] header = new byte[8];
				for (int i = 0; i < 8; i++)
					header[i] = in.readByte();
				// sprawdzenie czy typ jest kompatybilny ze sprzetem
				if ((device_flash = DataFlash.check_oldfile(header)) != DataFlash.FLASH_BADFILE) {
					// Integer division drops a trailing partial page: a file of 8 + 3.5 × PAGE_LEN
					// bytes gives 3 pages, and the last half page is never read.
					int pages = (int) ((fileChooser.getSelectedFile().length() - 8) / DataFlash.PAGE_LEN);
					// porzadek: strona - sector/wiersz
					byte[][] dataflash = new byte[pages][DataFlash.PAGE_LEN];
					for (int i = 0; i < pages; i++)
						for (int j = 0; j < DataFlash.PAGE_LEN; j++)
							dataflash[i][j] = in.readByte();
					akt = new DataFlash(dataflash, header, device_flash);
				} else {
					// The first 8 bytes were already consumed, so the file is reopened to parse
					// the new layout from byte 0.
					in.close();
					in = new DataInputStream(new FileInputStream(fileChooser.getSelectedFile()));
					// w hex - pierwszy bajt informuje o rozmiarze naglowka ( naglowek + bajt rozmiaru naglowka)
					int offset = Byte.toUnsignedInt(in.readByte());
					// A length byte of 0 is raised to 1 so that heads gets size 0 rather than a
					// negative size.
					if (offset < 1)
						offset = 1;
					byte[] heads = new byte[offset - 1];
					List<String> strs = new ArrayList<>();
					int lastend = -1;
					// offset 1 - pierwszy bajt z offsetu
					for (int i = 0; i < offset - 1; i++) {
						heads[i] = in.readByte();
						// bajt 0 informuje okoniec danego stringa
						if (heads[i] == 0) {
							String s = new String(heads, lastend + 1, i - lastend - 1);
							lastend = i;
							strs.add(s);
						}
					}
					// Everything after the header is image data, e.g. a 100-byte file with offset
					// 7 gives 93 data bytes; an offset larger than the file ends in EOFException.
					int datalen = (int) (fileChooser.getSelectedFile().length() - offset); // offset = header offset
					byte[] dataflash = new byte[datalen];
					for (int i = 0; i < datalen; i++)
						dataflash[i] = in.readByte();
					
					akt = new DataFlash(dataflash, strs.toArray(new String[0]));
					
					// akt was already replaced, so noFile clears it again before the alert.
					if (!akt.checkIsNewFile()) {
						in.close();
						noFile();
						Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.err_bad_file"));
						return;
					}
					device_flash = akt.getDeviceType();
				}
				in.close();
				
				// Each known type is accepted only in certain modes: both 255 types need mode 2;
				// MA765, OP-H4v3 and OP-H4v4 need mode 0; SL255 needs mode 0 or 1; Portiernia is
				// accepted in any mode. On a mismatch, noFile runs and the method returns before
				// the label and save button are set.
				if (device_flash == DataFlash.FLASH_255) {
					if (m.currentTryb != 2) {
						Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.zlytryb"));
						noFile();
						return;
					}
					select(P255);
					
				} else if (device_flash == DataFlash.FLASH_255V2) {
					if (m.currentTryb != 2) {
						Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.zlytryb"));
						noFile();
						return;
					}
					select(P255V2);
				} else if (device_flash == DataFlash.FLASH_MA765) {
					if (m.currentTryb != 0) {
						Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.zlytryb"));
						noFile();
						return;
					}
					select(MS765);
					
				} else if (device_flash == DataFlash.FLASH_SL255) {
					// sl moze byc teraz w trybie slph i sl
					if (m.currentTryb != 0 && m.currentTryb != 1) {
						Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.zlytryb"));
						noFile();
						return;
					}
					select(SL255);
					
				} else if (device_flash == DataFlash.FLASH_OPH4) {
					if (m.currentTryb != 0) {
						Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.zlytryb"));
						noFile();
						return;
					}
					select(OPH4);
				} else if (device_flash == DataFlash.FLASH_OPH4V4) {
					if (m.currentTryb != 0) {
						Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.zlytryb"));
						noFile();
						return;
					}
					select(OPH4V4);
					
					// portiernia
				} else if (device_flash == DataFlash.FLASH_PORTIERNIA) {
					select(PORTIERNIA);
				} else {
					// An unrecognised type leaves the device choice to the user, and saving is
					// still enabled below.
					comboBoxUrzadzenie.setEnabled(true);
				}
				
				labelPlikProg.setText(Lang.get("GlowneAktualizacjaUrzadzen.file") + fileChooser.getSelectedFile());
				btnZapiszDoPanelu.setEnabled(true);
				
			} catch (FileNotFoundException e) {
				// Each failure path calls noFile, which also discards the image from any earlier
				// successful load.
				Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.err_open"), Lang.get("err"));
				noFile();
			} catch (EOFException e) { // jesli bledny plik
				noFile();
				Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.err_bad_file"));
			} catch (IOException e) {
				Main.alert(Lang.get("GlowneAktualizacjaUrzadzen.IO"), Lang.get("err"));
				noFile();
			} finally {
				// plik zamkniety takze po bledzie odczytu
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Restores the state before any load; it also unlocks the device combo that select() locked.
	 */
	public void noFile() {
		labelPlikProg.setText(Lang.get("GlowneAktualizacjaUrzadzen.plik_prog_brak"));
		btnZapiszDoPanelu.setEnabled(false);
		comboBoxUrzadzenie.setEnabled(true);
		akt = null;
	}
	
	/**
	 * Locks the combo after choosing, so the address used when saving follows the loaded file's
	 * type.
	 */
	public void select(String s) {
		comboBoxUrzadzenie.setSelectedItem(s);
		comboBoxUrzadzenie.setEnabled(false);
	}
}
