/*
 * Loads a configuration file chosen by the user into the shared settings for the current mode.
 * readFile reads the file as big-endian binary. When the file starts with PCMS, readFile parses a
 * header and then optional sections, chosen by bits of an extension byte, into temporary EEPROM
 * images, checking each declared length. Any other file is, once the user agrees, decoded by
 * oldFileRead. Only after reading does the code copy the images into the settings, keep the
 * current service page while a connection is logged in, and refresh the panels. The file name is
 * returned, or null on cancel, mode or size mismatch, or error.
 */
package com.tormero.utils;

import com.tormero.connection.ConnectionManager;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.EEPROMType;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.SettingsUtils;
import com.tormero.settings.master.PortierniaMasterSlaveSettings;
import com.tormero.settings.master.UstawieniaOgolnePortiernia;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.JFileChooser;

public class OptimaFileReader
{
	//odczyt pliku config
	public static String readFile(Component parent) throws SettingsException	//zwraca nazwe pliku lub null jesli blad
	{	//stworzy reprezentacje danych dla aktualnego trybu
		MasterSettings master = MasterSettings.getMasterInstance();
		Settings m = MasterSettings.getMainSettingsInstance();
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Lang.get("pk_dlg_open"));
		if(WindowManager.getInstance().currentDirectory != null)
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
			
