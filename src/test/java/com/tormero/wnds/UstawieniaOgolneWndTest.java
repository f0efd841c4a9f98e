/*
 * Drives the general-settings tab of the main window through Swing calls made on the event thread,
 * against one device process started for the whole class. Before each test the configuration is
 * reset to working mode 0 and the tab is brought to the front. Fields are found by the localized
 * label beside them, and frames by their titled border; each test edits them and then checks both
 * the widgets and the main Settings instance. Round-trip tests save through the communication
 * panel to a temporary file, reset the configuration and read the file back. Key tests read
 * through the reader dialog and confirm each step in the device log, and the last test copies
 * edits made in a second configuration into the main one.
 */
package com.tormero.wnds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormero.Okna;
import com.tormero.Urzadzenia;
import com.tormero.connection.SystemProgramming;
import com.tormero.main.Lang;
import com.tormero.main.MainWnd;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.EEPROMType;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaOgolne;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Zakładka ustawień ogólnych (czasy, kod, klucze RF ogólne i serwisowe, OP-J4, portiernia, serwis, kopia do głównej konfiguracji). */
public class UstawieniaOgolneWndTest {
	/**
	 * The two keys as ten hex digits: the reader is fed this text and the tables show it with a 0x
	 * prefix, while model checks use the same values as bytes, so K1 is {1, 2, 3, 4, 5} and K2 is
	 * {0x11, ..., 0x15}.
	 */
	private static final String K1 = "0102030405", K2 = "1112131415";
	/**
	 * One device process serves every test of the class and its log only grows, so code that waits
	 * on the log first notes the log's size and looks only past it.
	 */
	private static Urzadzenia urzadzenia;

	/**
	 * A fresh directory per test keeps each test's configuration and key files apart.
	 */
	@Rule
	public TemporaryFolder katalog = new TemporaryFolder();

	@BeforeClass
	public static void startUrzadzen() throws Exception {
		urzadzenia = Urzadzenia.start(1234);
	}

	@AfterClass
	public static void koniec() throws Exception {
		// Puts the shared master settings back to working mode 0 on the EDT before the devices
		// close, so the singleton does not keep a mode a test left behind.
		Okna.naEDT(() -> { MasterSettings.getMasterInstance().setTrybPracy(0); return true; });
		urzadzenia.close();
	}

	/** Czysta konfiguracja trybu 0 (jak po zmianie trybu) i widoczna zakładka ustawień ogólnych. */
	@Before
	public void nowaKonfiguracja() {
		// Besides running before every test, this method is called from zapiszIOtworzPonownie,
		// where it wipes the model between saving and reading the file.
		Okna.start(0);
		Okna.naEDT(() -> {
			MasterSettings.getMasterInstance().setTrybPracy(0);
			// The tab pane is found with no condition beyond its class, and the tab is chosen by
			// its localized title, so the lookup follows the language file.
			JTabbedPane t = Okna.znajdz(MainWnd.getInstance(), JTabbedPane.class, x -> true);
			t.setSelectedIndex(t.indexOfTab(Lang.get("main_ust_ogolne")));
			return true;
		});
	}

	/**
	 * Looked up on each call rather than kept in a field.
	 */
	private static UstawieniaOgolneWnd zakladka() {
		return WindowManager.getInstance().ustawieniaOgolne;
	}

	/**
	 * Assertions on this instance check what the tab wrote into the model, apart from what the
	 * widgets show.
	 */
	private static Settings glowna() {
		return Settings.getMainInstance();
	}

	/** Ramka zakładki o tytule UstawieniaOgolneWnd.klucz. */
	private static JPanel ramka(String klucz) {
		// Wrapper for callers off the EDT; code already on the EDT, such as tabela, calls
		// ramkaNaEDT directly instead of nesting naEDT.
		return Okna.naEDT(() -> ramkaNaEDT(klucz));
	}

	private static JPanel ramkaNaEDT(String klucz) {
		String tytul = Lang.get("UstawieniaOgolneWnd." + klucz);
		// Panels without a TitledBorder are skipped, and the title must equal the localized text
		// exactly.
		return Okna.znajdz(zakladka(), JPanel.class, p -> p.getBorder() instanceof TitledBorder && tytul.equals(((TitledBorder) p.getBorder()).getTitle()));
	}

