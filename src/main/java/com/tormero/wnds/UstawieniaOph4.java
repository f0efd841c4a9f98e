/*
 * Builds the Swing panel that lists fifteen numbered hubs, two master hubs and one gate-house row,
 * and lets the user configure each of their four channels. Every button carries its channel and
 * address in its action command string, and the listeners parse that string back into numbers.
 * aktualizuj() redraws all labels and button states from the shared MasterSettings and
 * SystemProgramming singletons, and the refresh button calls it again after re-reading a hub.
 * WyborAdresow is a separate window that picks which of 15 addresses a master channel serves, then
 * stores the list in settings or writes it to the device over a chosen port.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.connection.SystemProgramming;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class UstawieniaOph4 extends JPanel {
	private static final long serialVersionUID = 1799069629835927663L;
	
	/**
	 * Rows in on-screen order, so address n (1..15) is at index n-1; every getter below relies on
	 * this mapping.
	 */
	private final List<WierszOPH4> wiersze;
	/**
	 * aktualizuj uses the array index as the extended address of each master row when it queries
	 * SystemProgramming.
	 */
	private final WierszMaster[] wierszMaster;
	private final UstWierszPortiernia wierszPortiernia;
	
	/**
	 * BoxLayout stacks the children in the order they are added: the 15 hub rows first, then both
	 * master rows, then the gate-house row.
	 */
	public UstawieniaOph4() {
		setOpaque(false);
		wiersze = new ArrayList<>(15);
		
		setBorder(new EmptyBorder(8, 0, 8, 0));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		for (int i = 0; i < 15; i++) {
			WierszOPH4 w = new WierszOPH4(i + 1);
			add(w);
			wiersze.add(w);
		}
		
		wierszMaster = new WierszMaster[2];
		wierszMaster[0] = new WierszMaster(Frame.ADRES_OPH4_MASTER, Frame.OPH_EXT_ADDR_0);
		wierszMaster[1] = new WierszMaster(Frame.ADRES_OPH4_MASTER, Frame.OPH_EXT_ADDR_1);
		add(wierszMaster[0]);
		add(wierszMaster[1]);

		// The gate-house refresh reuses the common refresh listener, so its event's action command
		// must follow the format that listener parses; the checked exception is routed to
		// Main.exception because ActionListener cannot throw it.
		wierszPortiernia = new UstWierszPortiernia(evt -> {
			try {
				btnOdswiezHubClickListener(evt);
			}
			catch (CommunicationException e) {
				Main.exception(e);
			}
		});
		add(wierszPortiernia);
	}

	/**
	 * Command format is "channel address", so "2 13" gives channel 2 from the first character and
	 * address 13 from index 2 onward, which works only for single-digit channels (0..3 here). An
	 * empty channel opens the dialog for a new entry; otherwise the channel window opens, and a
	 * null from createOknoOPH4 leads to an alert.
	 */
	private void kanalClickListener(ActionEvent evt) {
		int kanal = Integer.parseInt(evt.getActionCommand().substring(0, 1));
		int adres = Integer.parseInt(evt.getActionCommand().substring(2));
		// Emptiness is judged by comparing the label text with the oph4_empty string, which is set
		// both at construction and by aktualizuj, so the two must keep using the same key.
		if (getPustyLbl(adres, kanal).getText().equals(Lang.get("oph4_empty"))) {
				new DialogNewEditOPH4(adres, kanal, false);
        }
		else {
			if (WindowManager.getInstance().createOknoOPH4(adres, kanal) == null)
				Main.alert(Lang.get("oph4_msg_onewnd"));	
		}
	}
	
	/**
	 * Master commands are "channel ext_addr", for example "1 0", and they open the address picker
	 * for that channel and extended address.
	 */
	private void kanalMasterClickListener(ActionEvent evt) {
		int kanal = Integer.parseInt(evt.getActionCommand().substring(0, 1));
		int ext_addr = Integer.parseInt(evt.getActionCommand().substring(2));
		new WyborAdresow(kanal, (byte) ext_addr);
	}
	
	private void opgsmClickListener(ActionEvent evt) {
		int adres = Integer.parseInt(evt.getActionCommand());
		new DialogOPGSM(adres);
	}
	
	// Master hubs send "0 <ext_addr>", other hubs just their address
	private void btnFlashHubClickListener(ActionEvent evt) {
		// For a normal row the command is just the address, e.g. "12": the first character gives
		// 1, which is not the master address, so the whole string is parsed again to get 12 and
		// ext_addr stays 0. For a master row the first character is the master address and the
		// part after the space is the extended address.
		int adres = Integer.parseInt(evt.getActionCommand().substring(0, 1));
		int ext_addr = 0;
		if (adres != Frame.ADRES_OPH4_MASTER)
			adres = Integer.parseInt(evt.getActionCommand());
		else
			ext_addr = Integer.parseInt(evt.getActionCommand().substring(2));
		// The third argument is -1 here, in the slot where WyborAdresow passes a channel number.
		new DialogFlash(adres, (byte) ext_addr, -1);
	}
	
	/**
	 * Uses the same command parsing as the flash listener, then opens a connection on the
	 * system-programming port, asks that hub for its info, stores it in SystemProgramming and
	 * redraws the whole panel. A CommunicationException leaves the display unchanged and goes to
	 * the caller.
	 */
	private void btnOdswiezHubClickListener(ActionEvent evt) throws CommunicationException {
		int adres = Integer.parseInt(evt.getActionCommand().substring(0, 1));
		int ext_addr = 0;
		if (adres != Frame.ADRES_OPH4_MASTER)
			adres = Integer.parseInt(evt.getActionCommand());
		else
			ext_addr = Integer.parseInt(evt.getActionCommand().substring(2));

		SystemProgramming sp = SystemProgramming.getInstance();
		ConnectionManager c = ConnectionManager.getInstance();
		// The connection must exist before getHubInfo can query the hub.
		c.createConnection(c.getPortSystemProgramming());
		SystemProgramming.HubInfo hi =  c.getHubInfo(adres, (byte) ext_addr);
		sp.refreshHubInfoAddr(hi);
		aktualizuj();
	}
	
	/**
	 * The accessors below take a 1-based address and a 0-based channel (0..3); values outside
	 * those ranges throw from the list or array lookup.
	 */
	public JLabel getPustyLbl(int adres, int kanal) {
		return wiersze.get(adres - 1).lblPusty[kanal];
	}
	
	public JLabel getZajeteLbl(int adres, int kanal) {
		return wiersze.get(adres - 1).lblZajete[kanal];
	}
	
	public JLabel getWolneUnif(int adres) {
		return wiersze.get(adres - 1).wolneUnif;
	}
	
	public JLabel getDostUnif(int adres) {
		return wiersze.get(adres - 1).dostUnif;
	}
	
	public JLabel getFirmwareLbl(int adres) {
		return wiersze.get(adres - 1).firmwareLbl;
	}
	
	public JButton getKanalBtn(int adres, int kanal) {
		return wiersze.get(adres - 1).btnKanal[kanal];
	}
	
	public JButton getOdswiezBtn(int adres) {
		return wiersze.get(adres - 1).btnOdswiezHub;
	}
	
	public JButton getBtnFlash(int adres) {
		return wiersze.get(adres - 1).btnFlash;
	}
	
	public JButton getBtnOph4Logs(int adres) {
		return wiersze.get(adres - 1).btnLogs;
	}
	
	/**
	 * Passes the flag to every row, both master rows and the gate-house row, and each one applies
	 * it recursively to all of its child components.
	 */
	public void enabled(boolean e) {
		for (int i = 0; i < wiersze.size(); i++) {
			wiersze.get(i).enabled(e);
		}
		
		for (int i = 0; i < wierszMaster.length; i++) {
			wierszMaster[i].enabled(e);
		}
		
		wierszPortiernia.enabled(e);
	}
	
	/**
	 * Runs four passes in a fixed order: channel labels and buttons, then per-hub usage and
	 * buttons, then the shared available count, then the master rows and gate-house row. The
	 * second pass reads label text written by the first, so the passes cannot be reordered.
	 */
	public void aktualizuj() {
		Settings m = MasterSettings.getSettingsInstance();
		MasterSettings master = MasterSettings.getMasterInstance();
		SystemProgramming sp = SystemProgramming.getInstance();
		
		for (int i = 1; i <= 15; i++) {
			for (int j = 0; j < 4; j++) {
				// An address of 0 from the settings table means no device is assigned to that
				// channel, so it shows the empty marker.
				short adr = m.tablicaOPH4.getAdr((byte)i, (byte)j);
				if (adr == 0)
					getPustyLbl(i, j).setText(Lang.get("oph4_empty"));
				else
					getPustyLbl(i, j).setText("<html>" + Lang.get("oph4_lbl_nr_oph4") + adr + "</html>");
				
				// Only in system-programming mode do channel buttons show whether a slave panel is
				// connected; otherwise they show just the channel number.
				if (master.isTrybProgSyst) {
					if (sp.isConnectedPanelSlave(i, j))
						getKanalBtn(i, j).setText(Lang.get("oph4_lbl_channel") + j + Lang.get("oph4_connected"));
					else
						getKanalBtn(i, j).setText(Lang.get("oph4_lbl_channel") + j + Lang.get("oph4_not_connected"));
				}
				else
					getKanalBtn(i, j).setText(Lang.get("oph4_lbl_channel") + j);
			}
		}
		
		// The shared pool starts at 765 and each hub's used count is subtracted from it. Example:
		// if hub 1 uses 10 and hub 2 uses 5, every row shows 750 available, and those two hubs
		// show 245 and 250 free of their 255.
		int dostUnif = 765;
		for (int i = 1; i < 16; i++) {
			int ilosc = 0;
			for (int j = 0; j < 4; j++) {
				// The non-duplicate count goes into the hub's total; the duplicate count only
				// shows in parentheses, e.g. "… 7 (+2)", and is never subtracted from either pool.
				int zajete = m.ustawieniaIndywidualne.ilosc((byte) i, (byte) j, false);
				int zajete_dupl = m.ustawieniaIndywidualne.ilosc((byte) i, (byte) j, true);
				ilosc += zajete;
				// Relies on the text written in the first pass, so channels with no device get a
				// blank occupancy label.
				if (getPustyLbl(i, j).getText().equals(Lang.get("oph4_empty"))) {
					getZajeteLbl(i, j).setText("");
				}
				else {
					String s =  "<html>" + Lang.get("oph4_lbl_zajete_unif") + zajete;
					if (zajete_dupl > 0)
						s += " (+"+zajete_dupl+")";
					s += "</html>";
					getZajeteLbl(i, j).setText(s);
				}
			}
			getWolneUnif(i).setText(Lang.get("oph4_lbl_wolnych_unif") + (255 - ilosc));
			dostUnif -= ilosc;
			// The firmware label is filled only for a connected hub, while the refresh and flash
			// buttons are shown in this mode whether or not the hub answered.
			if (master.isTrybProgSyst) {
				if (sp.isConnectedOph(i)) {
					getFirmwareLbl(i).setText("<html>" + Lang.get("oph4_lbl_ver_firmware") + sp.getHubInfoOph(i).getHubFirmware() + "</html>");
				} else {
					getFirmwareLbl(i).setText("");
				}
				
				getOdswiezBtn(i).setVisible(true);
				getBtnFlash(i).setVisible(true);
				
				// The logs button is hidden first and shown again only for a connected hub whose
				// firmware is at least 6.0.
				getBtnOph4Logs(i).setVisible(false);
				if (sp.isConnectedOph(i)) {
					boolean isMinVer = checkMinVersion(sp.getHubInfoOph(i).getHubFirmware(), 6, 0);
					getBtnOph4Logs(i).setVisible(isMinVer);
				}
			} else {
				getFirmwareLbl(i).setText("");
				getOdswiezBtn(i).setVisible(false);
				getBtnFlash(i).setVisible(false);
				getBtnOph4Logs(i).setVisible(false);
			}
		}
		
		// The available total is known only after all 15 hubs are summed, which is why it is
		// written in a separate loop.
		for (int i = 1; i < 16; i++) {
			getDostUnif(i).setText("<html>" + Lang.get("oph4_lbl_dostepne_unif") + dostUnif + "</html>");
		}
		
		// Both label rows of each master are cleared on every call; lblAdresy is not filled again
		// anywhere in this method.
		for (int i = 0; i < wierszMaster.length; i++) {
			for (int j = 0; j < 4; j++) {
				wierszMaster[i].lblAdresy[j].setText("");
				wierszMaster[i].lblInfo[j].setText("");
			}
			
			if (master.isTrybProgSyst) {
				// Here the loop index i is passed as the extended address byte of the master hub.
				if (sp.isConnectedOph(Frame.ADRES_OPH4_MASTER, (byte)i)) {
					wierszMaster[i].firmwareLbl.setText("<html>" + Lang.get("oph4_lbl_ver_firmware") + sp.getHubInfo(Frame.ADRES_OPH4_MASTER, (byte) i).getHubFirmware() + "</html>");
					for (int j = 0; j < 4; j++) {
						if (sp.isConnectedPanelMaster(j, (byte) i)) {
							wierszMaster[i].btnKanal[j].setText(Lang.get("oph4_lbl_channel") + j + Lang.get("oph4_connected"));
							String str =  "<html>Lista OP-EL ";
							SystemProgramming.HubInfo info = sp.getHubInfo(Frame.ADRES_OPH4_MASTER, (byte) i);
							// The channel's isList flag picks the green or red wording, and the
							// OP-J4 count from the same channel info is appended after it.
							if (info.getChannelInfo(j).isList) {
								str += "<span style=\"color: green;\">pod\u0142.</span>";
							} else {
								str += "<span style=\"color: red;\">niepod\u0142.</span>";
							}
							str += ", " + "Ilo\u015b\u0107 OP-J4: " + info.getChannelInfo(j).iloscOPJ4;
							wierszMaster[i].lblInfo[j].setText(str);
						} else {
							wierszMaster[i].btnKanal[j].setText(Lang.get("oph4_lbl_channel") + j + Lang.get("oph4_not_connected"));
						}
					}
					
					boolean isMinVer = checkMinVersion(sp.getHubInfo(Frame.ADRES_OPH4_MASTER, (byte) i).getHubFirmware(), 6, 0);
					wierszMaster[i].btnLogs.setVisible(isMinVer);
				} else {
					wierszMaster[i].firmwareLbl.setText("");
					for (int j = 0; j < 4; j++) {
						wierszMaster[i].btnKanal[j].setText(Lang.get("oph4_lbl_channel") + j + Lang.get("oph4_not_connected"));
					}
					
					wierszMaster[i].btnLogs.setVisible(false);
				}
				// The side panel with refresh and flash stays visible in system-programming mode
				// even when this master did not answer, so it can still be refreshed or flashed.
				wierszMaster[i].masterConnected(true);
			} else {
				wierszMaster[i].firmwareLbl.setText("");
				wierszMaster[i].masterConnected(false);
				for (int j = 0; j < 4; j++) {
					wierszMaster[i].btnKanal[j].setText(Lang.get("oph4_lbl_channel") + j);
				}
				
				wierszMaster[i].btnLogs.setVisible(false);
			}
		}
		
		// The gate-house row gets its firmware string, or null when it is not connected, before
		// its mode flag is set.
		if (master.isTrybProgSyst) {
			if (sp.isConnectedOph(Frame.ADRES_PORTIERNIA)) {
				SystemProgramming.HubInfo hubInfo = sp.getHubInfo(Frame.ADRES_PORTIERNIA, Frame.OPH_EXT_ADDR_0);
				wierszPortiernia.setFirmwareLbl(hubInfo.getHubFirmware());
			}
			else
				wierszPortiernia.setFirmwareLbl(null);
			wierszPortiernia.setTrybProgSyst(true);
		}
		else {
			wierszPortiernia.setTrybProgSyst(false);
		}
	}

	/**
	 * Strips every "v" or "V" and splits on a literal dot; Pattern.quote is needed because split
	 * takes a regex, in which a bare dot matches any character. "v6.1" gives 6 and 1, so it passes
	 * against 6.0; "5.9" fails; "7" passes without reading a minor part. "6" alone fails, because
	 * hubVer[1] throws and the catch returns false, and text that is not numeric fails the same
	 * way.
	 */
	private boolean checkMinVersion(String hubFirmware, int minVersion, int minSubversion) {
		if (hubFirmware == null || hubFirmware.isEmpty())
			return false;

		try {
			String[] hubVer = hubFirmware.replace("v", "").replace("V", "").split(Pattern.quote("."));
			int version = Integer.parseInt(hubVer[0]);
			if (version == minVersion) {
				int subversion = Integer.parseInt(hubVer[1]);

				if (subversion >= minSubversion)
					return true;
				else
					return false;
			} else if (version > minVersion) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * One row per hub address. Its 3x4 grid holds, column by channel, the device label, the
	 * channel button and the occupancy label, and on the right are the flash, OP-GSM and refresh
	 * buttons next to the usage and firmware labels.
	 */
	public class WierszOPH4 extends JPanel {
		private static final long serialVersionUID = -6567113491867402635L;
		
		private final JLabel[] lblPusty;
		private final JButton[] btnKanal;
		private final JLabel[] lblZajete;
		private final JLabel wolneUnif;
		private final JLabel dostUnif;
		private final JLabel firmwareLbl;
		private final JButton btnOPGSM;
		private final JButton btnOdswiezHub;
		private final JButton btnFlash;
		private final JButton btnLogs;
		
		public WierszOPH4(int adres) {
			JPanel panelKanaly = new JPanel();
				panelKanaly.setLayout(new GridLayout(3, 4, 20, 10));
				
				lblPusty = new JLabel[4];
				for (int i = 0; i < lblPusty.length; i++) {
					lblPusty[i] = new JLabel(Lang.get("oph4_empty"));
					lblPusty[i].setHorizontalAlignment(SwingConstants.CENTER);
					panelKanaly.add(lblPusty[i]);
				}

				btnKanal = new JButton[4];
				for (int i = 0; i < btnKanal.length; i++) {
					btnKanal[i] = new JButton(Lang.get("oph4_lbl_channel") + i);
					// The command "channel address", e.g. "0 7", is what kanalClickListener splits
					// apart.
					btnKanal[i].setActionCommand(i + " " + adres);
					btnKanal[i].addActionListener(evt -> kanalClickListener(evt));
					panelKanaly.add(btnKanal[i]);
				}
				
				lblZajete = new JLabel[4];
				for (int i = 0; i < lblZajete.length; i++) {
					lblZajete[i] = new JLabel("");
					lblZajete[i].setHorizontalAlignment(SwingConstants.CENTER);
					panelKanaly.add(lblZajete[i]);
				}
				
		    JPanel panelLabels = new JPanel();
				wolneUnif = new JLabel(Lang.get("oph4_lbl_wolnych_unif") + " 255");
				// The initial texts match what aktualizuj shows when nothing is in use, so the row
				// looks consistent before the first refresh.
				dostUnif = new JLabel("<html>" + Lang.get("oph4_lbl_dostepne_unif") + "765</html>");
				firmwareLbl = new JLabel("");
				btnOPGSM = new JButton(Lang.get("oph4_opgsm"));
					btnOPGSM.setActionCommand(String.valueOf(adres));
					btnOPGSM.addActionListener(evt -> opgsmClickListener(evt));
					
				panelLabels.setLayout(new GridLayout(3, 1, 5, 10));
				panelLabels.add(wolneUnif);
				panelLabels.add(dostUnif);
				panelLabels.add(firmwareLbl);
				panelLabels.setPreferredSize(new Dimension(220, 0));
			
			JLabel lblAdres = new JLabel("<html>" + Lang.get("oph4_lbl_addr_oph4") + ": OP-H4_" + adres + "</html>");
			
			JPanel panelChannelsAndSeparator = new JPanel();
				panelChannelsAndSeparator.setLayout(new BorderLayout(5, 5));
				panelChannelsAndSeparator.add(panelKanaly, BorderLayout.CENTER);
				panelChannelsAndSeparator.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.LINE_END);
			
			btnFlash = new JButton(Lang.get("oph4_flash"));
				// The flash and refresh commands are the bare address, which the listeners
				// recognise by its first character not being the master address.
				btnFlash.setActionCommand(String.valueOf(adres));
				btnFlash.addActionListener(evt -> btnFlashHubClickListener(evt));
				
			JPanel panelButtons = new JPanel();
				panelButtons.setLayout(new GridLayout(3, 1, 5, 10));
				panelButtons.add(btnFlash);
				panelButtons.add(btnOPGSM);
				
	        btnOdswiezHub = new JButton(Lang.get("refresh"));
	        btnOdswiezHub.setActionCommand(String.valueOf(adres));
	        // The listener has to catch CommunicationException here because ActionListener cannot
	        // throw checked exceptions.
	        btnOdswiezHub.addActionListener(evt -> { try { btnOdswiezHubClickListener(evt); } catch (CommunicationException e) { Main.exception(e); }});
	        panelButtons.add(btnOdswiezHub);
	        
	        btnLogs = new JButton(Lang.get("oph4_btn_logs"));
	        // Regular rows always open the logs dialog with extended address 0.
	        btnLogs.addActionListener(evt -> new DialogOph4Logs(adres, Frame.OPH_EXT_ADDR_0));
	        
			JPanel panel6 = new JPanel();
				panel6.setLayout(new BorderLayout(5, 5));
				panel6.add(panelButtons, BorderLayout.CENTER);
				panel6.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.LINE_END);
			
			JPanel panel4 = new JPanel();
				panel4.setLayout(new BorderLayout(5, 5)); 
				panel4.add(panel6, BorderLayout.LINE_START);
				panel4.add(panelLabels, BorderLayout.CENTER);
				
			JPanel panelTop = new JPanel();
				panelTop.setLayout(new BoxLayout(panelTop, BoxLayout.LINE_AXIS));
				panelTop.add(lblAdres);
				panelTop.add(Box.createHorizontalGlue());
				panelTop.add(btnLogs);
				
			setLayout(new BorderLayout(5, 5));
			setBorder(new EmptyBorder(0, 5, 0, 5));
			add(panelTop, BorderLayout.PAGE_START);
			add(panelChannelsAndSeparator, BorderLayout.CENTER);
			add(panel4, BorderLayout.LINE_END);
			add(new JSeparator(), BorderLayout.PAGE_END);
			
		}
		
		/**
		 * Collects descendants depth first, each container followed by its children. Every Swing
		 * component is a Container, so this walks the whole subtree.
		 */
		public List<Component> getAllComponents(Container c) {
		    Component[] comps = c.getComponents();
		    List<Component> compList = new ArrayList<Component>();
		    for (Component comp : comps) {
		        compList.add(comp);
		        if (comp instanceof Container)
		            compList.addAll(getAllComponents((Container) comp));
		    }
		    return compList;
		}
		
		/**
		 * Disables or enables every nested component, including buttons that aktualizuj has
		 * currently hidden.
		 */
		public void enabled(boolean e) {
			for (Component c : getAllComponents(this))
				c.setEnabled(e);
		}
	}

	/**
	 * Row for one master hub, identified by the master address plus an extended address. Its
	 * channel buttons open the address picker instead of a device window, and the refresh and
	 * flash controls sit in a side panel that masterConnected shows or hides.
	 */
	public class WierszMaster extends JPanel {
		private static final long serialVersionUID = 2819073410468434901L;

		private final JPanel panelBok;
		private final JSeparator separatorBok;
		private final JLabel[] lblAdresy;
		private final JButton[] btnKanal;
		private final JLabel[] lblInfo;
		private final JLabel firmwareLbl;
		private final JButton btnOdswiezHub;
		private final JButton btnFlash;
		private final JButton btnLogs;
		
		public WierszMaster(int adres, byte ext_addr) {
			JPanel panelKanaly = new JPanel();
				panelKanaly.setLayout(new GridLayout(3, 4, 20, 10));
				
				lblAdresy = new JLabel[4];
				for (int i = 0; i < lblAdresy.length; i++) {
					lblAdresy[i] = new JLabel("");
					lblAdresy[i].setHorizontalAlignment(SwingConstants.CENTER);
					panelKanaly.add(lblAdresy[i]);
				}

				btnKanal = new JButton[4];
				for (int i = 0; i < btnKanal.length; i++) {
					btnKanal[i] = new JButton(Lang.get("oph4_lbl_channel") + i);
					// The command "channel ext_addr" is parsed by kanalMasterClickListener.
					btnKanal[i].setActionCommand(i + " " + ext_addr);
					btnKanal[i].addActionListener(evt -> kanalMasterClickListener(evt));
					panelKanaly.add(btnKanal[i]);
				}
				
				lblInfo = new JLabel[4];
				for (int i = 0; i < lblInfo.length; i++) {
					lblInfo[i] = new JLabel("");
					lblInfo[i].setHorizontalAlignment(SwingConstants.CENTER);
					panelKanaly.add(lblInfo[i]);
				}
				
			// Starts with the oph4_brak text until aktualizuj overwrites it, with a blank when not
			// connected or the firmware version when connected.
			firmwareLbl = new JLabel(Lang.get("oph4_brak"));
			
		    JPanel panelLabels = new JPanel();
				panelLabels.setLayout(new GridLayout(3, 1, 5, 10));
				panelLabels.setPreferredSize(new Dimension(220, 0));
				// The empty panel takes the first grid cell so the firmware label sits in the
				// middle row, level with the refresh button.
				panelLabels.add(new JPanel());
				panelLabels.add(firmwareLbl);
			
			JLabel lblAdres = new JLabel("<html>" + Lang.get("oph4_lbl_addr_oph4") + ": OP-H4_" + adres + "_" + ext_addr + "</html>");
			
			JPanel panelSrodek = new JPanel();
				panelSrodek.setLayout(new BorderLayout(5, 5));
				panelSrodek.add(panelKanaly, BorderLayout.CENTER);
				separatorBok = new JSeparator(JSeparator.VERTICAL);
				panelSrodek.add(separatorBok, BorderLayout.LINE_END);
			
			JPanel panelProgSyst = new JPanel();
				panelProgSyst.setLayout(new GridLayout(3, 1, 5, 10));
				
				panelProgSyst.add(new JPanel());
				
		        btnOdswiezHub = new JButton(Lang.get("refresh"));
		        // The command "address ext_addr" lets the shared listeners detect a master by its
		        // first character and read ext_addr from index 2.
		        btnOdswiezHub.setActionCommand(adres + " " + ext_addr);
		        btnOdswiezHub.addActionListener(evt -> { try { btnOdswiezHubClickListener(evt); } catch (CommunicationException e) { Main.exception(e); }});
		        panelProgSyst.add(btnOdswiezHub);
		        
				btnFlash = new JButton(Lang.get("oph4_flash"));
				btnFlash.setActionCommand(adres + " " + ext_addr);
				btnFlash.addActionListener(evt -> btnFlashHubClickListener(evt));
				panelProgSyst.add(btnFlash);
				
				JPanel panelProgSystWithSeparator = new JPanel();
					panelProgSystWithSeparator.setLayout(new BorderLayout(5, 5));
					panelProgSystWithSeparator.add(panelProgSyst, BorderLayout.CENTER);
					panelProgSystWithSeparator.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.LINE_END);
				
			panelBok = new JPanel();
				panelBok.setLayout(new BorderLayout(5, 5));
				panelBok.add(panelProgSystWithSeparator, BorderLayout.LINE_START);
				panelBok.add(panelLabels, BorderLayout.CENTER);
				
			btnLogs = new JButton(Lang.get("oph4_btn_logs"));
			btnLogs.addActionListener(evt -> new DialogOph4Logs(adres, ext_addr));
			
			JPanel panelTop = new JPanel();
				panelTop.setLayout(new BoxLayout(panelTop, BoxLayout.LINE_AXIS));
				panelTop.add(lblAdres);
				panelTop.add(Box.createHorizontalGlue());
				panelTop.add(btnLogs);
			
			setLayout(new BorderLayout(5, 5));
			setBorder(new EmptyBorder(0, 5, 0, 5));
			add(panelTop, BorderLayout.PAGE_START);
			add(panelSrodek, BorderLayout.CENTER);
			add(panelBok, BorderLayout.LINE_END);
			add(new JSeparator(), BorderLayout.PAGE_END);
		}
		
		public List<Component> getAllComponents(Container c) {
		    Component[] comps = c.getComponents();
		    List<Component> compList = new ArrayList<Component>();
		    for (Component comp : comps) {
		        compList.add(comp);
		        if (comp instanceof Container)
		            compList.addAll(getAllComponents((Container) comp));
		    }
		    return compList;
		}
		
		public void enabled(boolean e) {
			for (Component c : getAllComponents(this))
				c.setEnabled(e);
		}
		
		/**
		 * Shows or hides the refresh and flash buttons, the whole side panel and the separator
		 * together, so the row collapses to just the channel grid outside system-programming mode.
		 */
		public void masterConnected(boolean e) {
			if (e) {
				btnOdswiezHub.setVisible(true);
				btnFlash.setVisible(true);
				panelBok.setVisible(true);
				separatorBok.setVisible(true);
			} else {
				btnOdswiezHub.setVisible(false);
				btnFlash.setVisible(false);
				panelBok.setVisible(false);
				separatorBok.setVisible(false);
			}
		}
	}

	/**
	 * Window with a 15-row checkbox table of addresses for one master channel. OK stores the
	 * checked addresses in settings; save also builds an EEPROM image from them and writes it
	 * through the selected port after the code check passes.
	 */
	private static class WyborAdresow extends JFrame {
		private static final long serialVersionUID = 2629437429033541542L;
		private static final int SZEROKOSC = 400;
		private static final int WYSOKOSC = 400;
		private static final int ILOSC_ADRESOW = 15;
		
		private final int kanal;
		private final byte ext_addr;
		private final JTable tabela = new JTable();

        private final JComboBox<String> comboBoxPort = new JComboBox<>();
		private final JPasswordField texthaslo = new JPasswordField();

		public WyborAdresow(int kanal, byte ext_addr) {
			this.kanal = kanal;
			this.ext_addr = ext_addr;
			Settings m = MasterSettings.getSettingsInstance();
			MasterSettings master = MasterSettings.getMasterInstance();
			
			setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
			setResizable(false);
			setAlwaysOnTop(true);
			setLocation(50, 50);
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// Outside system-programming mode the window is 50 pixels taller to make room for the
			// code, port and save section added below.
			if (master.isTrybProgSyst)
				setSize(SZEROKOSC, WYSOKOSC);
			else
				setSize(SZEROKOSC, WYSOKOSC + 50);

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout(10, 10));
			
			String str_lblIndInfo = "<html>" + Lang.get("oph4_wybierz_adresy");
			if (master.isTrybProgSyst) {
				// In system-programming mode the header also shows the panel firmware for this
				// channel, read from the stored info of this master hub.
				SystemProgramming.HubInfo hi = SystemProgramming.getInstance().getHubInfo(Frame.ADRES_OPH4_MASTER, ext_addr);
				str_lblIndInfo += "<br>" + Lang.get("oph4_wersja_panelu") + ": " + hi.getPanelFirmware(kanal);
			}
			
			JLabel lblIndInfo = new JLabel(str_lblIndInfo, SwingConstants.CENTER);
			lblIndInfo.setFont(new Font("Tahoma", Font.PLAIN, 13));
			lblIndInfo.setPreferredSize(new Dimension(SZEROKOSC - 100, 30));
			panel.add(lblIndInfo, BorderLayout.PAGE_START);
			
			Object[][] wiersze = new Object[ILOSC_ADRESOW][2];

			// Pre-checks the rows whose 1-based address, i+1, is already in the saved list for
			// this channel and extended address.
			List<Integer> adresy = m.masterAdresy.getAdresy(kanal, ext_addr);
			
			for (int i = 0; i < ILOSC_ADRESOW; i++) {
				boolean isSelected = adresy.contains(i+1);
				wiersze[i][0] = Lang.get("adres") + " " + (i+1);
				wiersze[i][1] = isSelected;
			}
			
			String[] columnNames = new String[] { Lang.get("GlowneRFID.tbl_numer") , Lang.get("GlowneRFID.tbl_yn") };

			// Declaring column 1 as Boolean makes JTable draw and edit it as a checkbox; only that
			// column is editable, so address names stay fixed.
			tabela.setModel(new DefaultTableModel(wiersze, columnNames) {
				private static final long serialVersionUID = 2043588207015443167L;
				Class<?>[] columnTypes = new Class[] { String.class, Boolean.class };

				public Class<?> getColumnClass(int columnIndex) {
					return columnTypes[columnIndex];
				}

				boolean[] canEdit = new boolean[] { false, true };

				public boolean isCellEditable(int rowIndex, int columnIndex) {
					return canEdit[columnIndex];
				}
			});
			tabela.setDoubleBuffered(true);
			tabela.setEnabled(true);
			tabela.setName("Tabela");
			tabela.getColumnModel().getColumn(0).setPreferredWidth(300);
			tabela.getColumnModel().getColumn(1).setPreferredWidth(40);
			tabela.getColumnModel().getColumn(0).setResizable(false);
			tabela.getColumnModel().getColumn(1).setResizable(false);

			JScrollPane tabelaScroll = new JScrollPane();
			tabelaScroll.setViewportView(tabela);
			
			final JPanel panelTable = new JPanel();
				panelTable.setLayout(new BorderLayout());
				panelTable.add(tabela.getTableHeader(), BorderLayout.PAGE_START);
				panelTable.add(tabelaScroll, BorderLayout.CENTER);
			panel.add(panelTable, BorderLayout.CENTER);
			
			JPanel panelUnder = new JPanel();
			panelUnder.setLayout(new FlowLayout());
			final JButton zaznacz = new JButton(Lang.get("GlowneRFID.select_all"));
			zaznacz.addActionListener(evt -> zaznaczOdznaczClick(true));
			panelUnder.add(zaznacz);
			final JButton odznacz = new JButton(Lang.get("GlowneRFID.deselect_all"));
			odznacz.addActionListener(evt -> zaznaczOdznaczClick(false));
			panelUnder.add(odznacz);
			final JButton btnOK = new JButton(Lang.get("OK"));
			btnOK.addActionListener(evt -> okClick());
			panelUnder.add(btnOK);
			panel.add(panelUnder, BorderLayout.PAGE_END);
			
			final JButton btnZapisz = new JButton(Lang.get("save"));
			btnZapisz.addActionListener(evt -> {
				try {
					zapiszClick();
				} catch (CommunicationException e) {
					Main.exception(e);
				}
			});
			
			final JButton btnRefreshPorts = new JButton("Od\u015bwie\u017c porty");
			btnRefreshPorts.addActionListener(evt -> refreshPorts());
			// Called once here so the port list is filled before the window is shown.
			refreshPorts();

			JPanel panelZapisDol = new JPanel();
			panelZapisDol.setLayout(new GridLayout(2, 3, 5, 5));
				panelZapisDol.add(texthaslo);
				panelZapisDol.add(comboBoxPort);
				panelZapisDol.add(btnZapisz);
				panelZapisDol.add(new JPanel());
				panelZapisDol.add(new JPanel());
				panelZapisDol.add(btnRefreshPorts);
				
			JPanel panelZapis = new JPanel();
				panelZapis.setLayout(new GridLayout(2, 1, 5, 5));
				panelZapis.add(new JLabel(Lang.get("dlg_sl_info")));
				panelZapis.add(panelZapisDol);
			
			JPanel panelZapisContainer = new JPanel();
			    panelZapisContainer.setLayout(new BoxLayout(panelZapisContainer, BoxLayout.LINE_AXIS));
			    panelZapisContainer.add(Box.createRigidArea(new Dimension(10, 10)));
			    panelZapisContainer.add(panelZapis);
			    panelZapisContainer.add(Box.createRigidArea(new Dimension(10, 10)));

			JPanel panelAll = new JPanel();
				panelAll.setLayout(new BoxLayout(panelAll, BoxLayout.PAGE_AXIS));
				panelAll.add(panel);
				// Saving over a port is offered only outside system-programming mode; in that mode
				// a flash button for this master channel is added to the bottom row instead.
				if (!master.isTrybProgSyst) {
					panelAll.add(Box.createRigidArea(new Dimension(6, 6)));
					panelAll.add(new JSeparator());
					panelAll.add(Box.createRigidArea(new Dimension(6, 6)));
					panelAll.add(panelZapisContainer);
					panelAll.add(Box.createRigidArea(new Dimension(6, 6)));
				} else {
					final JButton btnFlash = new JButton(Lang.get("oph4_flash"));
					btnFlash.addActionListener(evt -> new DialogFlash(Frame.ADRES_OPH4_MASTER, ext_addr, kanal));
					panelUnder.add(btnFlash);
				}
			add(panelAll);
			
			setTitle(Lang.get("oph4_adresy_title"));
			setVisible(true);
			pack();
		}
		
		/**
		 * Sets every row's checkbox at once; the value must be a Boolean to match the column type.
		 */
		public void zaznaczOdznaczClick(boolean zaznaczone) {
			for (int i = 0; i < ILOSC_ADRESOW; i++)
				tabela.setValueAt(zaznaczone, i, 1);
		}
		
		/**
		 * Turns the checked rows into 1-based addresses, e.g. rows 0 and 2 checked give [1, 3],
		 * replaces the saved list for this channel and extended address, and closes the window.
		 */
		public void okClick() {
			List<Integer> adresy = new ArrayList<>();
			Settings m = MasterSettings.getSettingsInstance();
			for (int z = 0; z < ILOSC_ADRESOW; z++) {
				boolean is_sel = (Boolean) tabela.getValueAt(z, 1);
				if (is_sel)
					adresy.add(z+1);
			}
			m.masterAdresy.setAdresy(kanal, ext_addr, adresy);

			dispose();
		}

		/**
		 * Needs a selected port, opens a connection on it and verifies the typed code, clearing
		 * the connection and stopping on a wrong code. Only then does it store the table
		 * selection, build the EEPROM from the stored list and write it to the master.
		 */
		public void zapiszClick() throws CommunicationException {
			Settings m = MasterSettings.getSettingsInstance();
			ConnectionManager c = ConnectionManager.getInstance();
			
			if (comboBoxPort.getSelectedIndex() == -1) {
				Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
				return;
			}
								
			c.createConnection(comboBoxPort.getSelectedItem().toString());
			// The password field returns a char array, which is turned into a String for the code
			// check.
			char[] haslo = texthaslo.getPassword();
			if (!c.checkSlaveMasterCode(new String(haslo), false)) {
				c.clearConnection();
				Main.alert(Lang.get("dlg_sl_niepoprawnykod"), Lang.get("err"));
				return;
			}
			
			okClick();	//adresy zaznaczone w tabeli, także bez wcześniejszego OK
			// The EEPROM image is built from the list just stored by okClick, so it matches the
			// table as shown.
			EEPROM ee = m.setEEPROM(m.masterAdresy.getAdresy(kanal, ext_addr));
				
			c.writeMemoryMaster(ee, false);
			dispose();
		}
		
		/**
		 * Rebuilds the port list and leaves nothing selected, so saving needs an explicit choice;
		 * in system-programming mode the port already chosen in the communication panel is
		 * preselected when there is one.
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
				if (currentPort != null) {
					comboBoxPort.setSelectedItem(currentPort);
				}
			}
		}
	}
}
