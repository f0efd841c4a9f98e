/*
 * Checks how settings are laid out in the EEPROM images and read back from them. This covers
 * master general settings on pages 2 and 429, slave settings on pages 0 and 507, the concierge
 * page 2, the locator list image, handling of several Settings instances, and copying one
 * channel's data between images. Each test gets a cleared main Settings in mode 0. Round trips
 * snapshot the memory with get_memory, clear the settings, restore with set_memory and reread, so
 * only what was stored can come back.
 */
package com.tormero.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tormero.connection.SystemProgramming.ConnectedPanel;
import com.tormero.connection.SystemProgramming.EEPROMpanel;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.settings.master.ListaABC;
import com.tormero.settings.master.UstawieniaIndywidualne;
import com.tormero.settings.master.UstawieniaIndywidualne.UstIndywidualne;
import com.tormero.settings.master.UstawieniaOgolne;
import com.tormero.settings.master.ZakresyUnifonow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Układy pamięci: ustawienia ogólne (master i slave), portiernia, lista lokatorów. */
public class UkladyEEPROMTest {
	/**
	 * The main Settings instance; its eeprom, eeprom_sl and eeprom_ll fields are the images
	 * written and read.
	 */
	private Settings s;

	@Before
	public void czystaKonfiguracja() {
		Lang.initLang(Lang.Language.LANG_PL);
		MasterSettings.getMasterInstance().currentTryb = 0;
		s = Settings.getMainInstance();
		s.clearSettings(0);
	}

	/**
	 * Two 5-byte RF keys whose first and last bytes differ, so the layout checks can see where
	 * each key landed.
	 */
	private static final byte[] K1 = {0x01, 0x02, 0x03, 0x04, 0x05};
	private static final byte[] K2 = {0x11, 0x12, 0x13, 0x14, 0x15};

	private void ustawOgolne(UstawieniaOgolne uo) throws SettingsException {
		// 200 does not fit a signed byte, so it is stored as -56 and compared after masking with
		// 0xFF.
		uo.czas_rozmowy = (byte) 200;
		uo.czas_na_zest_pol = 45;
		uo.czas_dzwonienia = 40;
		uo.czas_dzw_przy_odb = 12;
		uo.nr_przek = 7;
		uo.tryb_wybierania = 3;
		uo.wyb2et_nazwa = 2;
		uo.kod_otw = 4321;
		uo.addKluczRF(K1);
		uo.addKluczRF(K2);
	}

	private void sprawdzOgolne(UstawieniaOgolne uo) {
		assertEquals(200, uo.czas_rozmowy & 0xFF);
		assertEquals(45, uo.czas_na_zest_pol);
		assertEquals(40, uo.czas_dzwonienia);
		assertEquals(12, uo.czas_dzw_przy_odb);
		assertEquals(7, uo.nr_przek);
		assertEquals(3, uo.tryb_wybierania);
		assertEquals(2, uo.wyb2et_nazwa);
		assertEquals(4321, uo.kod_otw);
		assertEquals(2, uo.iloscRF());
		assertArrayEquals(K2, uo.getAllRF().get(1));
	}

	@Test
	public void ustawieniaOgolneMasterWracajaZPamieciIZachowujaStroneSerwisowa() throws Exception {
		UstawieniaOgolne uo = s.ustawieniaOgolne;
		ustawOgolne(uo);
		s.portierniaMasterSlaveSettings.setForMaster(true);
		// Marks a byte of page 429 before from_page_429 loads that page; the later check shows
		// that setEEPROM keeps it.
		s.eeprom.set_byte((byte) 0x77, 429, 10);	//bajt urządzenia
		uo.from_page_429(s.eeprom);
		uo.modifyTrybSerwis((byte) 3);
		uo.setLicznikGodzinSerwis((short) 500);
		s.setEEPROM();

		// Page 2 holds the opening code as a short at offset 16 and the RF keys from offset 128,
		// five bytes each, so K2 starts at 133 with 0x11. Page 429 holds the service mode at byte
		// 0 and the hour counter as a short at byte 1.
		assertEquals(0x08, s.eeprom.get_byte(2, 8));
		assertEquals(4321, s.eeprom.getShort(2, 16));
		assertEquals(0x11, s.eeprom.get_byte(2, 128 + 5));
		assertEquals(0x77, s.eeprom.get_byte(429, 10));
		assertEquals(3, s.eeprom.get_byte(429, 0));
		assertEquals(500, s.eeprom.getShort(429, 1));

		byte[][] pamiec = s.eeprom.get_memory();
		s.clearSettings(0);
		// Clearing resets the master flag, so finding it true after reloading proves it is stored
		// in memory.
		assertFalse(s.portierniaMasterSlaveSettings.isForMaster());
		s.eeprom.set_memory(pamiec);
		s.fromEEPROM();
		sprawdzOgolne(uo);
		assertTrue(s.portierniaMasterSlaveSettings.isForMaster());
		assertEquals(3, uo.getTrybSerwis());
		assertEquals(500, uo.getLicznikGodzinSerwis());
	}