	/** Pole stojące obok etykiety UstawieniaOgolneWnd.klucz. */
	private static <T> T pole(String klucz, Class<T> klasa) {
		return Okna.naEDT(() -> {
			// The label must match the whole Lang text, so the key has to be the label's own
			// entry.
			JLabel l = Okna.znajdz(zakladka(), JLabel.class, x -> Lang.get("UstawieniaOgolneWnd." + klucz).equals(x.getText()));
			Container rodzic = l.getParent();
			// The bound stops one short of the last child so i + 1 stays in range, and a label
			// that is its parent's last child gives null. The neighbour is searched again for
			// klasa, so a wrapped field is also found: kod_otw is asked for once as the JPanel
			// that holds the generate button and once as the JTextField inside it.
			for (int i = 0; i < rodzic.getComponentCount() - 1; i++)
				if (rodzic.getComponent(i) == l) return Okna.znajdz(rodzic.getComponent(i + 1), klasa, x -> true);
			return null;
		});
	}

	private static void wpisz(String klucz, String tekst) {
		JTextField f = pole(klucz, JTextField.class);
		// The text is set directly on the EDT, with no key or focus events.
		Okna.naEDT(() -> { f.setText(tekst); return true; });
	}

	private static String tekst(String klucz) {
		JTextField f = pole(klucz, JTextField.class);
		return Okna.naEDT(f::getText);
	}

	private static JTable tabela(String ramka) {
		// Takes the first JTable inside the frame; the frame lookup runs in the same EDT call.
		return Okna.naEDT(() -> Okna.znajdz(ramkaNaEDT(ramka), JTable.class, x -> true));
	}

	private static String komorka(JTable t, int w, int k) {
		// Reads the model rather than the view. String.valueOf turns a null cell into "null", so a
		// check for "" needs the model itself to return an empty string.
		return Okna.naEDT(() -> String.valueOf(t.getModel().getValueAt(w, k)));
	}

	private static void kliknijPanelKomunikacji(String klucz) {
		// Communication-panel buttons are clicked by their localized label.
		Okna.kliknij(WindowManager.getInstance().panelKomunikacji, Lang.get(klucz));
	}

	/** Zapis do pliku przyciskiem panelu komunikacji, czysta konfiguracja i ponowne otwarcie pliku. */
	private void zapiszIOtworzPonownie() {
		// The file name is fixed, but the folder belongs to the current test.
		File plik = new File(katalog.getRoot(), "konfiguracja.pcms");
		kliknijPanelKomunikacji("pk_save_to_file");
		Okna.wybierzPlik(plik);
		// Saving is taken as finished only once the file is longer than 131072 bytes, so the reset
		// below does not start on a shorter file.
		Okna.czekaj(() -> plik.length() > 131072, "zapis pliku");
		// Resetting between the save and the read makes every later assertion depend on the file,
		// not on values left in the model or the widgets.
		nowaKonfiguracja();
		kliknijPanelKomunikacji("pk_read_from_file");
		Okna.wybierzPlik(plik);
		Okna.naEDT(() -> true);	//odczyt pliku kończy się w tym samym zdarzeniu co wybór
	}

	/** Odczyt jednego klucza przez DialogTrybCzytnika otwarty danym przyciskiem: klucz przyłożony do MA765 zastępnika. */
	private static void czytajKlucz(AbstractButton czytnik, String klucz) throws Exception {
		// Log size before the read: the waits below skip these older lines, so a line from an
		// earlier read cannot end them.
		int odLinii = urzadzenia.log().size();
		// The key is queued before the dialog starts reading.
		urzadzenia.klucz(klucz);
		Okna.kliknij(czytnik);
		Window d = Okna.okno(Lang.get("dlg_czyt_tryb"));
		Okna.naEDT(() -> {
			@SuppressWarnings("unchecked")
			JComboBox<Object> porty = Okna.znajdz(d, JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() > 0 && ((JComboBox<?>) c).getItemAt(0) instanceof String);
			porty.setSelectedItem(Urzadzenia.PORT);
			return true;
		});
		Okna.kliknij(d, Lang.get("dlg_czyt_btn_run"));
		// Waits up to 10 s for the log line that reports this key as handed over.
		Okna.czekaj(() -> urzadzenia.log().stream().skip(odLinii).anyMatch(l -> l.contains("podano " + klucz)), "odczyt klucza", 10000);
		Okna.kliknij(d, Lang.get("dlg_czyt_btn_stop"));
		// After stop, two more conditions must hold before the dialog is closed: the log shows the
		// stop, and the port is back in WindowManager.getPorts().
		Okna.czekaj(() -> urzadzenia.log().stream().skip(odLinii).anyMatch(l -> l.contains("stop trybu czytnika")), "stop czytnika", 10000);
		Okna.czekaj(() -> WindowManager.getInstance().getPorts().contains(Urzadzenia.PORT), "zamknięcie portu", 10000);
		Okna.kliknij(d, Lang.get("zakoncz"));
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie okna czytnika");
	}

