/*
 * Keeps two lists of four-byte text codes and moves them to and from an EEPROM image. The first
 * list is keyed by a packed channel/address byte plus nrUnif; the second is keyed by the packed
 * byte alone. Entries enter through add or addBudynek, which check the current mode from
 * MasterSettings, a limit of 15 entries, at most 9 entries sharing the first three bytes, and
 * exact duplicates. setEEPROM and fromEEPROM use page 420 as two tables of fifteen 7-byte slots:
 * the second list at bytes 0–104 and the first at 105–209. A slave table on page 506 is written by
 * setEEPROMslave for one address and channel and merged back by fromEEPROMslave, while copyEEPROM
 * replaces one address's entries directly between two images.
 */
package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.settings.EEPROM;
import com.tormero.settings.MasterSettings;

import java.util.ArrayList;
import java.util.List;

public class ListaABC {
	/**
	 * Entries keyed by packed byte and nrUnif, stored on page 420 from byte 105.
	 */
	List<ListABCmieszkania> abc = new ArrayList<ListABCmieszkania>();
	/**
	 * Entries keyed by packed byte alone, stored on page 420 at bytes 0–104.
	 */
	List<ListABCbudynki> abcoph = new ArrayList<ListABCbudynki>();

	/**
	 * Address goes into the low 6 bits and channel into the top 2; e.g. adres 5, kanal 2 gives 5 |
	 * 128 = 0x85. Only channels 0–3 survive the byte cast.
	 */
	public static byte generateNrAdrOPH4(byte adres, byte kanal) {
		return (byte) ((adres & 0x3F) | (kanal << 6));
	}
	
	/**
	 * '-' is accepted because it marks "no letter" in the fourth text byte.
	 */
	public static boolean isLitera(byte litera) {
		if((litera >= 'A' && litera <= 'Z') || (litera >= 'a' && litera <= 'z') || litera == '-') return true;
		return false;
	}
	
	public static boolean isCyfra(byte cyfra) {
		// The byte widens to an int code point, so only ASCII '0'–'9' pass and negative bytes
		// never do.
		return Character.isDigit(cyfra);
	}
	
	public static byte toUpper(byte litera) {
		char lit = (char) litera;
		lit = Character.toUpperCase(lit);
		return (byte) lit;
	}
	
	// mieszkania
	public void setDefault() {
		// Only the lists are cleared; an image changes only when setEEPROM is called.
		abc.clear();
		abcoph.clear();
	}

	public void add(byte kanAdrOph4, short nrUnif, byte text1, byte text2,
			byte text3, byte text4) throws SettingsException {
		// The checks run in a fixed order, so the first failing rule decides the exception type
		// that fromEEPROMslave later groups messages by.
		if(MasterSettings.getMasterInstance().currentTryb == 2) throw new SettingsException(SettingsException.EX_ABC_NOT_SUPPORTED, Lang.get("master_abc_255"));
		if (abc.size() >= 15)
			throw new SettingsException(SettingsException.EX_ABC_OVER_MAX, Lang.get("master_abc_max"));
		// With nine entries already sharing the first three bytes (same number, different fourth
		// byte), a tenth is refused.
		if(this.iloscWpisow(text1,text2,text3) >= 9) throw new SettingsException(SettingsException.EX_ABC_OVER_MAX_SINGLE_NUMBER, Lang.get("master_abc_nrmax"));
		if(this.isUsed(text1, text2, text3, text4)) throw new SettingsException(SettingsException.EX_ABC_ALREADY_USED, Lang.get("master_abc_used"));
		// setAbcText upper-cases the fourth byte when storing it.
		ListABCmieszkania list = new ListABCmieszkania(kanAdrOph4, nrUnif);
		list.setAbcText(text1, text2, text3, text4);
		abc.add(list);
	}
	