	@Test
	public void ustawieniaOgolneSlaveWStronach0I507() throws Exception {
		ustawOgolne(s.ustawieniaOgolne);
		s.portierniaMasterSlaveSettings.setForSlave(true);
		EEPROM ee = s.setEEPROMslave(1, 0);
		// On the slave, page 0 carries the general values at the same offsets as master page 2.
		// The keys start at byte 3 of page 507: K1 at 3..7 and K2 at 8..12, hence 0x01 at byte 3
		// and 0x15 at byte 12.
		assertEquals(4321, ee.getShort(0, 16));
		assertEquals(0x08, ee.get_byte(0, 8));
		assertEquals(0x01, ee.get_byte(507, 3));
		assertEquals(0x15, ee.get_byte(507, 12));

		s.clearSettings(1);
		s.eeprom_sl.set_memory(ee.get_memory());
		s.fromEEPROMslave(1, 0);
		sprawdzOgolne(s.ustawieniaOgolne);
		assertTrue(s.portierniaMasterSlaveSettings.isForSlave());

		//bajty 0-2 strony 507 należą do urządzenia
		ee.set_byte((byte) 0x42, 507, 0);
		s.ustawieniaOgolne.setEEPROMslave(ee);
		assertEquals(0x42, ee.get_byte(507, 0));
	}

	@Test
	public void kluczeOgolneMajaLimit24() throws Exception {
		UstawieniaOgolne uo = s.ustawieniaOgolne;
		// Fills the mode's limit with keys whose last byte counts up from 1.
		for (int i = 0; i < uo.getMaxRfForCurrentTryb(); i++)
			uo.addKluczRF(new byte[] {1, 0, 0, 0, (byte) (i + 1)});
		try {
			uo.addKluczRF(K1);
			fail("25. klucz przyjęty");
		} catch (SettingsException e) {
			assertEquals(23, e.getType());
		}
		// The last key accepted ends in 24 (0x18), giving "0x0100000018" at index 23.
		assertTrue(uo.keyRFexists(new byte[] {1, 0, 0, 0, 24}));
		assertEquals("0x0100000018", uo.getKluczRFasStr(23));
		assertEquals("0000000024", uo.getKluczRFdecStr(23));
		uo.deleteKluczRF(0);
		// Slot 0 becomes empty instead of being filled by the next key moving down.
		assertEquals("", uo.getKluczRFasStr(0));
	}

	@Test
	public void ustawieniaPortierniWStronie2() {
		s.ustawieniaOgolnePortiernia.czas_rozmowy = 33;
		s.ustawieniaOgolnePortiernia.tryb_wybierania = 0;
		s.ustawieniaOgolnePortiernia.wyb2et_nazwa = 3;
		EEPROM ee = s.setEEPROMportiernia();
		// Only page 2 is copied into a fresh concierge image, and that is enough to restore all
		// three fields.
		byte[] strona2 = ee.get_page(2);

		s.ustawieniaOgolnePortiernia.setDefault();
		EEPROM odczyt = new EEPROM(EEPROMType.PORTIERNIA);
		odczyt.set_page(strona2, 2);
		s.ustawieniaOgolnePortiernia.fromEEPROM(odczyt);
		assertEquals(33, s.ustawieniaOgolnePortiernia.czas_rozmowy);
		assertEquals(0, s.ustawieniaOgolnePortiernia.tryb_wybierania);
		assertEquals(3, s.ustawieniaOgolnePortiernia.wyb2et_nazwa);
	}

	@Test
	public void listaLokatorowNiesieAktualnyNumerOPH4() throws Exception {
		// Channel 2 at address 1 gets number 5, and unifon 3 gets number 12 before the locator
		// entry is added.
		s.tablicaOPH4.setAdr((short) 5, (byte) 1, (byte) 2);
		s.zakresyUnifonow.get((byte) 1).setNr(3, (short) 12, (byte) 2);
		s.locList.add("KOWALSKI", "JAN", (byte) 1, (byte) 2, 3);
		s.tablicaOPH4.setAdr((short) 8, (byte) 1, (byte) 2);	//zmiana numeru po dodaniu wpisu
		s.setEEPROMloclist();
		// The list image stores the channel number current at write time (8, not 5) at offset 40
		// and the unifon number 12 at offset 42.
		assertEquals(8, s.eeprom_ll.getShort(0, 40));
		assertEquals(12, s.eeprom_ll.getShort(0, 42));

		s.locList.setDefault();
		s.fromEEPROMloclist();
		LocatorList.SingleWpisLocList w = s.locList.getBy((byte) 1, (byte) 2, 3);
		assertEquals("KOWALSKI", w.getLine1());
		assertEquals("JAN", w.getLine2());
	}