	@Test
	public void ustawieniaOgolneIWygenerowanyKodWracajaZPliku() throws Exception {
		// The numbers here are Lang keys of field labels under UstawieniaOgolneWnd, not values.
		wpisz("16", "45");
		wpisz("15", "200");
		wpisz("85", "7");
		wpisz("17", "40");
		wpisz("18", "12");
		// 1111 is typed first so the check below can see that generating replaced it.
		wpisz("kod_otw", "1111");
		JComboBox<?> tryb = pole("30", JComboBox.class), nazwa = pole("47", JComboBox.class);
		Okna.naEDT(() -> {
			tryb.setSelectedItem(Lang.get("UstawieniaOgolneWnd.bezposredni"));
			nazwa.setSelectedIndex(3);
			return true;
		});
		// The generate button sits in the panel beside the kod_otw label, which pole returns when
		// asked for a JPanel.
		Okna.kliknij(pole("kod_otw", JPanel.class), Lang.get("UstawieniaOgolneWnd.btn_generuj"));
		String kod = tekst("kod_otw");
		assertFalse(kod.equals("1111"));
		// The shown code must equal check_code_value of the code stored in the model, so
		// generating also wrote the model.
		assertEquals(MasterSettings.check_code_value(glowna().ustawieniaOgolne.kod_otw), kod);

		zapiszIOtworzPonownie();
		UstawieniaOgolne u = glowna().ustawieniaOgolne;
		// The mask reads the stored value as unsigned (0 to 255), so 200 comes back as 200 even if
		// it is held in a signed byte as -56.
		assertEquals(200, u.czas_rozmowy & 0xFF);
		// The direct dialling mode chosen by text and index 3 chosen in the name combo both come
		// back as 3 in the model.
		assertEquals(3, u.tryb_wybierania);
		assertEquals(3, u.wyb2et_nazwa);
		assertEquals("45", tekst("16"));
		assertEquals("7", tekst("85"));
		assertEquals("40", tekst("17"));
		assertEquals("12", tekst("18"));
		assertEquals(kod, tekst("kod_otw"));
		// Index 3 of the name combo is the name_klatka entry, so the combo is compared with that
		// text.
		assertEquals(Lang.get("name_klatka"), Okna.naEDT(nazwa::getSelectedItem));
		assertEquals(Lang.get("UstawieniaOgolneWnd.bezposredni"), Okna.naEDT(tryb::getSelectedItem));
	}

	@Test
	public void bledneUstawieniaOgolneNieSaZapisywane() throws Exception {
		// An empty field 15 blocks saving; czas_rozmowy then still holds 90 from the clean
		// configuration.
		wpisz("15", "");
		kliknijPanelKomunikacji("pk_save_to_file");
		assertTrue(Okna.odpowiedz(0).contains(Lang.get("UstawieniaOgolneWnd.144")));
		assertEquals(90, glowna().ustawieniaOgolne.czas_rozmowy);

		// With 15 valid, fields 16 = 30 and 17 = 31 still stop the save, this time with text 142.
		wpisz("15", "100");
		wpisz("16", "30");
		wpisz("17", "31");
		kliknijPanelKomunikacji("pk_save_to_file");
		assertTrue(Okna.odpowiedz(0).contains(Lang.get("UstawieniaOgolneWnd.142")));
		assertEquals(30, glowna().ustawieniaOgolne.czas_dzwonienia);

		//numer logiczny OP-H4 > 9 wyklucza wybieranie jednoetapowe
		glowna().tablicaOPH4.setAdr((short) 12, (byte) 1, (byte) 0);
		JComboBox<?> tryb = pole("30", JComboBox.class);
		// invokeLater keeps the test thread free: the selection raises a message box, which
		// Okna.odpowiedz(0) then answers, whereas a blocking EDT call would wait on that box.
		SwingUtilities.invokeLater(() -> tryb.setSelectedItem(Lang.get("UstawieniaOgolneWnd.jednoetapowy")));
		assertEquals(Lang.get("UstawieniaOgolneWnd.126") + Lang.get("UstawieniaOgolneWnd.127"), Okna.odpowiedz(0));
		// After the message, the combo shows the two-stage mode instead of the one chosen.
		assertEquals(Lang.get("UstawieniaOgolneWnd.dwuetapowy"), Okna.naEDT(tryb::getSelectedItem));
	}