		if(fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
		{
			// Runs as soon as a file is chosen, before any byte is read, so the clearing also
			// happens when the read later fails.
			Settings.clearInstances();
			
			// Remembered so the next dialog opens in the same folder.
			WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();

			try (DataInputStream in = new DataInputStream(new FileInputStream(fileChooser.getSelectedFile())))
			{
				
				// EEPROM sections are read into these images first, so a failed size check leaves
				// the live EEPROM images unchanged. Service codes, addresses and lodge settings,
				// however, are written directly into the settings while reading.
				EEPROM tmpMaster = new EEPROM(EEPROMType.MASTER);
				EEPROM tmpLL = new EEPROM(EEPROMType.SLAVE);
				EEPROM tmpSlave = new EEPROM(EEPROMType.SLAVE);
				EEPROM tmpRfid = new EEPROM(EEPROMType.RFID);
				EEPROM tmpOPGSM = new EEPROM(EEPROMType.OPGSM_ALLCFG);
				
				// In the older format these four bytes are already image data, which is why they
				// are passed on to oldFileRead.
				byte[] pcms = new byte[4];
				for(int i = 0; i < 4; i++)
					pcms[i] = in.readByte();

				if(pcms[0] == 'P' && pcms[1] == 'C' && pcms[2] == 'M' && pcms[3] == 'S')
				{	//nowy typ - w opisie
					String ver = "";
					// Reads single bytes as characters until a zero byte, which moves the stream
					// past the version text.
					for(char znak; (znak = (char)in.readByte()) != 0; ver += znak);
					// The file mode must equal the current mode; a value outside 0 to 2 passes all
					// three checks.
					byte trybPliku = in.readByte();	//typ trybu

					if(trybPliku == 0 && master.currentTryb != 0)
					{
						Main.alert(Lang.get("pk_cannot_read_1"), Lang.get("err"));
						in.close();
						return null;
					}
					if(trybPliku == 1 && master.currentTryb != 1)
					{
						Main.alert(Lang.get("pk_cannot_read_2"), Lang.get("err"));
						in.close();
						return null;
					}
					if(trybPliku == 2 && master.currentTryb != 2)
					{
						Main.alert(Lang.get("pk_cannot_read_3"), Lang.get("err"));
						in.close();
						return null;
					}
	
					// Bit 0 marks RFID, bit 1 service codes, bit 2 OPGSM, bit 3 addresses and bit
					// 4 lodge data. The sections follow in the file in that order, each only when
					// its bit is set.
					byte bajtRozszerzen = in.readByte();	//byte z rozszerzeniem
					BitSet bity1 = SettingsUtils.getBitSet(bajtRozszerzen);
	
					in.skipBytes(2);
	
					if(master.currentTryb == 0)
					{	//master

						int lenEEPROM = in.readInt();
						int lenLocatorList = in.readInt();

						// Only the declared lengths are compared with these fixed values; the
						// loops below read 512 times getPageSize() bytes for each image.
						if(lenEEPROM != 131072)
						{
							Main.alert(Lang.get("pk_eesize_master"), Lang.get("err"));
							in.close();
							return null;
						}
						if(lenLocatorList != 65536)
						{
							Main.alert(Lang.get("pk_eesize_llmaster"), Lang.get("err"));
							in.close();
							return null;
						}

						for(int i = 0; i < 512; i++)
							for(int j = 0; j < tmpMaster.getPageSize(); j++)
								tmpMaster.set_byte(in.readByte(),i,j);

						for(int i = 0; i < 512; i++)
							for(int j = 0; j < tmpLL.getPageSize(); j++)
								tmpLL.set_byte(in.readByte(),i,j);
					}
					else if(master.currentTryb == 1 || master.currentTryb == 2)
					{	//slave or LL
						
						int lenEEPROM = in.readInt();

						if(lenEEPROM != 65536)
						{
							Main.alert(Lang.get("pk_eesize_slave"), Lang.get("err"));
							in.close();
							return null;
						}

						for(int i = 0; i < 512; i++)
							for(int j = 0; j < tmpSlave.getPageSize(); j++)
								tmpSlave.set_byte(in.readByte(),i,j);

					}
					
					if((master.currentTryb == 0 || master.currentTryb == 1 || master.currentTryb == 2) && bity1.get(0))
					{	//RFID device
						
						int lenEEPROMrfid = in.readInt();

						if(lenEEPROMrfid != tmpRfid.getSize())
						{
							Main.alert(Lang.get("pk_eesize_rfdev"), Lang.get("err"));
							in.close();
							return null;
						}
						
						for(int i = 0; i < tmpRfid.getPages(); i++)
							for(int j = 0; j < tmpRfid.getPageSize(); j++)
								tmpRfid.set_byte(in.readByte(),i,j);
					}
					
					// Service codes are read only in master mode. Each record is four ints and a
					// byte, 17 bytes, after an int count; for example a count of 2 takes 4 + 34
					// bytes.
					if(master.currentTryb == 0 && bity1.get(1))
					{	//KODY SERWISOWE
						master.kodySerwisowe.zapisz_do_pliku = true;
						
						List<MasterSettings.KodySerwisowe.KodSerwisowy> kody = new ArrayList<>();
						int ilosc = in.readInt();
						for(int i = 0; i < ilosc; i++)
						{
							MasterSettings.KodySerwisowe.KodSerwisowy k = new MasterSettings.KodySerwisowe.KodSerwisowy();
							k.adres = in.readInt();
							k.kanal = in.readInt();
							k.ext_addr = in.readByte();
							k.kod = in.readInt();
							kody.add(k);
						}
						master.kodySerwisowe.setAll(kody);
					}
					
					if(bity1.get(2))
					{	//OPGSM - A CFG,B CFG,KLUCZE
						
						int lenEEopgsm = in.readInt();
						if(lenEEopgsm != tmpOPGSM.getSize())
						{
							Main.alert(Lang.get("pk_eesize_opgsm"), Lang.get("err"));
							in.close();
							return null;
						}
						
						for(int i = 0; i < tmpOPGSM.getPages(); i++)
							for(int j = 0; j < tmpOPGSM.getPageSize(); j++)
								tmpOPGSM.set_byte(in.readByte(),i,j);
					}
					if(bity1.get(3))
					{	//Adresy
						// Eight shorts, 16 bytes, filled row by row as two rows of four.
						short [][]adr = new short[2][4];
						for(int i = 0; i < adr.length; i++)
							for(int j = 0; j < adr[i].length; j++)
								adr[i][j] = in.readShort();
						m.masterAdresy.setRaw(adr);
					}
					
					//flaga portierni
					if(bity1.get(4))
					{
						// A fixed block of lodge master/slave settings, then one lodge EEPROM
						// page, which is placed at page STRONA of a fresh image and decoded from
						// there.
						byte[] portierniaBytes = new byte[PortierniaMasterSlaveSettings.IN_FILE_BYTES];
						in.read(portierniaBytes);
						m.portierniaMasterSlaveSettings.readFromBytesFromFile(portierniaBytes);

						EEPROM tmpEElodge = new EEPROM(EEPROMType.PORTIERNIA);
						byte[] pageMainSettings = new byte[tmpEElodge.getPageSize()];
						in.read(pageMainSettings);
						tmpEElodge.set_page(pageMainSettings, UstawieniaOgolnePortiernia.STRONA);
						m.ustawieniaOgolnePortiernia.fromEEPROM(tmpEElodge);
					}
					
					in.close();
					
					//set as current in memory, we read from file and not send
					if(master.currentTryb == 0)
					{	//master
						// Page 0 is saved before the overwrite. When logged in, it is put back so
						// the live service settings win. Otherwise the service settings and serial
						// number are taken from the file.
						byte[] tmpUstawieniaSerwisowe = m.eeprom.get_page(0);	//service settings page kept aside
						
						m.eeprom.set_memory(tmpMaster.get_memory());
						m.eeprom_ll.set_memory(tmpLL.get_memory());

						if(ConnectionManager.getInstance().isLogged())	//sync from local EEPROM -> master panel
							m.eeprom.set_page(tmpUstawieniaSerwisowe, 0);
						else	//sync from read EEPROM -> master panel
						{
							m.ustawieniaSerwisowe.fromEEPROM(m.eeprom);
							m.setSerialNumber(m.ustawieniaSerwisowe.numer_seryjny);
						}
							m.afterReading(true, true, false);
					}
					else if(master.currentTryb == 1 || master.currentTryb == 2)
					{	//slave or LL
						// The slave layout keeps its service settings on page 1 instead of page 0.
						byte[] tmpUstawieniaSerwisowe = m.eeprom_sl.get_page(1);
						
						m.eeprom_sl.set_memory(tmpSlave.get_memory());

						if(ConnectionManager.getInstance().isLogged())	//sync from local EEPROM -> master panel
							m.eeprom_sl.set_page(tmpUstawieniaSerwisowe, 1);
						else	//sync from read EEPROM -> master panel
						{
							m.ustawieniaSerwisowe.fromEEPROMslave(m.eeprom_sl, m.numeryTablicOPH4, (byte)1, (byte)0);
							m.setSerialNumber(m.ustawieniaSerwisowe.numer_seryjny);
						}
						m.afterReading(false, false, true);
					}

					if(master.currentTryb == 0 || master.currentTryb == 1 || master.currentTryb == 2)
					{	//RFID,OPGSM
						// A missing RFID or OPGSM section clears that memory to zeros rather than
						// keeping data from before.
						if(bity1.get(0))
							m.eeprom_rf.set_memory(tmpRfid.get_memory());
						else
							m.eeprom_rf.clear((byte)0);

						if(bity1.get(2))
							m.eeprom_opgsm.set_memory(tmpOPGSM.get_memory());
						else
							m.eeprom_opgsm.clear((byte)0);
						
						//in both cases we need to load packets to panel
						WindowManager.getInstance().glowneRFID.afterReading();
						m.fromEEPROMopgsm(0, null);
					}
					
					return fileChooser.getSelectedFile().getName();
				}

				// Not a PCMS file: the user is asked whether to read the older format, and
				// declining returns null.
				if(Main.yesNo(Lang.get("pk_open_notnew1")+Main.PROGNAME+Lang.get("pk_open_notnew2")))
				{
					// True only in master mode; slave and LL modes both use the slave image
					// layout.
					boolean tryb = (master.currentTryb == 0);
					oldFileRead(in, tmpMaster, tmpLL, tmpSlave, pcms, tryb);

					//set as current in memory, we read from file and not from device
					byte[] tmpUstawieniaSerwisowe;
					if(tryb)
						tmpUstawieniaSerwisowe = m.eeprom.get_page(0);
					else
						tmpUstawieniaSerwisowe = m.eeprom_sl.get_page(1);
					
					m.eeprom.set_memory(tmpMaster.get_memory());
					m.eeprom_ll.set_memory(tmpLL.get_memory());
					m.eeprom_sl.set_memory(tmpSlave.get_memory());
					
					// The older format carries no RFID or OPGSM data, so both memories are
					// emptied.
					m.eeprom_rf.clear((byte)0);
					m.eeprom_opgsm.clear((byte)0);

					if(ConnectionManager.getInstance().isLogged())	//sync from local EEPROM -> master panel
					{	
						if(tryb)
							m.eeprom.set_page(tmpUstawieniaSerwisowe, 0);
						else
							m.eeprom_sl.set_page(tmpUstawieniaSerwisowe, 1);
					}
					else	//sync from read EEPROM -> master panel
					{
						if(tryb)
							m.ustawieniaSerwisowe.fromEEPROM(m.eeprom);
						else
							m.ustawieniaSerwisowe.fromEEPROM(m.eeprom_sl);
						m.setSerialNumber(m.ustawieniaSerwisowe.numer_seryjny);
					}
					
					if(tryb)
						m.afterReading(true, true, false);
					else
						m.afterReading(false, false, true);
				}
				else
					return null;
				in.close();
				return fileChooser.getSelectedFile().getName();
			} catch (FileNotFoundException e)	{
				Main.alert(Lang.get("pk_err_exc_read_fnotf"),Lang.get("err"));
				return null;
			} catch (IOException e)  {
				Main.alert(Lang.get("io_err"),Lang.get("err"));
				return null;
			}

		}
		else
			return null;
	}


