/*
 * Exercises three main-window tabs, firmware update, tenant list and RFID reader, over the serial
 * port Urzadzenia.PORT, against one device process started for the whole class. Outcomes are
 * checked in that process's log (ile, czekajNa), in its memory (odczytaj) or in the settings
 * model. Before each test the main configuration and the reader keys are cleared and the windows
 * refreshed, and Okna.posprzataj runs after each. Helpers register hub channels in the settings,
 * switch system programming on and off through the communication panel, and write firmware files
 * in two layouts to temporary files. Each device operation is followed by Okna.czekajNaRozlaczenie
 * before the next step.
 */
package com.tormero.wnds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormero.Okna;
import com.tormero.Urzadzenia;
import com.tormero.connection.Coder;
import com.tormero.connection.ConnectionManager;
import com.tormero.connection.SystemProgramming;
import com.tormero.main.Lang;
import com.tormero.main.MainWnd;
import com.tormero.main.WindowManager;
import com.tormero.settings.CharByteUtil;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaIndywidualne;

import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Zakładki aktualizacji urządzeń, listy lokatorów i czytnika RFID. */
public class ZakladkiUrzadzenTest {
	private static final String PORT = Urzadzenia.PORT;
	/**
	 * The same keys as bytes; the tab lists them as 0x0102030405 and 0x1112131415.
	 */
	private static final byte[] K1 = {0x01, 0x02, 0x03, 0x04, 0x05};
	private static final byte[] K2 = {0x11, 0x12, 0x13, 0x14, 0x15};
	private static Urzadzenia urz;

	@BeforeClass
	public static void start() throws Exception {
		// Later code relies on hub 1 being present: trybSystemowy asserts isConnectedOph(1).
		urz = Urzadzenia.start(1234, 0, 1);
		Okna.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Guards against a start that threw before urz was assigned.
		if (urz != null) urz.close();
	}

	@Before
	public void czystaKonfiguracja() {
		Okna.start(0);
		Okna.naEDT(() -> {
			// The model and the reader keys are cleared on the EDT, then the windows are refreshed
			// with aktualizujOkna.
			Settings.getMainInstance().clearSettings(0);
			WindowManager.getInstance().glowneRFID.clearKeys(true);
			WindowManager.getInstance().aktualizujOkna();
			return true;
		});
	}

	@After
	public void sprzatanie() {
		Okna.posprzataj();
	}

	/** Zakładka okna głównego na wierzchu. */
	private static <T extends JComponent> T zakladka(String klucz, T panel) {
		// Selecting the tab is a side effect, and the panel passed in comes back unchanged, so a
		// caller selects the tab and gets its panel in one expression.
		Okna.naEDT(() -> {
			JTabbedPane t = Okna.znajdz(MainWnd.getInstance(), JTabbedPane.class, x -> true);
			t.setSelectedIndex(t.indexOfTab(Lang.get(klucz)));
			return true;
		});
		return panel;
	}

	/** Wybiera port zastępnika w liście portów (po odświeżeniu listy). */
	private static void port(Container gdzie) {
		// The refresh button is found by literal text rather than through Lang. It is clicked
		// first so the port can be listed by the time the combo is searched.
		Okna.kliknij(gdzie, "Odśwież porty");
		Okna.naEDT(() -> {
			// The combo chosen is whichever one lists PORT.
			JComboBox<?> c = Okna.znajdz(gdzie, JComboBox.class, x -> Okna.zawiera(x, PORT));
			c.setSelectedItem(PORT);
			return true;
		});
	}