	@Test
	public void kluczeOgolneZCzytnikaUsuwanieEksportIImport() throws Exception {
		// Button lookups are scoped to this frame because the service-key frame has buttons with
		// the same labels.
		JPanel rf = ramka("panel_rf_ogolne");
		czytajKlucz(Okna.przycisk(rf, Lang.get("UstawieniaOgolneWnd.btn_czytnik")), K1);
		JTable t = tabela("panel_rf_ogolne");
		// The key that was read lands in row 0, column 1.
		assertEquals("0x" + K1, komorka(t, 0, 1));
		assertTrue(glowna().ustawieniaOgolne.keyRFexists(new byte[] {1, 2, 3, 4, 5}));

		File plik = new File(katalog.getRoot(), "klucze.txt");
		Okna.kliknij(rf, Lang.get("UstawieniaOgolneWnd.btn_eksport"));
		Okna.wybierzPlik(plik);
		Okna.czekaj(() -> plik.length() > 0, "eksport");
		// The export opens with the ##GENERAL## section line and CRLF, then the key followed by a
		// comma.
		assertTrue(Files.readString(plik.toPath()).startsWith("##GENERAL##\r\n0x" + K1 + ","));

		// Deletion acts on the selected row, so row 0 is selected first.
		Okna.naEDT(() -> { t.setRowSelectionInterval(0, 0); return true; });
		Okna.kliknij(rf, Lang.get("UstawieniaOgolneWnd.btn_usun"));
		assertEquals("", komorka(t, 0, 1));
		assertEquals(0, glowna().ustawieniaOgolne.iloscRF());

		Okna.kliknij(rf, Lang.get("UstawieniaOgolneWnd.btn_import"));
		Okna.wybierzPlik(plik);
		// The import is awaited on the table model, as it can finish after the file choice
		// returns.
		Okna.czekaj(() -> ("0x" + K1).equals(t.getModel().getValueAt(0, 1)), "import");
		assertEquals(1, glowna().ustawieniaOgolne.iloscRF());
	}

	@Test
	public void kluczeSerwisoweZCzytnikaIUsuwanie() throws Exception {
		JPanel rf = ramka("panel_rf_serwis");
		// K2 is read through the service frame's reader button.
		czytajKlucz(Okna.przycisk(rf, Lang.get("UstawieniaOgolneWnd.btn_czytnik")), K2);
		JTable t = tabela("panel_rf_serwis");
		assertEquals("0x" + K2, komorka(t, 0, 1));
		// The key goes into the service settings only, and the general list stays empty.
		assertTrue(glowna().ustawieniaSerwisowe.keyRFexists(new byte[] {0x11, 0x12, 0x13, 0x14, 0x15}));
		assertEquals(0, glowna().ustawieniaOgolne.iloscRF());

		Okna.naEDT(() -> { t.setRowSelectionInterval(0, 0); return true; });
		Okna.kliknij(rf, Lang.get("UstawieniaOgolneWnd.btn_usun"));
		assertEquals("", komorka(t, 0, 1));
		assertEquals(0, glowna().ustawieniaSerwisowe.iloscRF());
	}