	/**
	 * Turns a code such as "12A" or "7" into four bytes: res[3] holds the letter or '-', and the
	 * digits end at res[2], with unused leading positions left 0.
	 */
	public void add(byte kanAdrOph4, short nrUnif, String abc) throws SettingsException {
		if(MasterSettings.getMasterInstance().currentTryb == 2) throw new SettingsException(SettingsException.EX_ABC_NOT_SUPPORTED, Lang.get("master_abc_255"));
		
		// getBytes uses the platform default charset; a string of exactly four bytes is passed on
		// unchanged, without the letter and digit checks below.
		byte[] bytes = abc.getBytes();
		if(bytes.length == 4) {
			this.add(kanAdrOph4, nrUnif, bytes[0],bytes[1],bytes[2],bytes[3]);
		} else {
			try {
				byte[] res = new byte[4];
				int start;
				res[0] = 0; res[1] = 0; res[2] = 0; res[3] = '-';
				// A trailing letter goes to res[3] and digits fill from res[2] backwards; a
				// trailing digit goes to res[2] and leaves res[3] as '-'. An empty string fails
				// here with an index error.
				if(isLitera(bytes[bytes.length - 1])) { res[3] = bytes[bytes.length - 1]; start = 2;} else if(isCyfra(bytes[bytes.length - 1])) {res[2] = bytes[bytes.length - 1]; start = 1;} else throw new SettingsException(SettingsException.EX_ABC_ADDING, Lang.get("master_abc_value"));
				// Walks backwards from the second-to-last character while slots and characters
				// remain; e.g. "12A" gives {0,'1','2','A'} and "7" gives {0,0,'7','-'}. Only the
				// last three digits are read, so "12345" yields {'3','4','5','-'}.
				for(int i= start, odejmowanie = 2; i >=0 && (bytes.length - odejmowanie) >= 0; i--, odejmowanie++) {
					if(!isCyfra(bytes[bytes.length - odejmowanie])) throw new SettingsException(SettingsException.EX_ABC_ADDING, Lang.get("master_abc_value"));
					res[i] = bytes[bytes.length - odejmowanie];
				}				
				this.add(kanAdrOph4, nrUnif, res[0], res[1], res[2], res[3]);
			} catch (Exception e) {
				if(e instanceof SettingsException) throw((SettingsException)e);
				else throw new SettingsException(SettingsException.EX_ABC_ADDING, Lang.get("master_abc_value"));		
			}
		}
	}
	
	/**
	 * Counts entries equal in the first three bytes regardless of the fourth; add uses the count
	 * to cap one number at nine variants.
	 */
	public int iloscWpisow(byte text1, byte text2, byte text3) {
		ListABCmieszkania list;
		int wpisow = 0;
		for(int i=0; i < abc.size(); i++) {
			list = get((short)i);
			if(list.abc_text1 == text1 && list.abc_text2 == text2 &&
					list.abc_text3 == text3) { 
				wpisow++;
			}
		}
		return wpisow;
		
	}
	
	public boolean isUsed(byte text1, byte text2, byte text3, byte text4) {
		ListABCmieszkania list;
		for(int i=0; i < abc.size(); i++) {
			list = get((short)i);
			if(list.abc_text1 == text1 && list.abc_text2 == text2 &&
					list.abc_text3 == text3 && list.abc_text4 == text4)
					return true;
			
		}
		return false;
	}

	public boolean isMember(byte kanAdrOph4, short nrUnif) {
		if (getBy(kanAdrOph4, nrUnif) != null)
			return true;
		return false;
	}

	/**
	 * The short index widens to int; an index outside the list throws IndexOutOfBoundsException.
	 */
	public ListABCmieszkania get(short n) {
		return abc.get(n);
	}

	/**
	 * Matches the whole packed byte (channel and address) and nrUnif, returning the first hit or
	 * null.
	 */
	public ListABCmieszkania getBy(byte kanAdrOph4, short nrUnif) {
		for (int i = 0; i < abc.size(); i++) {
			if (this.get((short) i).getKanAdrOPH4() == kanAdrOph4
					&& this.get((short) i).numer_unifonu == nrUnif)
				return this.get((short) i);
		}
		return null;

	}

	public void delete(short n) {
		// The short widens to int, so List.remove(int) removes by position, not by value.
		abc.remove(n);
	}

	/**
	 * Removes only the first match; add checks text duplicates, not key duplicates.
	 */
	public void deleteBy(byte kanAdrOph4, short nrUnif) {
		for (int i = 0; i < abc.size(); i++) {
			if (this.get((short) i).getKanAdrOPH4() == kanAdrOph4
					&& this.get((short) i).numer_unifonu == nrUnif) {
				this.delete((short) i);
				break;
			}
		}
	}
		