	@Test
	public void usuniecieIScalenieKonfiguracjiZostawiajaWybrana() {
		try {
			// One list instance and three master instances; getMasterInstances returns only the
			// master ones.
			Settings.addInstance(new EEPROMpanel(s.eeprom_ll, new ConnectedPanel(0, 0, (byte) 0, false, true)));
			for (int k = 0; k < 3; k++) Settings.addInstance(new EEPROMpanel(s.eeprom, new ConnectedPanel(0, k, (byte) 0, true, false)));
			List<Settings> m = Settings.getMasterInstances();
			Settings.changeInstance(m.get(2));
			// Merging the list and deleting an instance placed before the selected one both keep
			// the selection; deleting the selected one falls back to the main instance s.
			Settings.integrateListToMain();	//lista przed wybraną
			assertSame(m.get(2), Settings.getInstance());
			Settings.delInstance(m.get(0));	//konfiguracja przed wybraną
			assertSame(m.get(2), Settings.getInstance());
			Settings.delInstance(m.get(2));
			assertSame(s, Settings.getInstance());
		} finally {
			// The instance list is static, so it is cleared even when an assertion fails.
			Settings.clearInstances();
		}
	}

	@Test
	public void kopiaKanaluDoGlownejPelnaListaABCIMniejUzytkownikow() throws Exception {
		byte kan = UstawieniaIndywidualne.generateNrAdrOPH4((byte) 1, (byte) 2);
		UstawieniaIndywidualne ui = s.ustawieniaIndywidualne;
		ZakresyUnifonow.ZakresUnif z = s.zakresyUnifonow.get((byte) 1);
		for (int i = 1; i <= 15; i++) s.listaABC.add(kan, (short) i, Integer.toString(i));
		for (int i = 1; i <= 3; i++) {
			ui.add(kan, (byte) i);
			z.setNr(i, (short) (10 + i), (byte) 2);
		}
		// The target image gets three users of channel 2 at address 1, numbered 11-13 on unifons
		// 1-3, no ABC entries and only the building entry.
		s.setEEPROM();
		EEPROM cel = new EEPROM(EEPROMType.MASTER);	//główna: 3 użytkowników kanału, budynek, bez listy ABC
		cel.set_memory(s.eeprom.get_memory());
		// The ArrayList copy keeps the target's user list as it is now, unaffected by the
		// deletions that follow.
		List<UstIndywidualne> wCelu = new ArrayList<>(ui.getAll());
		s.listaABC.setDefault();
		s.listaABC.addBudynek(ListaABC.generateNrAdrOPH4((byte) 2, (byte) 0), "5B");
		s.listaABC.setEEPROM(cel, null);
		// Index 2 is deleted before index 1 so that the first deletion does not shift the second
		// target.
		ui.delete((short) 2);	//źródło: 15 wpisów ABC, jeden użytkownik
		ui.delete((short) 1);
		z.delNr(2);
		z.delNr(3);
		ui.get((short) 0).setDuplicated(2, false);	//bez powieleń, także własnego kanału
		ui.setEEPROM(s.eeprom, null);
		s.zakresyUnifonow.setEEPROM(s.eeprom, null);

		// After the three copies the target has the source's single user, unifon 2 without a
		// number, all 15 ABC entries, and still its building entry.
		ZakresyUnifonow.copyEEPROM(s.eeprom, cel, 1, (byte) 2, true);
		UstawieniaIndywidualne.copyEEPROM(s.eeprom, cel, 1, 2, true, new ArrayList<>(ui.getAll()), wCelu);
		ListaABC.copyEEPROM(s.eeprom, cel, 1, 2, true);
		s.eeprom.set_memory(cel.get_memory());
		s.fromEEPROM();
		assertEquals(1, ui.ilosc());
		assertEquals(0, z.getNr(2));
		assertEquals(15, s.listaABC.get((short) 14).numer_unifonu);
		assertTrue(s.listaABC.isMemberBudynek(ListaABC.generateNrAdrOPH4((byte) 2, (byte) 0)));
	}
}