	@Test
	public void przyciskiOPJ4NumeryDodatkowePortierniaISerwisWracajaZPliku() throws Exception {
		JTable opj4 = tabela("panel_opj4"), nrDod = tabela("panel_nrdod");
		Okna.naEDT(() -> {
			// Values go in through the table models: row 0, columns 1 and 2, of the button table,
			// and row 1, columns 1 to 3, of the extra-numbers table.
			opj4.getModel().setValueAt("2", 0, 1);
			opj4.getModel().setValueAt("15", 0, 2);
			nrDod.getModel().setValueAt("3", 1, 1);
			nrDod.getModel().setValueAt("20", 1, 2);
			nrDod.getModel().setValueAt("101", 1, 3);
			// The checkbox is found by its localized text.
			Okna.znajdz(zakladka(), JCheckBox.class, c -> c.getText().equals(Lang.get("UstawieniaOgolneWnd.portiernia"))).setSelected(true);
			return true;
		});
		// These typed fields come back in the model through getTrybSerwis and
		// getLicznikGodzinSerwis.
		wpisz("tryb_serwis", "3");
		wpisz("licznik_godzin", "500");

		zapiszIOtworzPonownie();
		// isForMaster carries the checkbox state through the round trip.
		assertTrue(glowna().portierniaMasterSlaveSettings.isForMaster());
		assertEquals(3, glowna().ustawieniaOgolne.getTrybSerwis());
		assertEquals(500, glowna().ustawieniaOgolne.getLicznikGodzinSerwis());
		assertEquals("2", komorka(opj4, 0, 1));
		assertEquals("15", komorka(opj4, 0, 2));
		assertEquals("3", komorka(nrDod, 1, 1));
		assertEquals("20", komorka(nrDod, 1, 2));
		assertEquals("101", komorka(nrDod, 1, 3));
		assertEquals("500", tekst("licznik_godzin"));
		assertTrue(Okna.naEDT(() -> Okna.znajdz(zakladka(), JCheckBox.class, c -> c.getText().equals(Lang.get("UstawieniaOgolneWnd.portiernia"))).isSelected()));
	}

	@Test
	public void kopiaUstawienOgolnychZInnegoEEPROMDoGlownego() throws Exception {
		String kopiuj = Lang.get("UstawieniaOgolneWnd.btn_kopiuj");
		// The copy button is hidden while only the main configuration exists.
		assertFalse(Okna.widac(zakladka(), kopiuj));

		//jak po odczycie systemowym: EEPROM centrali z kanału 1 jako dodatkowa konfiguracja
		glowna().tablicaOPH4.setAdr((short) 5, (byte) 2, (byte) 0);
		// The main instance's eeprom memory, taken after setEEPROM with hub number 5 set, becomes
		// the memory of a new master EEPROM, so the second configuration starts from the main
		// one's data.
		glowna().setEEPROM();
		EEPROM ee = new EEPROM(EEPROMType.MASTER);
		ee.set_memory(glowna().eeprom.get_memory());
		Okna.naEDT(() -> {
			// addInstance and aktualizujOkna run in one EDT call, so the communication panel lists
			// the new configuration before the next lookup.
			Settings.addInstance(new SystemProgramming.EEPROMpanel(ee, new SystemProgramming.ConnectedPanel(0, 1, true, false)));
			WindowManager.getInstance().aktualizujOkna();
			return true;
		});
		// Index 1 is the instance just added, after the main one.
		Settings dodatkowa = Settings.getAllInstances().get(1);

		//użytkownik wybiera tę konfigurację w panelu komunikacji, zmienia czas rozmowy i przycisk OP-J4, kopiuje
		Okna.naEDT(() -> {
			@SuppressWarnings("unchecked")
			JComboBox<Settings> eeproms = Okna.znajdz(WindowManager.getInstance().panelKomunikacji, JComboBox.class, c -> c.getItemCount() == 2 && c.getItemAt(1) == dodatkowa);
			eeproms.setSelectedIndex(1);
			return true;
		});
		// Once the second configuration is selected the copy button shows, and the edits below go
		// into that configuration.
		assertTrue(Okna.widac(zakladka(), kopiuj));
		wpisz("15", "77");
		JTable opj4 = tabela("panel_opj4");
		Okna.naEDT(() -> {
			// Row 2 gets the values that come back through getOPH4(2) and getUnif(2).
			opj4.getModel().setValueAt("4", 2, 1);
			opj4.getModel().setValueAt("9", 2, 2);
			return true;
		});
		glowna().tablicaOPH4.setAdr((short) 6, (byte) 2, (byte) 0);	//główna zmienia się niezależnie od kopii
		// After copying, the time and button row 2 reach the main instance, the hub number 6 set
		// on the main instance after the edits remains, and the second configuration keeps its own
		// 77.
		Okna.kliknij(zakladka(), kopiuj);

		assertEquals(77, glowna().ustawieniaOgolne.czas_rozmowy);
		assertEquals(4, glowna().przyciskiOPJ4.getOPH4(2));
		assertEquals(9, glowna().przyciskiOPJ4.getUnif(2));
		assertEquals(6, glowna().tablicaOPH4.getAdr((byte) 2, (byte) 0));
		assertEquals(77, dodatkowa.ustawieniaOgolne.czas_rozmowy);
	}
}
