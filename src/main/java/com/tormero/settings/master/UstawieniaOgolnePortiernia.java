/*
 * Holds seven byte-sized general settings, sets them to defaults on construction, and copies them
 * to and from page 2 of an EEPROM image at fixed offsets 0 to 6.
 */
package com.tormero.settings.master;

import com.tormero.settings.EEPROM;

/*
 * Ustawienia ogólne portierni, trzymane w stronie 2 pamięci portierni
 */
public class UstawieniaOgolnePortiernia {
	public static final int STRONA = 2;

	public byte czas_na_zest_pol, czas_rozmowy, nr_przek, czas_dzwonienia, czas_dzw_przy_odb;
	public byte tryb_wybierania;	//0 - jednoetapowy, 2 - dwuetapowy, 3 - bezpośredni
	public byte wyb2et_nazwa;		//0..3

	public UstawieniaOgolnePortiernia() {
		setDefault();
	}

	public void setDefault() {
		czas_na_zest_pol = 60;
		czas_rozmowy = 90;
		nr_przek = 0;
		czas_dzwonienia = 30;
		czas_dzw_przy_odb = 15;
		// Starts in the two-stage mode, value 2 in the mode list on the field.
		tryb_wybierania = 2;
		wyb2et_nazwa = 0;
	}

	/**
	 * The offsets here must match those in fromEEPROM field for field, or a saved value is read
	 * back into a different setting.
	 */
	public void setEEPROM(EEPROM ee) {
		ee.set_byte(czas_na_zest_pol, STRONA, 0);
		ee.set_byte(czas_rozmowy, STRONA, 1);
		ee.set_byte(nr_przek, STRONA, 2);
		ee.set_byte(czas_dzwonienia, STRONA, 3);
		ee.set_byte(czas_dzw_przy_odb, STRONA, 4);
		ee.set_byte(tryb_wybierania, STRONA, 5);
		ee.set_byte(wyb2et_nazwa, STRONA, 6);
	}

	public void fromEEPROM(EEPROM ee) {
		czas_na_zest_pol = ee.get_byte(STRONA, 0);
		czas_rozmowy = ee.get_byte(STRONA, 1);
		nr_przek = ee.get_byte(STRONA, 2);
		czas_dzwonienia = ee.get_byte(STRONA, 3);
		czas_dzw_przy_odb = ee.get_byte(STRONA, 4);
		tryb_wybierania = ee.get_byte(STRONA, 5);
		wyb2et_nazwa = ee.get_byte(STRONA, 6);
	}
}