	/** Kanał OP-H4 (adres, kanał) o numerze nr z unifonami 1..unifony (jak DialogNewEditOPH4 i dodanie zakresu). */
	private static void kanal(int adres, int kanal, int nr, int unifony) {
		// Runs on the EDT and turns checked exceptions into IllegalStateException, as the other
		// model edits here do.
		Okna.naEDT(() -> {
			Settings m = MasterSettings.getSettingsInstance();
			try {
				m.tablicaOPH4.setAdr((short) nr, (byte) adres, (byte) kanal);
				m.numeryTablicOPH4.setNumer((byte) adres, (byte) kanal);
				for (int i = 1; i <= unifony; i++) {
					// Each unifon i from 1 upward takes the free slot that firstEmpty(i) gives in
					// the hub's range and gets an individual entry for the channel address; the
					// slot is then marked with number i on that channel. Example: kanal(1, 0, 12,
					// 2) makes channel 0 of hub 1 number 12 with unifons 1 and 2, which the
					// tenant-list test finds again as 12, 2, 1 and 12, 1, 1.
					int wolny = m.zakresyUnifonow.get((byte) adres).firstEmpty(i);
					m.ustawieniaIndywidualne.add(UstawieniaIndywidualne.generateNrAdrOPH4((byte) adres, (byte) kanal), (byte) wolny);
					m.zakresyUnifonow.get((byte) adres).setNr(wolny, (short) i, (byte) kanal);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			WindowManager.getInstance().aktualizujOkna();
			return true;
		});
	}

	/** Włącza (z przeglądem hubów) albo wyłącza programowanie systemowe przyciskami panelu komunikacji. */
	private static void trybSystemowy(boolean wlacz) {
		PanelKomunikacji pk = WindowManager.getInstance().panelKomunikacji;
		// The enable and disable buttons are told apart by label, and either may stay disabled for
		// a while, so the wait comes first.
		AbstractButton b = Okna.przycisk(pk, Lang.get(wlacz ? "pk_enable_syst_prog" : "pk_disable_syst_prog"));
		Okna.czekaj(b::isEnabled, "przycisk programowania systemowego");
		if (wlacz) {
			port(pk);
			// Counted before the click, so only a portiernia information line caused by this
			// enable counts as proof that the hub scan ran.
			long skanow = urz.ile("informacja o portierni");
			Okna.kliknij(b);
			Okna.kliknij(pk, Lang.get("refresh"));
			Okna.czekaj(() -> urz.ile("informacja o portierni") > skanow, "przegląd hubów");
			Okna.czekajNaRozlaczenie();
			assertTrue(SystemProgramming.getInstance().isConnectedOph(1));
		} else {
			long koncow = urz.ile("koniec programowania systemowego");
			Okna.kliknij(b);
			Okna.czekaj(() -> urz.ile("koniec programowania systemowego") > koncow, "stop programowania");
			// Once the stop is logged, the connection is cleared; the helper ends when the button
			// is enabled again.
			ConnectionManager.getInstance().clearConnection();
			Okna.czekaj(b::isEnabled, "przycisk programowania systemowego");
		}
	}

	/** Plik oprogramowania w nowym formacie: bajt długości nagłówka, "URZĄDZENIE\0" "WERSJA\0", strony 267 B. */
	private static File plikNowy(String urzadzenie, String wersja, int stron) throws Exception {
		// The first byte counts itself plus the header: for urzadzenie "AB" and wersja "1.0" the
		// header is 3 + 4 = 7 bytes, so the length byte is 8.
		byte[] naglowek = (urzadzenie + "\0" + wersja + "\0").getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(1 + naglowek.length);
		o.write(naglowek);
		return plik(o, stron);
	}

	/** Plik w starym formacie: 8 B nagłówka (ziarno + zakodowany identyfikator urządzenia), strony 267 B. */
	private static File plikStary(byte[] id, int stron) throws Exception {
		byte[] ziarno = {0x11, 0x22, 0x33, 0x44, 0x55};
		// Coder gets a copy of id, so the caller's array stays as given; the first three encoded
		// bytes follow the five seed bytes.
		Coder c = new Coder(3, id.clone(), ziarno);
		c.coding();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(ziarno);
		o.write(c.getEncodedData(), 0, 3);
		return plik(o, stron);
	}

	private static File plik(ByteArrayOutputStream o, int stron) throws Exception {
		for (int i = 0; i < stron; i++) {
			byte[] strona = new byte[267];
			// Each page is filled with 0x50 plus its index, so pages differ: two pages give 267
			// bytes of 0x50, then 267 bytes of 0x51.
			Arrays.fill(strona, (byte) (0x50 + i));
			o.write(strona);
		}
		File f = File.createTempFile("firmware", ".bin");
		// The file is removed when the JVM exits.
		f.deleteOnExit();
		Files.write(f.toPath(), o.toByteArray());
		return f;
	}

	private static File nowyPlik(String rozszerzenie) throws Exception {
		File f = File.createTempFile("pcoptima", rozszerzenie);
		// The file is deleted at once, leaving only a unique path, so a later plik::exists shows
		// that an export created it.
		f.delete();
		f.deleteOnExit();
		return f;
	}

	@Test
	public void aktualizacjaZZakladkiPlikNowyIStary() throws Exception {
		GlowneAktualizacjaUrzadzen z = zakladka("main_aktualizacja", WindowManager.getInstance().glowneAktualizacjaUrzadzen);
		// The device combo is the one that lists this item.
		JComboBox<?> urzadzenie = Okna.naEDT(() -> Okna.znajdz(z, JComboBox.class, c -> Okna.zawiera(c, "Optima MA765R(C)")));
		port(z);

		//nowy format: urządzenie z nagłówka pliku, wybór zablokowany
		File sl255 = plikNowy("SL255RC", "3.3", 1);
		// With the new layout, opening the file names its path in the label, sets the device combo
		// from the header and disables the combo.
		Okna.kliknij(z, Lang.get("GlowneAktualizacjaUrzadzen.open_file"));
		Okna.wybierzPlik(sl255);
		assertTrue(Okna.widac(z, Lang.get("GlowneAktualizacjaUrzadzen.file") + sl255));
		assertEquals("Optima SL255(RC)", Okna.naEDT(urzadzenie::getSelectedItem));
		assertFalse(Okna.naEDT(urzadzenie::isEnabled));
		// Saving raises two messages: one starting with infomsg, then cm_flashing_end.
		Okna.kliknij(z, Lang.get("GlowneAktualizacjaUrzadzen.save_to_panel"));
		assertTrue(Okna.odpowiedz(0).startsWith(Lang.get("GlowneAktualizacjaUrzadzen.infomsg")));
		assertEquals(Lang.get("cm_flashing_end"), Okna.odpowiedz(0));
		// The device log must report the end of flashing with 1 page taken, matching the one-page
		// file.
		urz.czekajNa("01 koniec flash (EOT): urządzenie przyjęło 1 stron", 20000);
		Okna.czekajNaRozlaczenie();

		//stary format (MA765): urządzenie wybiera użytkownik
		Okna.kliknij(z, Lang.get("GlowneAktualizacjaUrzadzen.open_file"));
		// The old layout with two pages leaves the combo enabled, so the device is picked by hand.
		Okna.wybierzPlik(plikStary(new byte[] {77, 44, 83}, 2));
		assertTrue(Okna.naEDT(urzadzenie::isEnabled));
		Okna.naEDT(() -> {
			urzadzenie.setSelectedItem("Optima MA765R(C)");
			return true;
		});
		Okna.kliknij(z, Lang.get("GlowneAktualizacjaUrzadzen.save_to_panel"));
		// The first message is answered without checking its text.
		Okna.odpowiedz(0);
		assertEquals(Lang.get("cm_flashing_end"), Okna.odpowiedz(0));
		// Two pages this time, matching the file.
		urz.czekajNa("0A koniec flash (EOT): urządzenie przyjęło 2 stron", 20000);
		Okna.czekajNaRozlaczenie();
	}

	@Test
	public void zapisListyLokatorowDoModulu() throws Exception {
		// Hub 1, channel 0, number 12 with two unifons; the two entries below use unifons 1 and 2
		// of it.
		kanal(1, 0, 12, 2);
		Okna.naEDT(() -> {
			try {
				Settings m = MasterSettings.getSettingsInstance();
				m.locList.add("NOWAK", "ANNA", (byte) 1, (byte) 0, 1);
				m.locList.add("KOWALSKI", "JAN", (byte) 1, (byte) 0, 2);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return true;
		});
		GlowneListaLokatorow z = zakladka("main_loclist", WindowManager.getInstance().glowneListaLokatorow);
		port(z);
		AbstractButton zapisz = Okna.przycisk(z, Lang.get("ll_save"));
		// Page-write count before the click, so the first wait ends on a page of this save.
		long stron = urz.ile("0D zapis strony");
		Okna.kliknij(zapisz);
		Okna.czekaj(() -> urz.ile("0D zapis strony") > stron, "zapis pierwszej strony listy");
		assertFalse(Okna.naEDT(zapisz::isEnabled));	//zakładka zablokowana na czas zapisu
		// Up to 60 s for the log line of page 511; the cm_writing_end_restart message comes only
		// after that.
		urz.czekajNa("0D zapis strony 511", 60000);
		assertEquals(Lang.get("cm_writing_end_restart"), Okna.odpowiedz(0));
		Okna.czekajNaRozlaczenie();
		assertTrue(Okna.naEDT(zapisz::isEnabled));

		// Page 0 of device 0x0D's memory as read back from urz.
		byte[] s = urz.odczytaj((byte) 0x0D, 0)[0];
		CharByteUtil ch = new CharByteUtil();
		// Each entry takes 64 bytes: surname and first name joined by \r in bytes 0 to 39, then
		// number, unifon and hub in bytes 40, 42 and 44. The entry sorted first was added with
		// unifon 2 and the second with unifon 1, so the order follows the names, not the order of
		// adding.
		assertEquals("KOWALSKI\rJAN", ch.byteArrayToString(Arrays.copyOfRange(s, 0, 40)));	//wpisy alfabetycznie
		assertEquals("NOWAK\rANNA", ch.byteArrayToString(Arrays.copyOfRange(s, 64, 104)));
		assertEquals(List.of(12, 2, 1), List.of((int) s[40], (int) s[42], (int) s[44]));	//nr OP-H4, nr unifonu, adres huba
		assertEquals(List.of(12, 1, 1), List.of((int) s[104], (int) s[106], (int) s[108]));
	}

	@Test
	public void kluczeCzytnikaAutonomicznegoZCzytnikaIUstawien() throws Exception {
		// One unifon, so the individual key can go on unifon 1 of hub 1.
		kanal(1, 0, 12, 1);
		Okna.naEDT(() -> {
			Settings m = MasterSettings.getSettingsInstance();
			try {
				// One general key and one individual key go into the settings before the tab is
				// shown.
				m.ustawieniaOgolne.addKluczRF(new byte[] {0x21, 0x22, 0x23, 0x24, 0x25});
				m.ustawieniaIndywidualne.getByUnif((byte) 1, (byte) 1).addKluczRF(new byte[] {0x31, 0x32, 0x33, 0x34, 0x35});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return true;
		});
		GlowneRFID z = zakladka("main_rfid", WindowManager.getInstance().glowneRFID);

		//klucze przyłożone do czytnika autonomicznego
		Okna.kliknij(z, Lang.get("GlowneRFID.btn_tryb_czyt"));
		Window d = Okna.okno(Lang.get("dlg_czyt_tryb"));
		// Both keys are queued before the port is chosen and reading starts.
		urz.klucz("0102030405");
		urz.klucz("1112131415");
		port(d);
		Okna.kliknij(d, Lang.get("dlg_czyt_btn_run"));
		JTable t = Okna.naEDT(() -> Okna.znajdz(d, JTable.class, x -> true));
		// Two rows in the dialog table mean both keys were read.
		Okna.czekaj(() -> t.getRowCount() == 2, "dwa odczytane klucze");
		Okna.kliknij(d, Lang.get("dlg_czyt_btn_stop"));
		// czekaj yields the finish button once it appears, up to 30 s after stop, and that button
		// is clicked.
		Okna.kliknij(Okna.czekaj(() -> Okna.znajdz(d, AbstractButton.class, b -> b.getText().equals(Lang.get("zakoncz"))), "koniec odczytu", 30000));
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie trybu czytnika");
		//wątek czytnika kończy się po zamknięciu okna: trzy ramki stop i zwolnienie portu
		Okna.czekaj(() -> urz.ile("5F stop trybu czytnika") == 3 && WindowManager.getInstance().getPorts().contains(PORT), "koniec trybu czytnika", 20000);

		//klucze ogólne i indywidualne kanału 1/0
		Okna.kliknij(z, Lang.get("GlowneRFID.chk_rf_ogolne"));
		// Checking the general box adds the general key; the individual dialog then marks row 0,
		// column 1 as true and saves.
		Okna.kliknij(z, Lang.get("GlowneRFID.btn_rf_ind"));
		Window ind = Okna.okno(Lang.get("GlowneRFID.btn_rf_ind"));
		Okna.naEDT(() -> {
			Okna.znajdz(ind, JTable.class, x -> true).setValueAt(true, 0, 1);
			return true;
		});
		Okna.kliknij(ind, Lang.get("save"));
		// The key combo is the one whose items contain 0x.
		JComboBox<?> klucze = Okna.naEDT(() -> Okna.znajdz(z, JComboBox.class, c -> Okna.pozycje(c).stream().anyMatch(p -> p.contains("0x"))));
		// Numbering follows the order in which keys were added: the two from the reader, then the
		// general key, then the individual one, 4 of 2000 in all.
		assertEquals(List.of("1: 0x0102030405", "2: 0x1112131415", "3: 0x2122232425", "4: 0x3132333435"), Okna.naEDT(() -> Okna.pozycje(klucze)));
		assertTrue(Okna.widac(z, "4 / 2000"));

		Okna.kliknij(z, Lang.get("GlowneRFID.chk_rf_ogolne"));	//odznaczenie usuwa klucze ogólne
		// Unchecking leaves three keys in rfiddev.
		assertEquals(3, MasterSettings.getSettingsInstance().rfiddev.ilosc());
		assertTrue(Okna.widac(z, "3 / 2000"));
	}

	/** Klucze K1 i K2 na liście czytnika autonomicznego. */
	private static void dodajKlucze(GlowneRFID z) {
		// aktualizujIlosc runs after the direct model change so the count label shows the two
		// keys.
		Okna.naEDT(() -> {
			try {
				MasterSettings.getSettingsInstance().rfiddev.add(K1);
				MasterSettings.getSettingsInstance().rfiddev.add(K2);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			z.aktualizujIlosc();
			return true;
		});
	}

	@Test
	public void zapisKluczyDoCzytnikaIOdczyt() throws Exception {
		GlowneRFID z = zakladka("main_rfid", WindowManager.getInstance().glowneRFID);
		dodajKlucze(z);
		// The phase value -10 is written to the reader along with the keys and must come back
		// after reading.
		Okna.naEDT(() -> {
			Okna.znajdz(z, JSpinner.class, x -> true).setValue(-10);	//faza RFID
			return true;
		});
		port(z);
		Okna.kliknij(z, Lang.get("GlowneRFID.btn_save"));
		// Saving asks for confirmation first; the log line for page 255 marks the end of the
		// write.
		assertEquals(Lang.get("GlowneRFID.warning_save"), Okna.odpowiedz(0));
		urz.czekajNa("5F zapis strony 255", 60000);
		Okna.czekajNaRozlaczenie();

		// Deleting all empties the tab before reading, so the keys and the phase afterwards come
		// from the device.
		Okna.kliknij(z, Lang.get("GlowneRFID.btn_del_all"));
		assertEquals(Lang.get("GlowneRFID.msg_delall"), Okna.odpowiedz(0));
		assertTrue(Okna.widac(z, "0 / 2000"));
		Okna.kliknij(z, Lang.get("GlowneRFID.btn_read"));
		// Reading counts as done when rfiddev holds 2 keys, up to 30 s.
		Okna.czekaj(() -> MasterSettings.getSettingsInstance().rfiddev.ilosc() == 2, "klucze odczytane z czytnika", 30000);
		Okna.czekajNaRozlaczenie();
		assertTrue(Okna.widac(z, "2 / 2000"));
		assertEquals(List.of("0x0102030405", "0x1112131415"), MasterSettings.getSettingsInstance().rfiddev.getStringList());
		assertEquals(-10, Okna.naEDT(() -> Okna.znajdz(z, JSpinner.class, x -> true).getValue()));
		//GlowneRFID.afterReading przez 750 ms w osobnym wątku ładuje listę kluczy na nowo z EEPROM (nie ma czego doczekać)
		Okna.spij(1000);
	}

	@Test
	public void zapisKluczyDoCzytnikaZaHubemIOdczyt() throws Exception {
		GlowneRFID z = zakladka("main_rfid", WindowManager.getInstance().glowneRFID);
		Okna.naEDT(() -> {
			try {
				// Only K2 here, so a one-key list after reading tells this device's data apart
				// from the other tests' keys.
				MasterSettings.getSettingsInstance().rfiddev.add(K2);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			z.aktualizujIlosc();
			return true;
		});
		GlowneAktualizacjaUrzadzen aktualizacja = WindowManager.getInstance().glowneAktualizacjaUrzadzen;
		// The open button is found before system mode starts, so it can be checked as disabled
		// during the mode and enabled after it.
		AbstractButton otworz = Okna.naEDT(() -> Okna.znajdz(aktualizacja, AbstractButton.class, b -> b.getText().equals(Lang.get("GlowneAktualizacjaUrzadzen.open_file"))));
		trybSystemowy(true);
		try {
			assertFalse(Okna.naEDT(otworz::isEnabled));	//zakładka aktualizacji zablokowana w trybie systemowym
			port(z);
			// The address combo is the one listing this hub-reader entry.
			JComboBox<?> adres = Okna.naEDT(() -> Okna.znajdz(z, JComboBox.class, c -> Okna.pozycje(c).contains("3 (ADR: OP-H4_1)")));
			Okna.naEDT(() -> {
				adres.setSelectedIndex(2);		//czytnik 3 na kanale 0 huba OP-H4_1
				return true;
			});
			Okna.kliknij(z, Lang.get("GlowneRFID.btn_save"));
			assertEquals(Lang.get("GlowneRFID.warning_save"), Okna.odpowiedz(0));
			urz.czekajNa("R3 zapis strony 255", 60000);
			Okna.czekajNaRozlaczenie();
			// Redirect and close lines are counted over the whole log since the class started and
			// must total 2, one of each for this save.
			assertEquals(2, urz.ile("OPH 1/0 przekierowanie na kanał 0") + urz.ile("OPH 1/0 zamknięcie przekierowania"));

			// Delete all, answer its message, then read back through the hub; the page 255 read
			// marks the end.
			Okna.kliknij(z, Lang.get("GlowneRFID.btn_del_all"));
			Okna.odpowiedz(0);
			Okna.kliknij(z, Lang.get("GlowneRFID.btn_read"));
			urz.czekajNa("R3 odczyt strony 255", 30000);
			Okna.czekajNaRozlaczenie();
			assertEquals(List.of("0x1112131415"), MasterSettings.getSettingsInstance().rfiddev.getStringList());
			assertTrue(Okna.widac(z, "1 / 2000"));
		} finally {
			// finally switches system mode off even after a failed assertion, so later tests do
			// not start in it.
			trybSystemowy(false);
		}
		assertTrue(Okna.naEDT(otworz::isEnabled));
	}

	@Test
	public void importIEksportKluczyCzytnikaWPliku() throws Exception {
		GlowneRFID z = zakladka("main_rfid", WindowManager.getInstance().glowneRFID);
		dodajKlucze(z);
		// The path exists only once the export writes it, which the wait below relies on.
		File plik = nowyPlik(".txt");
		Okna.kliknij(z, Lang.get("GlowneRFID.textfile_export"));
		Okna.wybierzPlik(plik);
		Okna.czekaj(plik::exists, "plik eksportu");
		String tresc = Files.readString(plik.toPath());
		// Unused slots are exported as 0x0000000000 after the two keys.
		assertTrue(tresc.startsWith("##CZYTNIKRF##\r\n0x0102030405,0x1112131415,0x0000000000,"));
		// 2000 comma-separated fields, one per slot of the 2000 in the count label.
		assertEquals(2000, tresc.split(",").length);

		Okna.kliknij(z, Lang.get("GlowneRFID.btn_del_all"));
		Okna.odpowiedz(0);
		Okna.kliknij(z, Lang.get("GlowneRFID.textfile_import"));
		Okna.wybierzPlik(plik);
		// Import skips the empty slots and restores exactly the two keys, in order.
		assertTrue(Okna.widac(z, "2 / 2000"));
		assertEquals(List.of("0x0102030405", "0x1112131415"), MasterSettings.getSettingsInstance().rfiddev.getStringList());

		//plik bez sekcji czytnika
		File inny = nowyPlik(".txt");
		// A file with only a ##GENERAL## section gives the nokeys_in_file message.
		Files.writeString(inny.toPath(), "##GENERAL##\r\n0x0102030405\r\n");
		Okna.kliknij(z, Lang.get("GlowneRFID.textfile_import"));
		Okna.wybierzPlik(inny);
		assertEquals(Lang.get("GlowneRFID.nokeys_in_file"), Okna.odpowiedz(0));
	}
}
