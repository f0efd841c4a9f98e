/*
 * Holds the controller's general settings, 24 five-byte RF key slots and a copy of the service
 * page, and moves them between these fields and an EEPROM image. The constructor derives the door
 * code from the serial number and then applies defaults. setEEPROM and fromEEPROM use the master
 * layout: page 2 with keys from byte 128, plus service page 429. The slave pair writes the same
 * bytes 0-17 to page 0 and the keys to page 507 from byte 3. A key slot counts as empty when all
 * five bytes are zero, so deleting zeroes a slot and adding fills the first zeroed one.
 */
package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.settings.EEPROM;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Ustawienia ogólne centrali (strona 2 pamięci master, strona 0 pamięci slave)
 * oraz tryb serwisowy i licznik godzin (strona 429 pamięci master).
 */
public class UstawieniaOgolne {
	public static final int ILOSC_RF = 24;
	public static final int STRONA = 2;			//strona ustawień ogólnych w pamięci master
	public static final int STRONA_SLAVE = 0;		//strona ustawień ogólnych w pamięci slave
	public static final int STRONA_RF_SLAVE = 507;	//klucze RF w pamięci slave od bajtu 3
	public static final int STRONA_SERWIS = 429;	//tryb serwisowy i licznik godzin

	public byte czas_rozmowy, czas_na_zest_pol, czas_dzwonienia, czas_dzw_przy_odb, nr_przek;
	public byte tryb_wybierania;	//0 - jednoetapowy, 2 - dwuetapowy, 3 - bezpośredni
	public byte wyb2et_nazwa;		//0..3 - budynek, blok, piętro, klatka
	public short kod_otw;			//ogólny kod otwarcia drzwi 0..9999
	/**
	 * Element 0 corresponds to page byte 8, which is why setBit and getBit subtract 8 from the
	 * byte number.
	 */
	private byte[] bajty_konf = new byte[8];	//bajty konfiguracyjne 8-15 (bity flag)
	private byte[][] klucz_rf = new byte[ILOSC_RF][5];
	/**
	 * Until from_page_429 runs this is 256 zero bytes, so the service mode and hour counter read
	 * as 0; after a read it is the array returned by get_page.
	 */
	private byte[] strona429 = new byte[256];	//strona serwisowa, tak jak odczytana z urządzenia

	public UstawieniaOgolne(int serial) {
		// setDefault does not touch kod_otw, so the code computed here survives the defaults that
		// follow.
		regenerateKodOtw(serial);
		setDefault(0);
	}

	public void setDefault(int tryb) {
		czas_rozmowy = 90;
		czas_na_zest_pol = 60;
		czas_dzwonienia = 30;
		czas_dzw_przy_odb = 15;
		nr_przek = 0;
		// Mode 0 gives two-stage dialling (2); any other mode gives single-stage (0).
		tryb_wybierania = (byte) (tryb == 0 ? 2 : 0);
		wyb2et_nazwa = 0;
		for (int i = 0; i < bajty_konf.length; i++)
			bajty_konf[i] = 0;
		for (int i = 0; i < ILOSC_RF; i++)
			deleteKluczRF(i);
	}

	//kod otwarcia bazuje na numerze seryjnym, tak jak kody indywidualne na numerze tablicy
	public void regenerateKodOtw(int serial) {
		long gen = serial;
		// Sum of the squares of the four serial bytes, modulo 10000: serial 0x01020304 gives 1 + 4
		// + 9 + 16 = 30, so kod_otw becomes 30.
		long kod = ((gen >> 24) * (gen >> 24) + ((gen >> 16) & 255) * ((gen >> 16) & 255)
				+ ((gen >> 8) & 255) * ((gen >> 8) & 255) + (gen & 255) * (gen & 255)) % 10000;
		kod_otw = (short) kod;
	}

	public boolean isJednoetapowy() {
		return tryb_wybierania == 0;
	}

	//index - numer bajtu ustawień ogólnych (8-15), bit - numer bitu
	public void setBit(byte index, byte bit, boolean value) {
		// index is the page byte number 8..15 mapped to bajty_konf[index - 8]; setBit(10, 3, true)
		// sets bit 3 of bajty_konf[2], which setBajty writes to page byte 10. Any other index
		// throws ArrayIndexOutOfBoundsException.
		if (value)
			bajty_konf[index - 8] |= (1 << bit);
		else
			bajty_konf[index - 8] &= ~(1 << bit);
	}

	public boolean getBit(byte index, byte bit) {
		return (bajty_konf[index - 8] & (1 << bit)) != 0;
	}

	public byte[] getKluczRF(int pos) {
		// Returns a copy, so changing the result does not alter the stored key.
		return klucz_rf[pos].clone();
	}

	public void setKluczRF(int pos, byte[] b) {
		// Copies exactly five bytes: a shorter array throws and any extra bytes are ignored.
		for (int i = 0; i < 5; i++)
			klucz_rf[pos][i] = b[i];
	}

	public void addKluczRF(byte[] b) throws SettingsException {
		int pos = firstEmptyRF();
		// When all 24 slots hold a key, nothing is written and the exception carries
		// EX_OGOLNE_RF_OVER_MAX.
		if (pos == -1)
			throw new SettingsException(SettingsException.EX_OGOLNE_RF_OVER_MAX, "Brak miejsca na dodanie nowego klucz RFID!");
		setKluczRF(pos, b);
	}

	//zwraca pierwsza wolna komorke RF
	public int firstEmptyRF() {
		for (int i = 0; i < ILOSC_RF; i++)
			if (isRFempty(i)) return i;
		return -1;
	}

	public boolean isRFempty(int pos) {
		for (int i = 0; i < 5; i++)
			if (klucz_rf[pos][i] != 0) return false;
		return true;
	}

