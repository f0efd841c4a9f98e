/*
 * Refreshes the settings' EEPROM images for the current mode, asks the user for a target file and
 * writes them out as one binary file. The file starts with a fixed header: a 4-byte signature, the
 * version string ended by a zero byte, the mode byte, a flag byte and two zero bytes. Sections
 * follow in a fixed order, chosen by the mode and the flag bits. The shared state is the
 * MasterSettings singletons and WindowManager's currentDirectory, which opens the dialog and is
 * updated once the user approves. Success returns the file name; cancel or a caught error returns
 * null.
 */
package com.tormero.utils;

import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaOgolnePortiernia;

import java.awt.Component;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;

import javax.swing.JFileChooser;

public class OptimaFileSaver {

	public static String saveFile(Component parent) {

		MasterSettings master = MasterSettings.getMasterInstance();
		Settings settings = MasterSettings.getMainSettingsInstance();

		// These refresh calls must run before writing, since every section below is read from the
		// settings' eeprom objects; a mode outside 0 to 2 refreshes nothing here.
		if (master.currentTryb == 0) {
			settings.setEEPROM();
			settings.setEEPROMloclist();
		} else if (master.currentTryb == 1 || master.currentTryb == 2) {
			settings.setEEPROMslaveJednowejsciowy();
		}

		if (master.currentTryb == 0 || master.currentTryb == 1 || master.currentTryb == 2) {
			settings.setEEPROMrfiddev();
			settings.setEEPROMopgsm(0);
		}

		JFileChooser fileChooser = new FileChooserOverwrite();
		fileChooser.setDialogTitle(Lang.get("pk_dlg_save"));

		if (WindowManager.getInstance().currentDirectory != null)
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));

		if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {

			DataOutputStream out = null;
			try {
				WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
				out = new DataOutputStream(new FileOutputStream(fileChooser.getSelectedFile()));
				// writeBytes keeps only the low byte of each char of the version string, and the
				// zero byte after it marks where the string ends.
				byte[] header = new byte[4];
				header[0] = 0x50;
				header[1] = 0x43;
				header[2] = 0x4D;
				header[3] = 0x53;
				out.write(header);
				out.writeBytes(Main.VERSION);
				out.writeByte(0);
				
				// Flag bits tell a reader which optional sections follow; BitSet bit 0 is the
				// lowest bit of byte 0, so bits 0, 2, 3 and 4 give 0x1D (29), and adding bit 1
				// gives 0x1F (31).
				BitSet bity1 = new BitSet(8);
				bity1.set(0);
				if(master.kodySerwisowe.zapisz_do_pliku && master.currentTryb == 0)
					bity1.set(1);
				bity1.set(2);
				bity1.set(3);
				bity1.set(4);
				
				out.writeByte((byte) master.currentTryb);
				
				// toByteArray is empty only when no bit is set; bit 0 is always set here, so
				// element 0 exists.
				if(bity1.toByteArray().length != 0)
					out.writeByte(bity1.toByteArray()[0]);
				else
					out.writeByte(0);
				
				out.writeByte(0);
				out.writeByte(0);
				
				// Each image section is its size as a big-endian int, followed by every byte page
				// by page; mode 0 writes both sizes before either body.
				if (master.currentTryb == 0) {
					out.writeInt(settings.eeprom.getSize());
					out.writeInt(settings.eeprom_ll.getSize());
					for (int i = 0; i < settings.eeprom.getPages(); i++) {
						for (int j = 0; j < settings.eeprom.getPageSize(); j++) {
							out.writeByte(settings.eeprom.get_byte(i, j));
						}
					}
					for (int i = 0; i < settings.eeprom_ll.getPages(); i++) {
						for (int j = 0; j < settings.eeprom_ll.getPageSize(); j++) {
							out.writeByte(settings.eeprom_ll.get_byte(i, j));
						}
					}
				} else if (master.currentTryb == 1 || master.currentTryb == 2) {
					out.writeInt(settings.eeprom_sl.getSize());
					for (int i = 0; i < settings.eeprom_sl.getPages(); i++) {
						for (int j = 0; j < settings.eeprom_sl.getPageSize(); j++) {
							out.writeByte(settings.eeprom_sl.get_byte(i, j));
						}
					}
				}

				if (master.currentTryb == 0 || master.currentTryb == 1 || master.currentTryb == 2) {
					out.writeInt(settings.eeprom_rf.getSize());
					for (int i = 0; i < settings.eeprom_rf.getPages(); i++) {
						for (int j = 0; j < settings.eeprom_rf.getPageSize(); j++) {
							out.writeByte(settings.eeprom_rf.get_byte(i, j));
						}
					}
				}
				
				// Writes the count, then one 13-byte record per service code: adres, kanal and kod
				// as ints, with ext_addr as a single byte between kanal and kod.
				if(master.currentTryb == 0 && bity1.get(1) == true) {
					
					List<MasterSettings.KodySerwisowe.KodSerwisowy> kody = master.kodySerwisowe.getAll();
					
					out.writeInt(kody.size());
					
					for(int i = 0; i<kody.size(); i++) {
						MasterSettings.KodySerwisowe.KodSerwisowy k = kody.get(i);
						out.writeInt(k.adres);
						out.writeInt(k.kanal);
						out.writeByte(k.ext_addr);
						out.writeInt(k.kod);
					}
					
				}

				if (bity1.get(2) == true) {
					out.writeInt(settings.eeprom_opgsm.getSize());
					for (int i = 0; i < settings.eeprom_opgsm.getPages(); i++) {
						for (int j = 0; j < settings.eeprom_opgsm.getPageSize(); j++) {
							out.writeByte(settings.eeprom_opgsm.get_byte(i, j));
						}
					}
				}
				
				// The address table is written row by row as shorts with no length prefix, so a
				// reader must already know its dimensions.
				if (bity1.get(3) == true) {
					short [][] adr = settings.masterAdresy.getRaw();
					for(int i = 0; i < adr.length; i++) {
						for(int j = 0;j < adr[i].length; j++) {
							out.writeShort(adr[i][j]);
						}
					}
				}
				
				if (bity1.get(4) == true) {
					// Appends the bytes from portierniaMasterSlaveSettings, then the STRONA page
					// of the image that setEEPROMportiernia returns.
					out.write(settings.portierniaMasterSlaveSettings.getBytesForFileSave());
					byte[] pageOgolnePortiernia = settings.setEEPROMportiernia().get_page(UstawieniaOgolnePortiernia.STRONA);
					out.write(pageOgolnePortiernia);
				}
				
				out.close();

				// Only the bare file name is returned, not its path.
				return fileChooser.getSelectedFile().getName();

			} catch (FileNotFoundException e) {
				Main.alert(Lang.get("pk_err_exc_fnotfound"), Lang.get("err"));
			} catch (IOException e) {
				Main.alert(Lang.get("io_err"), Lang.get("err"));
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}
}