	//pierwsze - 4 pierwsze bajty pliku (juz przeczytane)
	public static void oldFileRead(DataInputStream in, EEPROM tmpMaster, EEPROM tmpLL, EEPROM tmpSlave, byte[] pierwsze, boolean wielostrefowy) throws IOException
	{	//<editor-fold defaultstate="collapsed" desc="OLD FILE READ">		
		if(wielostrefowy)
		{	//pink master
			
			for(int i = 0; i < 4; i++)
				tmpMaster.set_byte((byte)(pierwsze[i] ^ 0xaa),0,i);

			
			for(int i = 0; i < 512; i++)
				for(int j = 0; j < tmpMaster.getPageSize(); j++)
					if(i == 0 && j <= 3)	//pierwsze juz dodane
						continue;
					else
						tmpMaster.set_byte((byte)(in.readByte() ^ 0xaa),i,j);
			for(int i = 0; i < 512; i++)
				for(int j = 0; j < tmpLL.getPageSize(); j++)
					tmpLL.set_byte((byte)(in.readByte() ^ 0x95),i,j);
		}
		else
		{	//pink slave
			
			for(int i = 0; i < 4; i++)
				tmpSlave.set_byte((byte)(pierwsze[i] ^ 0xaa),0,i);

			for(int i = 0; i < 512; i++)
				for(int j = 0; j < tmpSlave.getPageSize(); j++)
					if(i == 0 && j <= 3)
						continue;
					else
						tmpSlave.set_byte((byte)(in.readByte() ^ 0xaa),i,j);
		}
		//</editor-fold>
	}

}