	// Budynki
	public void addBudynek(byte kanAdrOph4, byte text1, byte text2,
			byte text3, byte text4) throws SettingsException {
		// Same checks in the same order as add, but on the second list; here modes 1 and 2 both
		// refuse entries.
		if(MasterSettings.getMasterInstance().currentTryb == 1 || MasterSettings.getMasterInstance().currentTryb == 2) throw new SettingsException(SettingsException.EX_ABC_NOT_SUPPORTED, Lang.get("master_abc_budynki"));
		if (abcoph.size() >= 15)
			throw new SettingsException(SettingsException.EX_ABC_OVER_MAX, Lang.get("master_abc_max"));
		if(this.iloscWpisowBudynek(text1,text2,text3) >= 9) throw new SettingsException(SettingsException.EX_ABC_OVER_MAX_SINGLE_NUMBER, Lang.get("master_abc_nrmax"));
		if(this.isUsedBudynek(text1, text2, text3, text4)) throw new SettingsException(SettingsException.EX_ABC_ALREADY_USED, Lang.get("master_abc_used"));
		// The constructor fixes nrUnif at 0 for these entries.
		ListABCbudynki list = new ListABCbudynki(kanAdrOph4);
		list.setAbcText(text1, text2, text3, text4);
		abcoph.add(list);
	}
	
	/**
	 * Parses the string exactly like add(byte, short, String); e.g. "5B" gives {0,0,'5','B'}.
	 */
	public void addBudynek(byte kanAdrOph4, String abc) throws SettingsException {
		if(MasterSettings.getMasterInstance().currentTryb == 1 || MasterSettings.getMasterInstance().currentTryb == 2) throw new SettingsException(SettingsException.EX_ABC_NOT_SUPPORTED, Lang.get("master_abc_budynki"));
		byte[] bytes = abc.getBytes();
		if(bytes.length == 4) {
			this.addBudynek(kanAdrOph4, bytes[0],bytes[1],bytes[2],bytes[3]);
		} else {
			try {
				byte[] res = new byte[4];
				int start;
				res[0] = 0; res[1] = 0; res[2] = 0; res[3] = '-';
				if(isLitera(bytes[bytes.length - 1])) { res[3] = bytes[bytes.length - 1]; start = 2;} else if(isCyfra(bytes[bytes.length - 1])) {res[2] = bytes[bytes.length - 1]; start = 1;} else throw new SettingsException(SettingsException.EX_ABC_ADDING, Lang.get("master_abc_value"));
				for(int i= start, odejmowanie = 2; i >=0 && (bytes.length - odejmowanie) >= 0; i--, odejmowanie++) {
					if(!isCyfra((bytes[bytes.length - odejmowanie]))) throw new SettingsException(SettingsException.EX_ABC_ADDING, Lang.get("master_abc_value"));
					res[i] = bytes[bytes.length - odejmowanie];
				}
				this.addBudynek(kanAdrOph4, res[0], res[1], res[2], res[3]);
			} catch (Exception e) {
				if(e instanceof SettingsException) throw((SettingsException)e);
				else throw new SettingsException(SettingsException.EX_ABC_ADDING, Lang.get("master_abc_value"));
			}
		}
	}
	
	public int iloscWpisowBudynek(byte text1, byte text2, byte text3) {
		ListABCbudynki list;
		int wpisow = 0;
		for(int i=0; i < abcoph.size(); i++) {
			list = getBudynek((short)i);
			if(list.abc_text1 == text1 && list.abc_text2 == text2 &&
					list.abc_text3 == text3) { 
				wpisow++;
			}
		}
		return wpisow;
	}
	
	public boolean isUsedBudynek(byte text1, byte text2, byte text3, byte text4) {
		ListABCbudynki list;
		for(int i=0; i < abcoph.size(); i++) {
			list = getBudynek((short)i);
			if(list.abc_text1 == text1 && list.abc_text2 == text2 &&
					list.abc_text3 == text3 && list.abc_text4 == text4)
					return true;
			
		}
		return false;
	}

	public boolean isMemberBudynek(byte kanAdrOph4) {
		if (getBudynekBy(kanAdrOph4) != null)
			return true;
		return false;
	}

