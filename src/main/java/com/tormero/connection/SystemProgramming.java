package com.tormero.connection;

import com.tormero.exceptions.CommunicationException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.EEPROMType;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class SystemProgramming {
	private static SystemProgramming _instance=null;
	List<HubInfo> hubInfos = new ArrayList<HubInfo>();
	private boolean wasError;
	
	public static SystemProgramming getInstance() {
		if(_instance == null) {
			_instance = new SystemProgramming();
		}
		return _instance;
	}
	
	private SystemProgramming() {;}
	
	public void setError() {
		wasError = true;
	}
	
	public HubInfo getHubInfo(int oph_addr, byte oph_ext_addr) {
		for( int i=0; i < hubInfos.size(); i++ ) {
			HubInfo hi = hubInfos.get(i);
			if(hi.adres == oph_addr && hi.ext_addr == oph_ext_addr) return hi;
		}
		return null;
	}
	
	public HubInfo getHubInfoOph(int adres) {
		return getHubInfo(adres, Frame.OPH_EXT_ADDR_0);
	}
	
	public void refreshHubInfos(List<HubInfo> hi) {
		hubInfos.clear();
		hubInfos.addAll(hi);
	}
	
	public void refreshHubInfoAddr(HubInfo hi) {
		// Removing any entry with the same address pair first keeps that pair unique in the list.
		deleteAddressInfo(hi.adres, hi.ext_addr);
		hubInfos.add(hi);
	}
	
	public void deleteAddressInfo(int oph_addr, byte oph_ext_addr) {
		HubInfo hi = getHubInfo(oph_addr, oph_ext_addr);
		if(hi != null)
			hubInfos.remove(hi);
	}
	
	public List<HubInfo> getAllHubInfos() {
		List<HubInfo> hi = new ArrayList<HubInfo>();
		// The caller gets a copy of the list, but the HubInfo objects in it are shared.
		hi.addAll(hubInfos);
		return hi;
	}
	
	public boolean isConnectedPanelSlave(int adres, int kanal) {
		HubInfo hi = getHubInfo(adres, Frame.OPH_EXT_ADDR_0);
		if(hi != null) {
			return hi.isConnectedPanel(kanal);
		}
		return false;
	}
	
	public boolean isConnectedPanelMaster(int kanal, byte ext_addr) {
		HubInfo hi = getHubInfo(Frame.ADRES_OPH4_MASTER, ext_addr);
		if(hi != null) {
			return hi.isConnectedPanel(kanal);
		}
		return false;
	}
	
	public boolean isConnectedOph(int adres) {
		return isConnectedOph(adres, Frame.OPH_EXT_ADDR_0);
	}
	
	public boolean isConnectedOph(int adres, byte ext_addr) {
		HubInfo hi = getHubInfo(adres, ext_addr);
		if(hi != null) {
			return hi.isConnected();
			
		}
		return false;
	}
	
	public String getOph4AddrForRfidDev(int rfidAddr) {
		for( HubInfo hi : hubInfos ) {
			// The byte is sign-extended before the compare, so rfidAddr must use the same signed
			// range, -128..127.
			for( byte addr : hi.getAddressesRfid() ) {
				if(addr == rfidAddr) {
					// Master hubs are reported as "adres_ext", the same form used in the
					// skipped-panel message.
					String s=Integer.toString(hi.adres);
					if(hi.adres==Frame.ADRES_OPH4_MASTER)
						s=s+"_"+hi.ext_addr;
					return s;
				}
			}
		}
		return null;
	}
	
	public int getOph4ChannelForRfidDev(int rfidAddr, int adres, byte ext_adres) {
		// The address pair must belong to a known hub; an unknown pair gives null and the next
		// line throws NullPointerException. Returns the channel index 0..3, or -1.
		HubInfo hubInfo = getHubInfo(adres, ext_adres);
		byte addressesRfid[] = hubInfo.getAddressesRfid();
		for( int i = 0; i < addressesRfid.length; i++ ) {
			if(rfidAddr == addressesRfid[i]) {
				return i;
			}
		}
		return -1;
	}
	
	
	public Thread readSystem(List<ConnectedPanel> panels) {
		// Returns the thread already started, so the caller can join it to wait for the whole
		// read.
		SystemProgrammingRW sprw = new SystemProgrammingRW(false, panels);
		Thread t = new Thread(sprw);
		t.start();
		return t;
	}
	
	public Thread writeSystem(List<ConnectedPanel> panels) {
		SystemProgrammingRW sprw = new SystemProgrammingRW(true, panels);
		Thread t = new Thread(sprw);
		t.start();
		return t;
	}
	
	
	/**
	 * Zwraca listę wszystkich połączonych ( wybort ) paneli:
	 * * Master
	 * * Master lista
	 * * Slave
	 * * Slave lista
	 */
	public List<ConnectedPanel> getConnectedPanels() {
		List<ConnectedPanel> ret = new ArrayList<ConnectedPanel>();
		for( int i=0; i < hubInfos.size(); i++ ) {
			ret.addAll(hubInfos.get(i).getConnectedPanels());
		}
		return ret;
	}
	
	
	
	static public class EEPROMpanel {
		/**
		 * eeprom
		 */
		public EEPROM ee;
		public ConnectedPanel info;
		
		public EEPROMpanel( EEPROM ee, ConnectedPanel info ) {
			this.ee = ee;
			this.info = info;
		}
		
		public String toString() {
			if(info.isPanelMaster()) {
				/* Panel master */
				return (new StringBuilder()).append("Kana\u0142 ").append(info.kanal).append(", roz. adres ").append(Byte.toString(info.ext_addr)).toString();
			}else {
				/* Inne */
				return (new StringBuilder()).append("Adres ").append(info.adres).append(", kana\u0142 ").append(info.kanal).toString();
			}
		}
	}
	
	/**
	 * Klasa przechowująca informacje o podpiętych panelach
	 *
	 */
	static public class ConnectedPanel {
		public int adres;
		public int kanal;
		public boolean isPanel, isList;
		public byte ext_addr;
		
		public ConnectedPanel(int adres, int kanal, boolean isPanel, boolean isList) {
			this(adres, kanal, Frame.OPH_EXT_ADDR_0, isPanel, isList);
		}
				
		public ConnectedPanel(int adres, int kanal, byte ext_addr, boolean isPanel, boolean isList) {
			this.adres = adres;
			this.kanal = kanal;
			this.ext_addr = ext_addr;
			this.isPanel = isPanel;
			this.isList = isList;
		}
		
		public byte getPanelAddr() {
			// Anything that is not a panel, lists included, is addressed as the local list.
			if(isPanelMaster()) return Frame.ADRES_MA765;
			else if(isPanelSlave()) return Frame.ADRES_SL255;
			else return Frame.ADRES_LOCLIST;
		}
		
		public boolean isPanel() {
			return isPanel;
		}
		
		public boolean isList() {
			return isList;
		}
		
		public boolean isPanelMaster() {
			// Master or slave depends only on the hub address, not on ext_addr.
			return isPanel && adres == Frame.ADRES_OPH4_MASTER;
		}
		
		public boolean isPanelSlave() {
			return isPanel && adres != Frame.ADRES_OPH4_MASTER;
		}

		public boolean isListMaster() {
			return isList && adres == Frame.ADRES_OPH4_MASTER;
		}

		public boolean isListSlave() {
			return isList && adres != Frame.ADRES_OPH4_MASTER;
		}
		
	}
	
	/**
	 * Klasa przechowująca informacje przyjęte od OPH  
	 */
	static public class HubInfo {
		
		public class ChannelInfo { 
			public int channelNumber;
			public boolean isPanel;
			public boolean isVideo;
			public boolean isList;
			public int iloscOPJ4;
			
			public ChannelInfo( int channelNumber, boolean isPanel, boolean isVideo, boolean isList, int iloscOPJ4 ) {
				this.channelNumber = channelNumber;
				this.isPanel = isPanel;
				this.isVideo = isVideo;
				this.isList = isList;
				this.iloscOPJ4 = iloscOPJ4;
			}
			
			public ChannelInfo() {;}
			public ChannelInfo( int channelNumber ) {
				this.channelNumber = channelNumber;
			}
			
			public ChannelInfo( byte rawData ) {
				// Bit layout of one channel status byte: bits 0-1 channel number, bit 2 panel, bit
				// 4 video, bit 5 list, bits 6-7 OPJ4 count; bit 3 is not read. Example: 0x65 gives
				// channel 1, panel, no video, list, count 1. Masking before the shift keeps the
				// count in 0..3 even for a negative byte.
				channelNumber = (rawData & 0x03);
				isPanel = (rawData & 0x04) != 0;
				isVideo = (rawData & 0x10) != 0;
				isList = (rawData & 0x20) != 0;
				iloscOPJ4 = (rawData & 0xC0) >> 6;
				
				Main.debug("Raw data channel:" + rawData);
				Main.debug(channelNumber + " <- numer");
				Main.debug(isPanel + " <- panel?");
				Main.debug(isVideo + " <- isVideo?");
				Main.debug(isList + " <- isList?");
				Main.debug(iloscOPJ4 + " <- ilosc opj4");
			}
		}
		
		private ChannelInfo[] channelInfo = new ChannelInfo[4];
		private String panelFirmware[] = new String[4];
		private byte[] addressesRfid = new byte[4];
		
		public int adres;
		public byte ext_addr;  // Dodatkowy adres dla extejdera, normalnie 0
		
		protected String hubFirmware;
		protected boolean isConnected;
		
		public HubInfo( int adres, byte ext_addr, byte[] rawData ) {
			this.adres = adres;
			this.ext_addr = ext_addr;
			
			// An absent hub still gets 4 channels with every flag false, so isConnectedPanel and
			// isConnectedList answer false; the firmware strings stay null and the RFID addresses
			// stay zero.
			if(rawData == null) {
				Main.debug("Adres: " + adres + " ext_addr: " + ext_addr + " NIE ISTNIEJE!");
				isConnected = false;
				
				for( int i = 0; i < 4; i++ ) { 
					channelInfo[i] = new ChannelInfo(i);
				}
				return;
			}

			Main.debug("Adres: " + adres + " ext_addr: " + ext_addr + " istnieje");
			
			isConnected = true;
			
			// Layout: for each of 4 channels a status byte and a zero-terminated firmware string,
			// then a zero-terminated hub firmware string, then 4 RFID address bytes. With all
			// strings empty that is 4*2 + 1 + 4 = 13 bytes.
			int pos=0;
			
			/* Informacje o panelach */
			for(int i=0;i<4;i++) {
				channelInfo[i] = new ChannelInfo(rawData[pos]);
				pos++;
				
				String s=new String("");
				// A missing zero terminator, or data shorter than the layout, runs past the array
				// and throws ArrayIndexOutOfBoundsException.
				while(rawData[pos]!=0) {
					s += (char)rawData[pos];
					pos++;
				}
				panelFirmware[i]=s;
				pos++;
				
			}
			
			/* Informacje o firmware huba */
			String s=new String("");
			while(rawData[pos]!=0) {
				s += (char)rawData[pos];
				pos++;
			}
			hubFirmware = s;
			pos++;
			
			/* Informacja o czytnikach RFID */
			for( int i = 0; i < addressesRfid.length; i++ ) {
				addressesRfid[i] = rawData[pos];
				System.out.println("Adres czytnika[" + i + "]: " + addressesRfid[i]);
				pos++;
			}
		}
		
		public List<ConnectedPanel> getConnectedPanels() {
			List<ConnectedPanel> ret = new ArrayList<ConnectedPanel>();
			// Entries come channel by channel, and a channel flagged as both panel and list gives
			// two entries, panel first.
			for( int i=0; i < 4; i++ ) {
					if(isConnectedPanel(i)) {
						ret.add(new ConnectedPanel(this.adres, i, this.ext_addr, true, false));
					}
					if(isConnectedList(i)) {
						ret.add(new ConnectedPanel(this.adres, i, this.ext_addr, false, true));
					}
			}
			return ret;
		}
		
		public byte[] getAddressesRfid() {
			return addressesRfid;
		}
		
		public byte getRfidAddr(int kanal) {
			return addressesRfid[kanal];
		}
		
		public ChannelInfo getChannelInfo( int kanal ) {
			return channelInfo[kanal];
		}
		
		public boolean isConnected() {
			return isConnected;
		}
		
		public String getHubFirmware() {
			return hubFirmware;
		}
		
		public boolean isConnectedPanel( int kanal ) {
			return channelInfo[kanal].isPanel;
		}
		
		public boolean isConnectedList( int kanal ) {
			return channelInfo[kanal].isList;
		}		
		
		public String getPanelFirmware( int kanal ) {
			return panelFirmware[kanal];
		}
		
	}
	
	static public class HubInfoPortiernia extends HubInfo {
		
		public HubInfoPortiernia(int adres, byte ext_addr, byte[] rawData) {
			super(adres, ext_addr, rawData);
			
			if(rawData == null) return;
			
			// The same bytes are read again from the start as printable text up to the first byte
			// below 32, replacing the hub firmware set by super. They must also fit the HubInfo
			// layout, or super throws first.
			StringBuilder sb = new StringBuilder();
			for (byte b : rawData) {
				if(b < 32) break;
				sb.append((char)b);
			}
			hubFirmware = sb.toString();

		}	
	}
	
	
	public class SystemProgrammingRW implements Runnable {
		private WindowManager wm = WindowManager.getInstance();
		private ConnectionManager c = ConnectionManager.getInstance();
		/**
		 * Czy zapis, czy odczyt
		 */
		private boolean isWrite;
		/**
		 * Lista paneli podpiętych
		 */
		private List<ConnectedPanel> panels;
		
		/**
		 * 
		 * @param isWrite czy zapis - inaczej odczyt
		 * @param panels Lista paneli, które będą odczytywane, lub zapisywane
		 */
		public SystemProgrammingRW(boolean isWrite, List<ConnectedPanel> panels) {
			this.isWrite = isWrite;
			this.panels = panels;
			Main.debug( panels.size() + " <- ilosc paneli" );
		}

		@Override
		public void run() {
			// Reset at the start of each run; setError from a failed join stops the loop before
			// the next panel.
			wasError = false;
			wm.beforeReadWrite();
			try {
				if(isWrite) writer();
				else reader();
			} catch (CommunicationException e) {
				Main.exception(e);
			}
			wm.afterReadWrite();
			
		}
		
		public void reader() throws CommunicationException {
			MasterSettings.getMainSettingsInstance().setEEPROM();
			MasterSettings.getMainSettingsInstance().setEEPROMloclist();
			
			int paneli = panels.size();
			Settings.clearInstances();
			Settings main = Settings.getMainInstance();

			List<EEPROMpanel> eeMaster = new ArrayList<EEPROMpanel>();
			List<EEPROMpanel> eeListMaster = new ArrayList<EEPROMpanel>();
			List<EEPROMpanel> eeListSlave = new ArrayList<EEPROMpanel>();
			List<EEPROMpanel> eeSlave = new ArrayList<EEPROMpanel>();
			List<ConnectedPanel> paneleBlednyKod = new ArrayList<ConnectedPanel>(); 
			
			for( int i=0; i < paneli && !wasError; i++ ) {
				ConnectedPanel cp = panels.get(i);
				Thread t = null;
				
				c.redirectOPH(cp.adres, cp.ext_addr, cp.kanal);
				// The hub is switched to the panel's channel, and the pause gives the switch time
				// before the first frame is sent.
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
				
				if(cp.isPanelMaster() || cp.isPanelSlave()) {
					/* Jeżeli Master - wysyla sie 10
					 * Jeżeli slave  - 1 
					 *  (łączy się przez OPJ4)
					 */
					Integer kod = MasterSettings.getMasterInstance().kodySerwisowe.getKod(cp.adres, cp.kanal, cp.ext_addr);
					// Panels with no stored service code, or with a rejected code, are released
					// and skipped; they are listed to the user after the loop.
					if(kod == null) {
						paneleBlednyKod.add(cp);
						c.redirectOPH(cp.adres, cp.ext_addr, -1);
						continue;
					}else {
						try {
							if(cp.isPanelMaster())
								c.checkCode(Frame.ADRES_MA765, kod);
							else if(cp.isPanelSlave())
								c.checkCode(Frame.ADRES_SL255, kod);
						} catch (CommunicationException e) {
							if(e.getType() == CommunicationException.EX_ERROR_PASSWORD) {
								paneleBlednyKod.add(cp);
								c.redirectOPH(cp.adres, cp.ext_addr, -1);
								continue;
							}
							// Any other communication error ends the whole run and is reported by
							// run.
							throw e;
						}
					}
				}

				EEPROM ee=null;
				if(cp.isPanelMaster()) {
					ee=new EEPROM(EEPROMType.MASTER);
					// i+1 and paneli are the progress position, e.g. the third of five panels
					// sends 3 and 5.
					t = c.readMemory(cp.getPanelAddr(), ee, false, i+1, paneli, -1);
					eeMaster.add(new EEPROMpanel( ee, cp ));

				} else if(cp.isList()) {
					ee=new EEPROM(EEPROMType.LIST);
					t = c.readMemory(cp.getPanelAddr(), ee, false, i+1, paneli, -1);
					if(cp.adres==Frame.ADRES_OPH4_MASTER) eeListMaster.add(new EEPROMpanel( ee, cp ));
					else eeListSlave.add(new EEPROMpanel( ee, cp ));

				} else if(cp.isPanelSlave()) {
					ee=new EEPROM(EEPROMType.SLAVE);
					t = c.readMemory(cp.getPanelAddr(), ee, false, i+1, paneli, -1);
					eeSlave.add(new EEPROMpanel( ee, cp ));
				}
				
				// Waiting here keeps one transfer at a time and makes sure the channel is released
				// only after this panel is done.
				if( t != null ) {
					try { t.join(); } catch (InterruptedException e) { e.printStackTrace(); Main.alert("B\u0142\u0105d podczas oczekiwania na w\u0105tek!"); setError(); }
				}
				
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
				// Channel -1 releases the hub's redirection before the next panel is switched in.
				c.redirectOPH(cp.adres, cp.ext_addr, -1);
				try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			if(paneleBlednyKod.size() > 0) {
				StringBuilder msg = new StringBuilder("<html>").append(Lang.get("sp_pominieto"));
				for (ConnectedPanel cp : paneleBlednyKod) {
					msg.append("<br>").append(Lang.get("adres")).append(": ").append(cp.adres);
					if(cp.adres == Frame.ADRES_OPH4_MASTER) msg.append("_").append(cp.ext_addr);
					msg.append(", ").append(Lang.get("kanal")).append(": ").append(cp.kanal);
				}
				msg.append("</html>");
				Main.alert(msg.toString());
			}
			
			
			
			
			
			Main.debug("SystemProgramming: Paneli master: " + eeMaster.size());
			Main.debug("SystemProgramming: Paneli slave: " + eeSlave.size());
			if(eeMaster.size() > 0 || eeSlave.size() > 0) {
				EEPROM ee = null;
				// With only slave panels read, main keeps its current master memory. Otherwise the
				// first master read wins and any other masters are only added as instances.
				if(eeMaster.size() < 1) {
					/* Jeżeli brak panelu matser ( same slave ) */
					main.setEEPROM();
					ee = new EEPROM(EEPROMType.MASTER);
					ee.set_memory(main.eeprom.get_memory());
				}else {
					ee = eeMaster.get(0).ee;
				}
				main.eeprom.set_memory(ee.get_memory());
				for (EEPROMpanel e : eeMaster) 
					Settings.addInstance(e);
				for (EEPROMpanel e : eeSlave) 
					Settings.addInstance(e);
				try {
					main.afterReading(true, false, false);
				} catch (SettingsException e) {
					Main.exception(e);
				}
			}
			
			
			
			if(eeListMaster.size() > 0 || eeListSlave.size() > 0) {
				EEPROM ee = null;
				// Same rule for lists: the first master list wins; with only slave lists, main
				// keeps its current list memory.
				if(eeListMaster.size() < 1) {
					/* Jeżeli brak panelu matser ( same slave ) */
					ee = new EEPROM(EEPROMType.LIST);
					ee.set_memory(main.eeprom_ll.get_memory());
				}else {
					ee = eeListMaster.get(0).ee;
				}
				main.eeprom_ll.set_memory(ee.get_memory());
				main.fromEEPROMloclist();
				for (EEPROMpanel e : eeListMaster) 
					Settings.addInstance(e);
				for (EEPROMpanel e : eeListSlave) 
					Settings.addInstance(e);
				// Every list instance is added before the lists are merged into main and
				// afterReading runs.
				Settings.integrateListToMain();
				try {
					main.afterReading(false, true, false);
				} catch (SettingsException e) {
					Main.exception(e);
				}
			}
			
			
		}
		
		public void writer() throws CommunicationException {
			int paneli = panels.size();
			Settings m = MasterSettings.getSettingsInstance();
			m.setEEPROM();
			m.setEEPROMloclist();

			List<ConnectedPanel> paneleBlednyKod = new ArrayList<ConnectedPanel>();
			
			for( int i=0; i < paneli && !wasError; i++ ) {
				ConnectedPanel cp = panels.get(i);
				Thread t = null;
				c.redirectOPH(cp.adres, cp.ext_addr, cp.kanal);
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				if(cp.isPanelMaster() || cp.isPanelSlave()) {
					/* Jeżeli Master - wysyla sie 10
					 * Jeżeli slave  - 1 
					 *  (łączy się przez OPJ4)
					 */
					Integer kod = MasterSettings.getMasterInstance().kodySerwisowe.getKod(cp.adres, cp.kanal, cp.ext_addr);
					if(kod == null) {
						paneleBlednyKod.add(cp);
						c.redirectOPH(cp.adres, cp.ext_addr, -1);
						continue;
					}else {
						try {
							if(cp.isPanelMaster())
								c.checkCode(Frame.ADRES_MA765, kod);
							else if(cp.isPanelSlave())
								c.checkCode(Frame.ADRES_SL255, kod);
						} catch (CommunicationException e) {
							if(e.getType() == CommunicationException.EX_ERROR_PASSWORD) {
								paneleBlednyKod.add(cp);
								c.redirectOPH(cp.adres, cp.ext_addr, -1);
								continue;
							}	
							throw e;
						}
					}
				}
				if(cp.isPanelMaster()) {
					// A master panel gets only the addresses assigned to its channel and extended
					// address.
					List<Integer> adresy = m.masterAdresy.getAdresy(cp.kanal, cp.ext_addr);
					EEPROM ee = m.setEEPROM(adresy);
					t=c.writeMemoryMaster(ee, i+1, paneli, false);
				}else if(cp.isPanelSlave()) {
					t=c.writeMemorySlave(m.setEEPROMslave(cp.adres, cp.kanal), i+1, paneli);
				}else if(cp.isList()) {
					if(cp.adres==Frame.ADRES_OPH4_MASTER) {
						// zapis do master listy 
						List<Integer> adresy = m.masterAdresy.getAdresy(cp.kanal, cp.ext_addr);
						EEPROM ee = m.setEEPROMloclist(adresy);
						t = c.writeMemoryLocList(ee, i+1, paneli);
					} else {
						// zapis do slave listy
						t=c.writeMemoryLocList(m.setEEPROMloclistSlave(cp.adres, cp.kanal), i+1, paneli);
					}
					
				}
				if( t != null ) {
					try { t.join(); } catch (InterruptedException e) { e.printStackTrace(); Main.alert("B\u0142\u0105d podczas oczekiwania na w\u0105tek!"); setError(); }
				}
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				c.redirectOPH(cp.adres, cp.ext_addr, -1);
				// The connection is cleaned up after every panel written, after the channel is
				// released.
				c.cleanupConnection();
				try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			if(paneleBlednyKod.size() > 0) {
				StringBuilder msg = new StringBuilder("<html>").append(Lang.get("sp_pominieto"));
				for (ConnectedPanel cp : paneleBlednyKod) {
					msg.append("<br>").append(Lang.get("adres")).append(": ").append(cp.adres);
					if(cp.adres == Frame.ADRES_OPH4_MASTER) msg.append("_").append(cp.ext_addr);
					msg.append(", ").append(Lang.get("kanal")).append(": ").append(cp.kanal);
				}
				msg.append("</html>");
				Main.alert(msg.toString());
			}
			
			
		}
		
		
	}
	
}