	//zwraca listy wszystkich uzywanych kluczy RF, jako byte [] w postaci 5 bajtow
	public List<byte[]> getAllRF() {
		List<byte[]> ret = new ArrayList<byte[]>();
		for (int i = 0; i < ILOSC_RF; i++)
			if (!isRFempty(i)) ret.add(getKluczRF(i));
		return ret;
	}

	public int iloscRF() {
		// Counts by building the full list of non-empty slots.
		return getAllRF().size();
	}

	public int getMaxRfForCurrentTryb() {
		return ILOSC_RF;	//master i slave mieszczą po 24 klucze
	}

	public void deleteKluczRF(int pos) {
		for (int i = 0; i < 5; i++)
			klucz_rf[pos][i] = 0;
	}

	public int getRFindex(byte[] b) {
		for (int i = 0; i < ILOSC_RF; i++)
			if (Arrays.equals(klucz_rf[i], b)) return i;
		return -1;
	}

	public boolean keyRFexists(byte[] b) {
		return getRFindex(b) != -1;
	}

	public String getKluczRFasStr(int pos) {
		if (isRFempty(pos)) return "";
		String ret = "0x";
		for (int i = 0; i < 5; i++)
			ret += String.format("%02x", klucz_rf[pos][i] & 0xFF);
		return ret;
	}

	public String getKluczRFdecStr(int pos) {
		if (isRFempty(pos)) return "";
		byte[] key = klucz_rf[pos];
		// Bytes 1-4 form an unsigned big-endian 32-bit number and byte 0 is ignored: 00 00 00 01
		// 00 gives 256, formatted as "0000000256".
		long number = ((key[1] & 0xFFL) << 24) | ((key[2] & 0xFF) << 16) | ((key[3] & 0xFF) << 8) | (key[4] & 0xFF);
		return new DecimalFormat("0000000000").format(number);
	}

	public byte getTrybSerwis() {
		return strona429[0];
	}

	public void modifyTrybSerwis(byte tryb) {
		strona429[0] = tryb;
	}

	public short getLicznikGodzinSerwis() {
		// The counter is little-endian in bytes 1-2: 0x10 and 0x27 give 0x2710 = 10000. The short
		// cast turns values above 32767 negative.
		return (short) ((strona429[1] & 0xFF) | ((strona429[2] & 0xFF) << 8));
	}

	public void setLicznikGodzinSerwis(short licznik) {
		strona429[1] = (byte) (licznik & 0xFF);
		// Shifting and then masking keeps the high byte correct for negative shorts as well.
		strona429[2] = (byte) ((licznik >> 8) & 0xFF);
	}

	public void from_page_429(EEPROM ee) {
		strona429 = ee.get_page(STRONA_SERWIS);
	}

	public void set_page_429(EEPROM ee) {
		ee.set_page(strona429, STRONA_SERWIS);
	}

	//bajty 0-17 wspólne dla pamięci master (strona 2) i slave (strona 0)
	private void setBajty(EEPROM ee, int page) {
		ee.set_byte(czas_rozmowy, page, 0);
		ee.set_byte(czas_na_zest_pol, page, 1);
		ee.set_byte(czas_dzwonienia, page, 2);
		ee.set_byte(czas_dzw_przy_odb, page, 3);
		ee.set_byte(nr_przek, page, 4);
		ee.set_byte(tryb_wybierania, page, 5);
		ee.set_byte(wyb2et_nazwa, page, 6);
		for (int i = 0; i < bajty_konf.length; i++)
			ee.set_byte(bajty_konf[i], page, 8 + i);
		// The door code occupies bytes 16-17, just after the eight configuration bytes at 8-15.
		ee.setShort(kod_otw, page, 16);
	}

	private void fromBajty(EEPROM ee, int page) {
		czas_rozmowy = ee.get_byte(page, 0);
		czas_na_zest_pol = ee.get_byte(page, 1);
		czas_dzwonienia = ee.get_byte(page, 2);
		czas_dzw_przy_odb = ee.get_byte(page, 3);
		nr_przek = ee.get_byte(page, 4);
		tryb_wybierania = ee.get_byte(page, 5);
		wyb2et_nazwa = ee.get_byte(page, 6);
		for (int i = 0; i < bajty_konf.length; i++)
			bajty_konf[i] = ee.get_byte(page, 8 + i);
		kod_otw = ee.getShort(page, 16);
	}

	private void setKlucze(EEPROM ee, int page, int start) {
		for (int i = 0; i < ILOSC_RF; i++)
			for (int j = 0; j < 5; j++)
				ee.set_byte(klucz_rf[i][j], page, start + i * 5 + j);
	}

	private void fromKlucze(EEPROM ee, int page, int start) {
		for (int i = 0; i < ILOSC_RF; i++)
			for (int j = 0; j < 5; j++)
				klucz_rf[i][j] = ee.get_byte(page, start + i * 5 + j);
	}

	public void setEEPROM(EEPROM ee) {
		setBajty(ee, STRONA);
		setKlucze(ee, STRONA, 128);	//klucze RF 128-247
		set_page_429(ee);
	}

	public void fromEEPROM(EEPROM ee) {
		fromBajty(ee, STRONA);
		fromKlucze(ee, STRONA, 128);
		from_page_429(ee);
	}

	public void setEEPROMslave(EEPROM ee) {
		setBajty(ee, STRONA_SLAVE);
		setKlucze(ee, STRONA_RF_SLAVE, 3);	//bajty 0-2 strony 507 należą do urządzenia
	}

	public void fromEEPROMslave(EEPROM ee) {
		fromBajty(ee, STRONA_SLAVE);
		fromKlucze(ee, STRONA_RF_SLAVE, 3);
	}
}