	public ListABCbudynki getBudynek(short n) {
		return abcoph.get(n);
	}

	/**
	 * Matches on the whole packed byte, so the same address on another channel is a separate
	 * entry.
	 */
	public ListABCbudynki getBudynekBy(byte kanAdrOph4) {
		for (int i = 0; i < abcoph.size(); i++) {
			if (this.getBudynek((short) i).getKanAdrOPH4() == kanAdrOph4)
				return this.getBudynek((short) i);
		}
		return null;

	}

	public void deleteBudynek(short n) {
		abcoph.remove(n);
	}

	public void deleteBudynekBy(byte kanAdrOph4) {
		for (int i = 0; i < abcoph.size(); i++) {
			if (this.getBudynek((short) i).getKanAdrOPH4() == kanAdrOph4) {
				this.deleteBudynek((short) i);
				break;
			}
		}
	}

	public void setEEPROM(EEPROM ee, List<Integer> adresy) {
		// Zeroing page 420 first makes entries removed from the lists vanish from the image.
		ee.fill_page((byte) 0, 420);
		// Each entry goes to the slot equal to its list index. When adresy is given, unlisted
		// entries are skipped and their slots stay zero; fromEEPROM later skips those gaps.
		for (int i = 0; i < abc.size(); i++) {
			if (adresy == null) {
				abc.get(i).setEEPROM(ee, i);
			} else {
				// getAdrOPH4 drops the channel bits, so every channel of a listed address is
				// written.
				if (adresy.contains((int) abc.get(i).getAdrOPH4()))
					abc.get(i).setEEPROM(ee, i);
			}
		}
		for (int i = 0; i < abcoph.size(); i++) {
			if (adresy == null) {
				abcoph.get(i).setEEPROM(ee, i);
			} else {
				if (adresy.contains((int) abcoph.get(i).getAdrOPH4()))
					abcoph.get(i).setEEPROM(ee, i);
			}
		}
	}

	// ========== WSPOLNE ==========
	private static boolean haveByte(EEPROM ee, int index, boolean oph) {
		// A slot counts as used when its packed byte is non-zero. oph selects the table at byte 0,
		// otherwise the one at 105, so an entry with address 0 on channel 0 reads as empty.
		int bajt;
		if (oph) {
			bajt = 0 + index * 7;
		} else {
			bajt = 105 + index * 7;
		}
		byte kanadr = ee.get_byte(420, bajt);
		if (kanadr != 0) {
			return true;
		}
		return false;
	}
	
	private static boolean haveSlave(EEPROM ee, int index) {
		// Slave slots hold 0 in their first byte, so use is judged by the nrUnif short at offset
		// 1; a non-zero test gives the same answer in either byte order.
		int bajt = index * 7;
		short kanadr = ee.getShort(506, bajt + 1);
		if (kanadr != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds both lists in slot order and skips empty slots, so after a gapped write, entries
	 * move to lower list indexes.
	 */
	public void fromEEPROM(EEPROM ee) {
		abc.clear();
		abcoph.clear();

		for (int i = 0; i < 15; i++) {
			if (haveByte(ee, i, false)) {
				ListABCmieszkania list = new ListABCmieszkania();
				list.fromEEPROM(ee, i);
				abc.add(list);
			}
		}

		for (int i = 0; i < 15; i++) {
			if (haveByte(ee, i, true)) {
				ListABCbudynki list = new ListABCbudynki();
				list.fromEEPROM(ee, i);
				abcoph.add(list);
			}
		}
	}

	// ======================================================
	// ONLINE slave

	public void setEEPROMslave(EEPROM ee, byte adres, byte kanal,
			UstawieniaIndywidualne ui) {
		// In mode 2, page 506 is left untouched, not even cleared.
		if(MasterSettings.getMasterInstance().currentTryb == 2) return;
		byte kanAdrOph4 = generateNrAdrOPH4(adres, kanal);

		// Selected entries fill slave slots from 0 in order, so unlike setEEPROM this table has no
		// gaps.
		ee.fill_page((byte) 0, 506);
		int index = 0;
		for (int i = 0; i < abc.size(); i++) {
			boolean ustaw = false;
			// An entry is taken when its packed byte matches exactly. It is also taken when it has
			// the same address on another channel and ui's setting for this address and nrUnif
			// (cut to a byte) reports isDuplicated for the requested channel.
			if (kanAdrOph4 == abc.get(i).getKanAdrOPH4()) {
				ustaw = true;
			} else {
				UstawieniaIndywidualne.UstIndywidualne u = ui.getByUnif(adres,
						(byte) abc.get(i).numer_unifonu);
				if (u != null) {
					if (abc.get(i).getAdrOPH4() == adres)
						if (u.isDuplicated(kanal))
							ustaw = true;
				}
			}
			if (ustaw) {
				Main.debug("Ustawiam liste ABC dla unifonu: " + abc.get(i).numer_unifonu);
				abc.get(i).setEEPROMslave(ee, index);
				index++;
			}
		}
	}

	/**
	 * Merges page 506 into the first list under one packed byte. With is_one_channel false, both
	 * lists are emptied first; otherwise only first-list entries with this packed byte are
	 * removed, so other channels survive. Returns null when no add failed, or else the distinct
	 * error messages joined by ", ".
	 */
	public String fromEEPROMslave(EEPROM ee, byte kanAdrOph4, boolean is_one_channel) {
		Main.debug("ListaABC fromEEPROMslave start: ilosc=" + abc.size());
		List<ListABCmieszkania> toDelete = new ArrayList<ListABCmieszkania>();
		if(!is_one_channel) {
			abc.clear();
			abcoph.clear();
		} else {
			for(int i=0; i< abc.size(); i++) {
				ListABCmieszkania list = abc.get(i);
				if(kanAdrOph4 == list.getKanAdrOPH4()) toDelete.add(list);
			}
		}
		// toDelete is empty when both lists were cleared, so this step then does nothing.
		abc.removeAll(toDelete);
		Main.debug("ListaABC fromEEPROMslave po usuwaniu: ilosc=" + abc.size());

		short nrUnif;
		byte text1;
		byte text2;
		byte text3;
		byte text4;
		// The removal above has already happened when mode 2 returns here, so those entries are
		// gone and nothing is read back.
		if(MasterSettings.getMasterInstance().currentTryb == 2) return null;
		String ret=null;
		boolean can_add = false;
		// One flag per reported error type, so the over-max, per-number and already-used messages
		// each appear at most once however many slots fail.
		boolean b_abc[] = new boolean[3];
		for(int i=0; i< b_abc.length; i++) b_abc[i] = false;
		for (int i = 0; i < 15; i++) {
			if (haveSlave(ee, i)) {
				int bajt = i * 7;
				// Slave slot layout: byte 0 unused, nrUnif big-endian at +1, text bytes at +3..+6.
				nrUnif = ee.getShortBigEndian(506, bajt + 1);
				text1 = ee.get_byte(506, bajt+3);
				text2 = ee.get_byte(506, bajt+4);
				text3 = ee.get_byte(506, bajt+5);
				text4 = ee.get_byte(506, bajt+6);
				// '!' in the image stands for '-', meaning no letter.
				if(text4 == '!') text4 = '-';
				try {
					// A slot holding byte 3 in any text position is skipped without a message.
					if(text1 != 3 && text2 != 3 &&
							text3 != 3 && text4 != 3) {
						// Every slot becomes an entry under the caller's packed byte and passes
						// all add checks; e.g. if the 15-entry limit stops the third and fifth
						// slots, its message is reported once.
						this.add(kanAdrOph4, nrUnif, text1, text2, text3, text4);
					}
				} catch(SettingsException e) {
					can_add = false;
					if(e.getType() == SettingsException.EX_ABC_OVER_MAX && !b_abc[0]) { can_add = true; b_abc[0] = true; }
					if(e.getType() == SettingsException.EX_ABC_OVER_MAX_SINGLE_NUMBER && !b_abc[1]) { can_add = true; b_abc[1] = true; }
					if(e.getType() == SettingsException.EX_ABC_ALREADY_USED && !b_abc[2]) { can_add = true; b_abc[2] = true; }
					if(can_add) {
						if(ret == null) ret = new String(e.getMessage());
						else ret = ret + ", " + e.getMessage();
					}
				}
			}
		}
		Main.debug("ListaABC fromEEPROMslave koniec: ilosc=" + abc.size());
		return ret;
	}
	
	/**
	 * Rewrites target's first-list table so the entries for one address and channel come from ee:
	 * from ee's page 420 when isMaster, otherwise from ee's slave table on page 506. Target's
	 * other entries are kept, in slot order, ahead of the copied ones.
	 */
	public static void copyEEPROM(EEPROM ee, EEPROM target, int adres, int kanal, boolean isMaster) throws SettingsException {
		// wczytaj oryginalne abc
		List<ListABCmieszkania> abcTarget = new ArrayList<ListABCmieszkania>();
		for (int i = 0; i < 15; i++) {
			if (haveByte(target, i, false)) {
				ListABCmieszkania list = new ListABCmieszkania();
				list.fromEEPROM(target, i);
				abcTarget.add(list);
			}
		}
		// usun abc adresu ktory kopiujemy
		for(int i=0; i< abcTarget.size(); i++) {
			// Address and channel are compared separately against adres and kanal cast to byte.
			if(abcTarget.get(i).getAdrOPH4() == (byte)adres && abcTarget.get(i).getChannel() == (byte)kanal) {
				abcTarget.remove(i);
				// Steps back so the element shifted into position i is not skipped.
				i--;
			}
		}
		// jesli konfiguratura master to dodaj abc z eeprom master
		if(isMaster) {
			List<ListABCmieszkania> abcEE = new ArrayList<ListABCmieszkania>();
			for (int i = 0; i < 15; i++) {
				if (haveByte(ee, i, false)) {
					ListABCmieszkania list = new ListABCmieszkania();
					list.fromEEPROM(ee, i);
					abcEE.add(list);
				}
			}
			for(int i=0; i< abcEE.size(); i++) {
				if(abcEE.get(i).getAdrOPH4() == (byte)adres && abcEE.get(i).getChannel() == (byte)kanal) {
					abcTarget.add(abcEE.get(i));
				}
			}
		} else {
		// jesli konfiguratura slave to dodaj abc z eeprom slave
			int bajt;
			short nrUnif;
			byte text1;
			byte text2;
			byte text3;
			byte text4;
			for (int i = 0; i < 15; i++) {
				if (haveSlave(ee,i)) {
					bajt = i * 7;
					nrUnif = ee.getShortBigEndian(506, bajt + 1);
					text1 = ee.get_byte(506, bajt+3);
					text2 = ee.get_byte(506, bajt+4);
					text3 = ee.get_byte(506, bajt+5);
					text4 = ee.get_byte(506, bajt+6);
					if(text4 == '!') text4 = '-';
					if(text1 != 3 && text2 != 3 &&
							text3 != 3 && text4 != 3) {
						// Slave slots carry no address byte, so the packed byte is built from
						// adres and kanal.
						ListABCmieszkania list = new ListABCmieszkania(generateNrAdrOPH4((byte)adres, (byte)kanal), nrUnif);
						list.setAbcText(text1, text2, text3, text4);
						abcTarget.add(list);
					}
				}
			}
		}
		// Checked before target is changed, so an overflow leaves target as it was.
		if(abcTarget.size() > 15) throw new SettingsException(SettingsException.EX_ABC_OVER_MAX, Lang.get("master_abc_max"));
		// Clears the whole first-list table so that slots beyond the new count end up empty.
		for (int i = 105; i < 105 + 15 * 7; i++) target.set_byte((byte) 0, 420, i);	// budynki (bajty 0-104) zostaja
		for (int i = 0; i < abcTarget.size(); i++) {
			abcTarget.get(i).setEEPROM(target, i);
		}
	}
	
	/**
	 * Entry of the first list; on page 420 each 7-byte slot holds the packed byte, nrUnif
	 * big-endian, then the four text bytes.
	 */
	public static class ListABCmieszkania {
		/**
		 * Address in the low 6 bits and channel in the top 2, as made by generateNrAdrOPH4.
		 */
		byte kan_adr_oph4;
		public short numer_unifonu;
		public byte abc_text1;
		public byte abc_text2;
		public byte abc_text3;
		public byte abc_text4;

		public ListABCmieszkania() {
		}

		public ListABCmieszkania(byte kanAdrOph4, short nrUnif) {
			this.kan_adr_oph4 = kanAdrOph4;
			this.numer_unifonu = nrUnif;
		}

		public byte getAdrOPH4() {
			return (byte) ((byte) (kan_adr_oph4 & 0x3F) & 0xFF);
		}

		public byte getChannel() {
			// The byte is sign-extended to int, but masking with 0xC0 keeps only bits 6–7, so the
			// result is 0–3; e.g. 0x85 gives 0x80 >> 6 = 2.
			return (byte) (((kan_adr_oph4 & 0xC0) >> 6) & 0xFF);
		}

		public void setAdresKanalOPH4(byte adres, byte kanal) {
			this.kan_adr_oph4 = (byte) ((adres & 0x3F) | (kanal << 6));
		}

		public byte getKanAdrOPH4() {
			return kan_adr_oph4;
		}

		public void setAbcText(byte text1, byte text2, byte text3, byte text4) {
			this.abc_text1 = text1;
			this.abc_text2 = text2;
			this.abc_text3 = text3;
			this.abc_text4 = toUpper(text4);
		}

		/**
		 * A 0 in the first three bytes or a '-' in the fourth counts as absent and is dropped via
		 * an 'x' placeholder; e.g. {0,'1','2','A'} becomes "x12A", then "12A".
		 */
		public String getAbcText() {
			byte[] chars = new byte[4];
			chars[0] = 'x';
			chars[1] = 'x';
			chars[2] = 'x';
			chars[3] = 'x';
			if(abc_text1 != 0) chars[0] = abc_text1;
			if(abc_text2 != 0) chars[1] = abc_text2;
			if(abc_text3 != 0) chars[2] = abc_text3;
			if(abc_text4 != '-') chars[3] = abc_text4;
			
			String s = new String(chars);
			s=s.replace("x", "");
			return s;
		}

		/**
		 * Raw bytes are written first; then 0 text bytes are overwritten with '0' and a '-' fourth
		 * byte with '!'.
		 */
		public void setEEPROM(EEPROM ee, int nrTab) {

			int bajt = 105 + nrTab * 7;
			ee.set_byte(this.kan_adr_oph4, 420, bajt);
			ee.setShortBigEndian(this.numer_unifonu, 420, bajt + 1);
			ee.set_byte(this.abc_text1, 420, bajt + 3);
			ee.set_byte(this.abc_text2, 420, bajt + 4);
			ee.set_byte(this.abc_text3, 420, bajt + 5);
			ee.set_byte(this.abc_text4, 420, bajt + 6);
			if(this.abc_text1 == 0) ee.set_byte((byte) '0', 420, bajt + 3);
			if(this.abc_text2 == 0) ee.set_byte((byte) '0', 420, bajt + 4);
			if(this.abc_text3 == 0) ee.set_byte((byte) '0', 420, bajt + 5);
			if(this.abc_text4 == '-') ee.set_byte((byte) '!', 420, bajt + 6);
		}
		
		/**
		 * Reverses setEEPROM, but only '!' is mapped back to '-'; a '0' written for an empty
		 * position stays '0'.
		 */
		public void fromEEPROM(EEPROM ee, int nrTab) {

			int bajt = 105 + nrTab * 7;
			this.kan_adr_oph4 = ee.get_byte(420, bajt);
			this.numer_unifonu = ee.getShortBigEndian(420, bajt + 1);
			this.abc_text1 = ee.get_byte(420, bajt + 3);
			this.abc_text2 = ee.get_byte(420, bajt + 4);
			this.abc_text3 = ee.get_byte(420, bajt + 5);
			this.abc_text4 = ee.get_byte(420, bajt + 6);
			if(this.abc_text4 == '!') this.abc_text4 = '-';
		}

		/**
		 * The first byte is written as 0 because the slave table stores no address, and haveSlave
		 * relies on nrUnif instead.
		 */
		public void setEEPROMslave(EEPROM ee, int nrTab) {
			int bajt = 0 + nrTab * 7;
			ee.set_byte((byte)0, 506, bajt);
			ee.setShortBigEndian(this.numer_unifonu, 506, bajt + 1);
			ee.set_byte(this.abc_text1, 506, bajt + 3);
			ee.set_byte(this.abc_text2, 506, bajt + 4);
			ee.set_byte(this.abc_text3, 506, bajt + 5);
			ee.set_byte(this.abc_text4, 506, bajt + 6);
			if(this.abc_text1 == 0) ee.set_byte((byte) '0', 506, bajt + 3);
			if(this.abc_text2 == 0) ee.set_byte((byte) '0', 506, bajt + 4);
			if(this.abc_text3 == 0) ee.set_byte((byte) '0', 506, bajt + 5);
			if(this.abc_text4 == '-') ee.set_byte((byte) '!', 506, bajt + 6);
		}
	}
	
	/**
	 * Entry of the second list, a non-static inner class, so each instance needs an enclosing
	 * ListaABC. Its slots start at byte 0 of page 420.
	 */
	public class ListABCbudynki {
		byte kan_adr_oph4;
		/**
		 * The keyed constructor leaves this at 0; only fromEEPROM sets another value.
		 */
		short numer_unifonu;
		public byte abc_text1;
		public byte abc_text2;
		public byte abc_text3;
		public byte abc_text4;

		public ListABCbudynki() {
		}
		
		public ListABCbudynki(byte kanAdrOph4) {
			this.numer_unifonu = 0;
			this.kan_adr_oph4 = kanAdrOph4;
		}
		
		public byte getAdrOPH4() {
			return (byte) ((byte) (kan_adr_oph4 & 0x3F) & 0xFF);
		}

		public byte getChannel() {
			return (byte) (((kan_adr_oph4 & 0xC0) >> 6) & 0xFF);
		}

		public void setAdresKanalOPH4(byte adres, byte kanal) {
			this.kan_adr_oph4 = (byte) ((adres & 0x3F) | (kanal << 6));
		}

		public byte getKanAdrOPH4() {
			return kan_adr_oph4;
		}

		public void setAbcText(byte text1, byte text2, byte text3, byte text4) {
			this.abc_text1 = text1;
			this.abc_text2 = text2;
			this.abc_text3 = text3;
			this.abc_text4 = toUpper(text4);
		}

		public String getAbcText() {
			byte[] chars = new byte[4];
			chars[0] = 'x';
			chars[1] = 'x';
			chars[2] = 'x';
			chars[3] = 'x';
			if(abc_text1 != 0) chars[0] = abc_text1;
			if(abc_text2 != 0) chars[1] = abc_text2;
			if(abc_text3 != 0) chars[2] = abc_text3;
			if(abc_text4 != '-') chars[3] = abc_text4;
			
			String s = new String(chars);
			s=s.replace("x", "");
			return s;
		}

		public void setEEPROM(EEPROM ee, int nrTab) {

			int bajt = 0 + nrTab * 7;
			ee.set_byte(this.kan_adr_oph4, 420, bajt);
			// Written with setShort rather than the big-endian form the first list uses, and read
			// back the same way in fromEEPROM.
			ee.setShort(this.numer_unifonu, 420, bajt + 1);
			ee.set_byte(this.abc_text1, 420, bajt + 3);
			ee.set_byte(this.abc_text2, 420, bajt + 4);
			ee.set_byte(this.abc_text3, 420, bajt + 5);
			ee.set_byte(this.abc_text4, 420, bajt + 6);
			if(this.abc_text1 == 0) ee.set_byte((byte) '0', 420, bajt + 3);
			if(this.abc_text2 == 0) ee.set_byte((byte) '0', 420, bajt + 4);
			if(this.abc_text3 == 0) ee.set_byte((byte) '0', 420, bajt + 5);
			if(this.abc_text4 == '-') ee.set_byte((byte) '!', 420, bajt + 6);
		}
		
		public void fromEEPROM(EEPROM ee, int nrTab) {

			int bajt = 0 + nrTab * 7;
			this.kan_adr_oph4 = ee.get_byte(420, bajt);
			this.numer_unifonu = ee.getShort(420, bajt + 1);
			this.abc_text1 = ee.get_byte(420, bajt + 3);
			this.abc_text2 = ee.get_byte(420, bajt + 4);
			this.abc_text3 = ee.get_byte(420, bajt + 5);
			this.abc_text4 = ee.get_byte(420, bajt + 6);
			if(this.abc_text4 == '!') this.abc_text4 = '-';
		}
		
		
	}
}
