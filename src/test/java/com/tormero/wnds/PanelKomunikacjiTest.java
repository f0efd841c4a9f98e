/*
 * Tests drive the communication panel through Okna helpers against the Urzadzenia device set,
 * which is started once per class and keeps a log of every request it handles, and they check both
 * the GUI and that log. Each test records the log size in odLinii, so the log checks count only
 * lines added since that test began. After each test, sprzatanie closes open dialogs, logs out,
 * closes redirections and turns off system programming, then clears the connection and the service
 * codes. The system-programming tests must call wlaczProgSyst, then skanuj, before reading or
 * writing panels, because the panel lists come from that scan.
 */
package com.tormero.wnds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormero.Okna;
import com.tormero.Urzadzenia;
import com.tormero.connection.Connection;
import com.tormero.connection.ConnectionManager;
import com.tormero.connection.SystemProgramming;
import com.tormero.connection.SystemProgramming.ConnectedPanel;
import com.tormero.main.Lang;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaOgolne;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Panel komunikacji (porty, logowanie, odczyt/zapis urządzenia i pliku, kod serwisowy, programowanie systemowe). */
public class PanelKomunikacjiTest {
	/**
	 * Service code used to start the devices, to log in and as the value przywrocKod restores; it
	 * is parsed to an int wherever the connection API needs a number.
	 */
	private static final String KOD = "1234";
	/**
	 * RF keys written into slots 0 and 1 by ustawOgolne; sprawdzOgolne expects them in the table
	 * as hex text, so K1 must appear as "0x0102030405".
	 */
	private static final byte[] K1 = {0x01, 0x02, 0x03, 0x04, 0x05};
	/**
	 * The cast is needed because 0x95 is above the byte range; the table still shows its last byte
	 * as "95", giving "0x1112131495".
	 */
	private static final byte[] K2 = {0x11, 0x12, 0x13, 0x14, (byte) 0x95};
	/**
	 * Static and shared by all tests; odswiezeniePortowPokazujePortZastepnika closes it and
	 * assigns a new instance, so later tests use that one.
	 */
	private static Urzadzenia urz;
	/**
	 * Log size at the start of the current test; ileWLogu and czekajNaLog count from here, so
	 * matching lines from earlier tests are ignored.
	 */
	private int odLinii;

	@BeforeClass
	public static void zastepnik() throws Exception {
		urz = Urzadzenia.start(Integer.parseInt(KOD), 0, 1);
	}

	@AfterClass
	public static void koniec() throws Exception {
		urz.close();
	}

	@Before
	public void poczatekLogu() {
		// Taken before every test so that each test sees only its own log lines.
		odLinii = urz.log().size();
	}

	@After
	public void sprzatanie() {
		// A dialog left open by a failed test would be picked up by the message handling of the
		// next test, so every visible JDialog is disposed first.
		Okna.naEDT(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) w.dispose();
			return true;
		});
		// Logs out through the GUI, which also checks that the login button is active again.
		if (ConnectionManager.getInstance().isLogged()) wyloguj();
		if (MasterSettings.getMasterInstance().isTrybProgSyst) {
			zamknijPrzekierowania();	//gdyby test zostawił otwarte, następne testy rozmawiają z urządzeniami wprost
			// Turned off only after the redirections are closed, using the same toggle the tests
			// use.
			wylaczProgSyst();
		}
		// Drops any connection left open by direct ConnectionManager calls such as
		// zapiszSystemowo.
		ConnectionManager.getInstance().clearConnection();
		MasterSettings.getMasterInstance().kodySerwisowe.clear();
		// Turns off saving of service codes to the file, which
		// kodySerwisowePaneliZmianaPrzezPrzekierowanieIZapisWPliku switches on through a checkbox.
		MasterSettings.getMasterInstance().kodySerwisowe.zapisz_do_pliku = false;
	}

	// ---- pomocnicze ----

	private static PanelKomunikacji panel() {
		return WindowManager.getInstance().panelKomunikacji;
	}

	@SuppressWarnings("unchecked")
	private static JComboBox<String> comboPort() {
		// The port list is the combo box that shares a parent with the password field; other combo
		// boxes in the panel, such as the EEPROM list, are skipped this way.
		return Okna.znajdz(panel(), JComboBox.class, c -> c.getParent() == Okna.znajdz(panel(), JPasswordField.class, p -> true).getParent());
	}

	/** Czy przycisk panelu o danym tekście jest aktywny (bez czekania, wołać na EDT lub w Okna.czekaj). */
	private static boolean aktywny(String tekst) {
		// Returns true only if a button with exactly this text exists and is enabled, without
		// waiting.
		return Okna.znajdz(panel(), AbstractButton.class, b -> tekst.equals(b.getText()) && b.isEnabled()) != null;
	}

	private static void kliknij(String tekst) {
		Okna.kliknij(panel(), tekst);
	}

	/** Nowe linie logu zastępnika (od początku testu albo od podanej linii) zawierające tekst. */
	private long ileWLogu(int od, String tekst) {
		List<String> l = urz.log();
		// Counts the log lines from index od to the end that contain the text, for example lines
		// containing "0A odczyt strony 0" after a login in mode 0.
		return l.subList(od, l.size()).stream().filter(s -> s.contains(tekst)).count();
	}

	private void czekajNaLog(String tekst) {
		czekajNaLog(odLinii, tekst);
	}

	private void czekajNaLog(int od, String tekst) {
		// Polls for up to 60 s until at least one matching line appears, and fails with the text
		// in the message otherwise.
		Okna.czekaj(() -> ileWLogu(od, tekst) > 0, "log: " + tekst, 60000);
	}

	private static void wybierzPort() {
		// The port list is refreshed first so that it contains the device port; the assert then
		// confirms that the selection took effect.
		Okna.kliknij(panel(), "Odśwież porty");
		Okna.naEDT(() -> {
			comboPort().setSelectedItem(Urzadzenia.PORT);
			return true;
		});
		assertEquals(Urzadzenia.PORT, Okna.naEDT(() -> comboPort().getSelectedItem()));
	}

	/** Logowanie z panelu; zwraca komunikaty, które pokazał program (na pytanie o odczyt po zalogowaniu: nie). */
	private static List<String> zaloguj(String kod) {
		wybierzPort();
		Okna.naEDT(() -> {
			Okna.znajdz(panel(), JPasswordField.class, p -> true).setText(kod);
			return true;
		});
		kliknij(Lang.get("pk_login"));
		List<String> komunikaty = new ArrayList<>();
		// Every login attempt gets a 20 s limit, checked on each pass of the loop.
		long koniec = System.currentTimeMillis() + 20000;
		//każda próba kończy się komunikatem (pytanie albo błąd), potem przycisk znów jest aktywny
		while (true) {
			// Each message shown is recorded and answered with option 1, which declines the read
			// offered after a successful login.
			if (Okna.jestKomunikat(200)) komunikaty.add(Okna.odpowiedz(1));
			else if (!komunikaty.isEmpty() && Okna.naEDT(() -> aktywny(Lang.get("pk_login")) || aktywny(Lang.get("pk_wyloguj")))) break;
			assertTrue("logowanie trwa za długo", System.currentTimeMillis() < koniec);
		}
		return komunikaty;
	}

	private static void wyloguj() {
		kliknij(Lang.get("pk_wyloguj"));
		// Waits until both the connection manager and the GUI show the logged-out state.
		Okna.czekaj(() -> !ConnectionManager.getInstance().isLogged() && aktywny(Lang.get("pk_login")), "wylogowanie");
	}

	/** Czyści ustawienia tak, jak robi to program: zmiana trybu tam i z powrotem. */
	private static void wyczysc(int tryb) {
		// For tryb 0 this starts mode 1 and then mode 0 again; the switch resets the settings to
		// their defaults.
		Okna.start(tryb == 0 ? 1 : 0);
		Okna.start(tryb);
	}

	private static UstawieniaOgolneWnd ogolne() {
		return WindowManager.getInstance().ustawieniaOgolne;
	}

	/** Komponent za etykietą o danym kluczu w zakładce ustawień ogólnych (wołać na EDT). */
	private static <T extends Component> T pole(String klucz, Class<T> klasa) {
		// Must run on the EDT; the label is found by its translated text and must exist, or
		// l.getParent() throws.
		JLabel l = Okna.znajdz(ogolne(), JLabel.class, x -> Lang.get(klucz).equals(x.getText()));
		Container p = l.getParent();
		// The value component is the sibling right after the label in the same parent, and it is
		// searched for the requested class.
		return Okna.znajdz(p.getComponent(Arrays.asList(p.getComponents()).indexOf(l) + 1), klasa, x -> true);
	}

	/**
	 * Pairs of label key and text value; ustawOgolne writes them and sprawdzOgolne checks them, so
	 * adding a pair extends both.
	 */
	private static final String[][] POLA = {{"UstawieniaOgolneWnd.16", "50"}, {"UstawieniaOgolneWnd.15", "77"}, {"UstawieniaOgolneWnd.85", "5"},
			{"UstawieniaOgolneWnd.17", "40"}, {"UstawieniaOgolneWnd.18", "12"}, {"UstawieniaOgolneWnd.kod_otw", "0427"}};

	/** Wpisuje ustawienia ogólne w zakładce (pola, listy, portiernia) i dodaje dwa klucze RF. */
	private static void ustawOgolne() {
		Okna.naEDT(() -> {
			for (String[] p : POLA)
				pole(p[0], JTextField.class).setText(p[1]);
			pole("UstawieniaOgolneWnd.30", JComboBox.class).setSelectedIndex(1);
			pole("UstawieniaOgolneWnd.47", JComboBox.class).setSelectedIndex(2);
			Okna.znajdz(ogolne(), JCheckBox.class, c -> c.getText().equals(Lang.get("UstawieniaOgolneWnd.portiernia"))).setSelected(true);
			UstawieniaOgolne u = Settings.getInstance().ustawieniaOgolne;
			// Every RF slot allowed in the current mode is cleared before the two keys are set, so
			// row 2 of the table is empty as sprawdzOgolne expects.
			for (int i = 0; i < u.getMaxRfForCurrentTryb(); i++)
				u.deleteKluczRF(i);
			u.setKluczRF(0, K1);
			u.setKluczRF(1, K2);
			// Refreshes the RF table from the settings model, so the new keys become visible.
			ogolne().aktualizuj_ogolne_rf();
			return true;
		});
	}

	private static void sprawdzOgolne() {
		Okna.naEDT(() -> {
			for (String[] p : POLA)
				assertEquals(p[0], p[1], pole(p[0], JTextField.class).getText());
			assertEquals(1, pole("UstawieniaOgolneWnd.30", JComboBox.class).getSelectedIndex());
			assertEquals(2, pole("UstawieniaOgolneWnd.47", JComboBox.class).getSelectedIndex());
			assertTrue(Okna.znajdz(ogolne(), JCheckBox.class, c -> c.getText().equals(Lang.get("UstawieniaOgolneWnd.portiernia"))).isSelected());
			JTable rf = Okna.znajdz(ogolne(), JTable.class, x -> true);
			// Column 1 of the RF table holds the key as hex text; an empty slot shows "".
			assertEquals("0x0102030405", rf.getModel().getValueAt(0, 1));
			assertEquals("0x1112131495", rf.getModel().getValueAt(1, 1));
			assertEquals("", rf.getModel().getValueAt(2, 1));
			return true;
		});
	}

	/** Zapis do centrali/panelu przyciskiem panelu, z resetem urządzenia na końcu. */
	private void zapiszDoUrzadzenia(String przycisk, String adres) {
		kliknij(Lang.get(przycisk));
		// Answers the save confirmation with option 0 and checks its text.
		assertEquals(Lang.get("pk_msg_save_body"), Okna.odpowiedz(0));
		// The write is taken as finished when the log shows page 511 written at this address, for
		// example "0A zapis strony 511"; the end message is then confirmed.
		czekajNaLog(adres + " zapis strony 511");
		assertEquals(Lang.get("cm_writing_end"), Okna.odpowiedz(0));
		czekajNaLog(adres + " reset");
		// The panel closes the port after the reset, so the next step can open it again.
		Okna.czekaj(() -> ConnectionManager.getInstance().getConnection() == null, "zamknięcie portu");
	}

	private void odczytajZUrzadzenia(String przycisk, String adres) {
		// The start index is taken here, so that log lines from an earlier read in the same test
		// cannot satisfy the wait before this read runs.
		int od = urz.log().size();
		kliknij(Lang.get(przycisk));
		assertEquals(Lang.get("pk_msg_read_body"), Okna.odpowiedz(0));
		czekajNaLog(od, adres + " odczyt strony 511");
		Okna.czekaj(() -> ConnectionManager.getInstance().getConnection() == null, "zamknięcie portu");
	}

	private void zapiszDoPliku(File f) {
		kliknij(Lang.get("pk_save_to_file"));
		Okna.wybierzPlik(f);
		// The saved file is confirmed when its name appears as a label in the panel.
		czekajNaPlikKonf(f);
	}

	private void otworzPlik(File f) {
		kliknij(Lang.get("pk_read_from_file"));
		Okna.wybierzPlik(f);
	}

	/** Nazwa pliku konfiguracji pokazana w panelu. */
	private static void czekajNaPlikKonf(File f) {
		// Matches a label whose text is exactly the file name, without the path.
		Okna.czekaj(() -> Okna.znajdz(panel(), JLabel.class, l -> f.getName().equals(l.getText())) != null, "plik konfiguracji " + f.getName());
	}

	private static String czasRozmowy() {
		// Reads the call time field (key UstawieniaOgolneWnd.15), which the tests use to check
		// which settings are loaded.
		return Okna.naEDT(() -> pole("UstawieniaOgolneWnd.15", JTextField.class).getText());
	}

	/** Wpisuje w oknie zmiany kodu: stary, nowy i powtórzony nowy kod, i klika „Zmień kod”. */
	private static void zmienKod(Window d, String stary, String nowy, String powtorzony) {
		Okna.naEDT(() -> {
			List<JPasswordField> pola = new ArrayList<>();
			// ArrayList.add returns true, so the predicate never matches; the search therefore
			// visits every password field and collects them in order.
			Okna.znajdz(d, JPasswordField.class, p -> !pola.add(p));	//zbiera wszystkie pola po kolei
			// The three fields are taken in order as old code, new code and repeated code.
			pola.get(0).setText(stary);
			pola.get(1).setText(nowy);
			pola.get(2).setText(powtorzony);
			return true;
		});
		Okna.kliknij(d, Lang.get("dlg_zmienkod_btn_zmien"));
	}

	/** Przywraca kod w pamięci zastępnika (sprzątanie, wprost przez ConnectionManager); hub -1 = urządzenie bez przekierowania. */
	private static void przywrocKod(int hub, byte adres, int kod) throws Exception {
		ConnectionManager c = ConnectionManager.getInstance();
		c.createConnection(Urzadzenia.PORT);
		// Hub 0 or higher means the device sits behind a hub, so card 0 is redirected to channel 0
		// before the code change and closed with -1 afterwards.
		if (hub >= 0) c.redirectOPH(hub, (byte) 0, 0);
		// Changes the code at adres from kod back to KOD; for example, after the change to 5678
		// the test calls przywrocKod(-1, 10, 5678).
		c.changeCode(adres, kod, Integer.parseInt(KOD));
		if (hub >= 0) c.redirectOPH(hub, (byte) 0, -1);
		// Clears the connection so that the panel can open the port again.
		c.clearConnection();
	}

	private static void zamknijPrzekierowania() {
		ConnectionManager c = ConnectionManager.getInstance();
		try {
			c.createConnection(Urzadzenia.PORT);
			// Closes with -1 each redirection the tests open: hub 0 cards 0 and 1, and hub 1 card
			// 0.
			c.redirectOPH(0, (byte) 0, -1);
			c.redirectOPH(0, (byte) 1, -1);
			c.redirectOPH(1, (byte) 0, -1);
		} catch (Exception e) {
			// Checked failures are rethrown unchecked, so sprzatanie can call this without a
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	private static JToggleButton przelacznikProgSyst() {
		// Takes the first JToggleButton in the panel as the system-programming switch.
		return Okna.znajdz(panel(), JToggleButton.class, t -> true);
	}

	/** Włącza programowanie systemowe (przycisk jest przez 4 s po wyłączeniu nieaktywny). */
	private void wlaczProgSyst() {
		// Always starts in mode 0 and with the port chosen, then waits because the switch stays
		// disabled for a while after it is turned off.
		Okna.start(0);
		wybierzPort();
		Okna.czekaj(() -> przelacznikProgSyst().isEnabled(), "aktywny przełącznik programowania systemowego");
		int od = urz.log().size();
		Okna.kliknij(przelacznikProgSyst());
		// The start is confirmed by the broadcast log line, and then by the master settings flag.
		czekajNaLog(od, "OPH wszystkie start programowania systemowego");
		assertTrue(MasterSettings.getMasterInstance().isTrybProgSyst);
	}

	private void wylaczProgSyst() {
		int od = urz.log().size();
		Okna.kliknij(przelacznikProgSyst());
		// Waits for both the end broadcast in the log and the cleared flag, so the next step sees
		// the normal mode.
		czekajNaLog(od, "OPH wszystkie koniec programowania systemowego");
		Okna.czekaj(() -> !MasterSettings.getMasterInstance().isTrybProgSyst, "koniec programowania systemowego");
	}

	/** Odświeżenie informacji o systemie (hub info 'V' wszystkich adresów i portiernia 'P'). */
	private void skanuj() {
		int od = urz.log().size();
		kliknij(Lang.get("refresh"));
		// The porter's lodge query is logged after the hub queries, so its line marks the end of
		// the scan.
		czekajNaLog(od, "OPH portiernia informacja o portierni");
		// Done once the hub info for address 76, card 0 is stored and the port has been closed
		// again.
		Okna.czekaj(() -> SystemProgramming.getInstance().getHubInfo(76, (byte) 0) != null && ConnectionManager.getInstance().getConnection() == null, "koniec odświeżania");
	}

	/** Okno wyboru paneli programowania systemowego: zwraca wiersze tabeli, zaznacza tylko podane i zatwierdza. */
	private static List<String> wybierzPanele(String przycisk, String zatwierdz, int... zaznaczone) {
		kliknij(Lang.get(przycisk));
		Window w = Okna.okno(Lang.get("pk_odczyt_zapis_system"));
		List<String> wiersze = Okna.naEDT(() -> {
			AbstractButton b = Okna.znajdz(w, AbstractButton.class, x -> x.getText().equals(Lang.get(zatwierdz)));
			// The confirm button must fit inside its parent's height, otherwise it would be cut
			// off in the dialog.
			assertTrue("przycisk w oknie", b.getY() + b.getHeight() <= b.getParent().getHeight());
			JTable t = Okna.znajdz(w, JTable.class, x -> true);
			List<String> l = new ArrayList<>();
			for (int i = 0; i < t.getRowCount(); i++) {
				l.add(t.getValueAt(i, 0).toString());
				// Every row must be checked when the dialog opens; all are unchecked and then only
				// the given indices are checked again.
				assertEquals("wiersz zaznaczony przy otwarciu", true, t.getValueAt(i, 1));
				t.setValueAt(false, i, 1);
			}
			for (int i : zaznaczone)
				t.setValueAt(true, i, 1);
			return l;
		});
		Okna.kliknij(w, Lang.get(zatwierdz));
		return wiersze;
	}

	/** Wiersze okna wyboru paneli dla zastępnika z hubami 0 i 1: panel i lista na kanale 0 huba 0/0, 0/1 i 1. */
	private static List<String> wiersze() {
		// Builds the six expected row labels: the master and master_ext panels on channel 0, then
		// the slave at building 0, address 1, each followed by its list row.
		String k0 = " (" + Lang.get("GlowneRFID.kanal") + "0)", lista = " [" + Lang.get("pk_system_lista") + "]";
		String slave = Lang.get("name_budynek") + " 0" + Lang.get("GlowneRFID.adres") + "1, " + Lang.get("GlowneRFID.kanal") + "0)";
		return List.of(Lang.get("pk_system_master") + k0, Lang.get("pk_system_master") + k0 + lista,
				Lang.get("pk_system_master_ext") + k0, Lang.get("pk_system_master_ext") + k0 + lista, slave, slave + lista);
	}

	/** Zapis systemowy wprost przez SystemProgramming (przygotowanie pamięci paneli za hubami). */
	private static void zapiszSystemowo(int czasRozmowy, ConnectedPanel... panele) throws Exception {
		// The call time is set in the main settings before writing, so the written panels carry
		// that value and a later read can be traced by it.
		Settings.getMainInstance().ustawieniaOgolne.czas_rozmowy = (byte) czasRozmowy;
		ConnectionManager.getInstance().createConnection(Urzadzenia.PORT);
		// join blocks until the write has finished; the connection is left to the caller or to
		// sprzatanie to clear.
		SystemProgramming.getInstance().writeSystem(List.of(panele)).join();
	}

	/** Strona pamięci panelu za hubem, odczytana przez przekierowanie (adres 10 centrala, 1 panel). */
	private static byte[] stronaZaHubem(int hub, int karta, byte adres, int strona) throws Exception {
		ConnectionManager c = ConnectionManager.getInstance();
		c.createConnection(Urzadzenia.PORT);
		// Card karta of hub is redirected to channel 0 for the read and closed with -1 afterwards;
		// the page is read at adres through that redirection.
		c.redirectOPH(hub, (byte) karta, 0);
		byte[] b = c.readPage((short) strona, adres);
		c.redirectOPH(hub, (byte) karta, -1);
		c.clearConnection();
		return b;
	}

	private static File plik(String nazwa) {
		File f = new File(Okna.DOM, nazwa);
		// Deletes any old file with this name, so an earlier run cannot stand in for this test's
		// save.
		f.delete();
		return f;
	}

	@Test
	public void odswiezeniePortowPokazujePortZastepnika() throws Exception {
		Okna.start(0);
		// With the devices closed, refreshing must leave the port list empty.
		urz.close();
		Okna.kliknij(panel(), "Odśwież porty");
		assertEquals(0, (int) Okna.naEDT(() -> comboPort().getItemCount()));
		urz = Urzadzenia.start(Integer.parseInt(KOD), 0, 1);
		// The log now belongs to the new instance, so counting restarts at 0.
		odLinii = 0;
		Okna.kliknij(panel(), "Odśwież porty");
		assertEquals(Urzadzenia.PORT, Okna.naEDT(() -> comboPort().getItemAt(0)));
	}

	@Test
	public void logowanieIWylogowanieKodemSerwisowym() {
		Okna.start(0);
		// Reading the master is disabled until login.
		assertFalse(Okna.naEDT(() -> aktywny(Lang.get("pk_read_master"))));
		assertEquals(List.of(Lang.get("pk_login_to_panel_question")), zaloguj(KOD));
		assertTrue(ConnectionManager.getInstance().isLogged());
		assertTrue(Okna.widac(panel(), Lang.get("pk_logged_ok")));
		assertTrue(Okna.naEDT(() -> aktywny(Lang.get("pk_read_master"))));
		// A mode 0 login reads pages 0 and 429 of address 0A exactly once each, and then closes
		// the port.
		assertEquals(1, ileWLogu(odLinii, "0A odczyt strony 0"));
		assertEquals(1, ileWLogu(odLinii, "0A odczyt strony 429"));
		assertNull(ConnectionManager.getInstance().getConnection());
		wyloguj();
		assertFalse(Okna.naEDT(() -> aktywny(Lang.get("pk_read_master"))));

		Okna.start(1);
		int od = urz.log().size();
		assertEquals(List.of(Lang.get("pk_login_to_panel_question")), zaloguj(KOD));
		assertTrue(Okna.naEDT(() -> aktywny(Lang.get("pk_read_sl255"))));
		// In mode 1 the login reads from address 01 and sends nothing to 0A.
		assertTrue(ileWLogu(od, "01 odczyt strony 1") > 0);
		assertEquals(0, ileWLogu(od, "0A "));
		wyloguj();
	}

	@Test
	public void blednyKodNieLoguje() {
		Okna.start(0);
		// A wrong numeric code gives only the failure message; "12a4" first gives the not-a-number
		// message and then the failure.
		assertEquals(List.of(Lang.get("pk_login_fail")), zaloguj("4321"));
		assertFalse(ConnectionManager.getInstance().isLogged());
		assertFalse(Okna.naEDT(() -> aktywny(Lang.get("pk_read_master"))));
		assertEquals(List.of(Lang.get("pk_kod_nan"), Lang.get("pk_login_fail")), zaloguj("12a4"));
		assertFalse(ConnectionManager.getInstance().isLogged());

		Okna.start(1);
		assertEquals(List.of(Lang.get("pk_login_fail")), zaloguj("4321"));
		assertFalse(ConnectionManager.getInstance().isLogged());
		// A failed login in mode 1 also leaves no open connection.
		assertNull(ConnectionManager.getInstance().getConnection());
	}

	// ---- odczyt i zapis przez urządzenie w trybie 0 i 1 ----

	@Test
	public void zapisDoCentraliZResetemIOdczytZwracajaUstawienia() {
		Okna.start(0);
		zaloguj(KOD);
		ustawOgolne();
		zapiszDoUrzadzenia("pk_save_master", "0A");
		// Clears the settings, so that the read that follows must bring back every value that was
		// written.
		wyczysc(0);
		assertEquals(List.of(Lang.get("pk_login_to_panel_question")), zaloguj(KOD));	//strona serwisowa z kodem została w centrali
		odczytajZUrzadzenia("pk_read_master", "0A");
		sprawdzOgolne();
	}

	@Test
	public void zapisDoPaneluSL255IOdczytZwracajaUstawienia() {
		Okna.start(1);
		zaloguj(KOD);
		ustawOgolne();
		zapiszDoUrzadzenia("pk_save_sl255", "01");
		wyczysc(1);
		assertEquals(List.of(Lang.get("pk_login_to_panel_question")), zaloguj(KOD));
		odczytajZUrzadzenia("pk_read_sl255", "01");
		sprawdzOgolne();
	}

	// ---- zapis i odczyt przez plik w trybie 0 i 1 ----

	@Test
	public void zapisDoPlikuIOtwarcieZwracajaUstawienia() throws Exception {
		Okna.start(0);
		ustawOgolne();
		File f = plik("tkom-tryb0.pcms");
		zapiszDoPliku(f);
		byte[] b = Files.readAllBytes(f.toPath());
		// The file starts with the 9 ASCII bytes "PCMS3.4.0", then a zero byte, then the mode at
		// index 10.
		assertEquals("PCMS3.4.0", new String(b, 0, 9, StandardCharsets.US_ASCII));
		assertEquals(0, b[9]);
		assertEquals(0, b[10]);	//tryb
		wyczysc(0);
		// After clearing, the call time shows the default "90" instead of the written "77".
		assertEquals("90", czasRozmowy());
		otworzPlik(f);
		czekajNaPlikKonf(f);
		sprawdzOgolne();
	}

	@Test
	public void zapisDoPlikuIOtwarcieWTrybie1() throws Exception {
		Okna.start(1);
		ustawOgolne();
		File f = plik("tkom-tryb1.pcms");
		zapiszDoPliku(f);
		// Byte 10 of the file is 1 for a file saved in mode 1.
		assertEquals(1, Files.readAllBytes(f.toPath())[10]);
		wyczysc(1);
		otworzPlik(f);
		czekajNaPlikKonf(f);
		sprawdzOgolne();
	}

	@Test
	public void plikInnegoTrybuOdrzucony() {
		Okna.start(0);
		ustawOgolne();
		File f0 = plik("tkom-odrzucony0.pcms");
		zapiszDoPliku(f0);
		Okna.start(1);
		otworzPlik(f0);
		// A mode 0 file opened in mode 1 is refused with its own message, and the settings stay at
		// the default "90".
		assertEquals(Lang.get("pk_cannot_read_1"), Okna.odpowiedz(0));
		assertEquals("90", czasRozmowy());

		ustawOgolne();
		File f1 = plik("tkom-odrzucony1.pcms");
		zapiszDoPliku(f1);
		Okna.start(0);
		otworzPlik(f1);
		// The reverse case, a mode 1 file opened in mode 0, uses a different message.
		assertEquals(Lang.get("pk_cannot_read_2"), Okna.odpowiedz(0));
		assertEquals("90", czasRozmowy());
	}

	@Test
	public void zmianaKoduSerwisowego() throws Exception {
		Okna.start(0);
		zaloguj(KOD);
		kliknij("Zmień kod serwisowy");
		Window d = Okna.okno(Lang.get("dlg_zmienkod_title"));
		//zły stary kod, potem powtórzenie inne niż nowy kod: odmowa, okno zostaje
		for (String[] zle : new String[][] {{"1111", "5678", "cm_bad_code"}, {KOD, "5679", "dlg_zmienkod_rozne"}}) {
			zmienKod(d, zle[0], "5678", zle[1]);
			// Each bad input shows an error and keeps the dialog open; the loop waits until the
			// change button is enabled again.
			assertTrue(Okna.odpowiedz(0).contains(Lang.get(zle[2])));
			Okna.czekaj(() -> Okna.znajdz(d, AbstractButton.class, b -> b.getText().equals(Lang.get("dlg_zmienkod_btn_zmien")) && b.isEnabled()) != null, "okno znów aktywne");
		}
		// Neither refused attempt may write to the central unit.
		assertEquals(0, ileWLogu(odLinii, "0A zapis"));
		zmienKod(d, KOD, "5678", "5678");
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie okna zmiany kodu");
		try {
			// A successful change writes page 0 at 0A once; after that the old code fails at login
			// and the new one works.
			assertEquals(1, ileWLogu(odLinii, "0A zapis strony 0"));
			odczytajZUrzadzenia("pk_read_master", "0A");	//bez ponownego logowania
			wyloguj();
			assertEquals(List.of(Lang.get("pk_login_fail")), zaloguj(KOD));
			assertEquals(List.of(Lang.get("pk_login_to_panel_question")), zaloguj("5678"));
			wyloguj();
		} finally {
			// Runs even if an assert fails, so the device gets KOD back for the other tests.
			przywrocKod(-1, (byte) 10, 5678);
			wyczysc(0);	//odczyt wczytał pustą pamięć centrali zastępnika; zmiana trybu nie zmienia kodu otwarcia
			Okna.naEDT(() -> { MasterSettings.getSettingsInstance().regenerateKodOtw(); ogolne().init(); return true; });
		}
	}

	@Test
	public void programowanieSystemoweWlaczenieIWylaczenie() throws Exception {
		Okna.start(0);
		wybierzPort();
		// Holding the port open on a separate connection makes the start fail with a communication
		// error.
		Connection zajety = new Connection(Urzadzenia.PORT);	//port zajęty: start kończy się błędem komunikacji
		zajety.connect();
		try {
			Okna.czekaj(() -> przelacznikProgSyst().isEnabled(), "aktywny przełącznik programowania systemowego");
			Okna.kliknij(przelacznikProgSyst());
			assertTrue(Okna.odpowiedz(0).contains(Lang.get("exc_comm").trim()));
		} finally {
			zajety.disconnect();
		}
		// After the failed start the mode stays off, and both the switch and login are enabled.
		assertFalse("tryb systemowy po błędzie startu", MasterSettings.getMasterInstance().isTrybProgSyst);
		assertTrue(Okna.naEDT(() -> aktywny(Lang.get("pk_enable_syst_prog")) && aktywny(Lang.get("pk_login"))));
		wlaczProgSyst();
		assertTrue(Okna.widac(panel(), Lang.get("pk_tryb_syst_prog")));
		assertEquals("port panelu w zakładce RFID", Urzadzenia.PORT, Okna.naEDT(() -> {
			// Turning the mode on also selects the device port in the RFID tab's port list.
			JComboBox<?> c = Okna.znajdz(WindowManager.getInstance().glowneRFID, JComboBox.class, x -> Okna.zawiera(x, Urzadzenia.PORT));
			return c == null ? null : c.getSelectedItem();
		}));
		assertTrue(Okna.naEDT(() -> aktywny(Lang.get("pk_read_system")) && aktywny(Lang.get("pk_save_system"))
				&& aktywny(Lang.get("refresh")) && aktywny(Lang.get("pk_btn_kodyserwis")) && !aktywny(Lang.get("pk_login"))));
		wylaczProgSyst();
		assertTrue(Okna.widac(panel(), Lang.get("pk_lbl_podajkod_master")));
		// After the mode is off, login is enabled again while the device reads and refresh are
		// disabled.
		assertTrue(Okna.naEDT(() -> aktywny(Lang.get("pk_login")) && !aktywny(Lang.get("pk_read_master")) && !aktywny(Lang.get("refresh"))));
		assertTrue("port zwolniony po wyłączeniu", WindowManager.getInstance().getPorts().contains(Urzadzenia.PORT));	//listy portów zakładek odświeżane przy wyłączeniu
	}

	@Test
	public void skanowanieHubowIOdswiezenieJednego() {
		wlaczProgSyst();
		skanuj();
		UstawieniaOph4 oph4 = WindowManager.getInstance().ustawieniaOph4;
		String podl = Lang.get("oph4_lbl_channel") + 0 + Lang.get("oph4_connected"), niepodl = Lang.get("oph4_lbl_channel") + 0 + Lang.get("oph4_not_connected");
		// The scan marks channel 0 of address 1 as connected and of address 2 as not connected,
		// and shows firmware 6.1 for address 1.
		assertEquals(podl, Okna.naEDT(() -> oph4.getKanalBtn(1, 0).getText()));
		assertEquals(niepodl, Okna.naEDT(() -> oph4.getKanalBtn(2, 0).getText()));
		assertEquals("<html>" + Lang.get("oph4_lbl_ver_firmware") + "6.1</html>", Okna.naEDT(() -> oph4.getFirmwareLbl(1).getText()));
		SystemProgramming sp = SystemProgramming.getInstance();
		assertTrue(sp.isConnectedPanelMaster(0, (byte) 0) && sp.isConnectedPanelMaster(0, (byte) 1) && sp.isConnectedPanelSlave(1, 0));
		assertEquals("PORTIERNIA 1.0", sp.getHubInfo(76, (byte) 0).getHubFirmware());
		assertEquals(6, sp.getConnectedPanels().size());	//panel i lista na kanale 0 huba 0/0, 0/1 i 1

		Okna.naEDT(() -> {
			// Removing the address info and refreshing the view makes channel 0 show as not
			// connected, so the hub refresh below must restore it.
			sp.deleteAddressInfo(1, (byte) 0);
			oph4.aktualizuj();
			return true;
		});
		assertEquals(niepodl, Okna.naEDT(() -> oph4.getKanalBtn(1, 0).getText()));
		int od = urz.log().size();
		Okna.kliknij(oph4.getOdswiezBtn(1));
		czekajNaLog(od, "OPH 1/0 informacja o hubie");
		Okna.czekaj(() -> podl.equals(oph4.getKanalBtn(1, 0).getText()), "hub 1 znów podłączony");
		// Refreshing a single hub queries only that hub, so exactly one hub-info line appears.
		assertEquals(1, ileWLogu(od, "informacja o hubie"));
	}

	@Test
	public void kodySerwisowePaneliZmianaPrzezPrzekierowanieIZapisWPliku() throws Exception {
		wlaczProgSyst();
		skanuj();
		kliknij(Lang.get("pk_btn_kodyserwis"));
		Window d = Okna.okno(Lang.get("pk_btn_kodyserwis"));
		@SuppressWarnings("unchecked")
		JComboBox<Object> panele = Okna.naEDT(() -> Okna.znajdz(d, JComboBox.class, x -> true));
		String a = Lang.get("adres") + ": ", k = ", " + Lang.get("kanal") + ": 0";
		// The dialog lists the three panels found by the scan: 0_0, 0_1 and 1, each on channel 0.
		assertEquals(List.of(a + "0_0" + k, a + "0_1" + k, a + "1" + k), Okna.naEDT(() -> Okna.pozycje(panele)));
		Okna.naEDT(() -> {
			panele.setSelectedIndex(2);
			Okna.znajdz(d, JTextField.class, x -> true).setText(KOD);
			Okna.znajdz(d, JCheckBox.class, x -> true).doClick();	//zapisuj kody w pliku
			return true;
		});
		Okna.kliknij(d, Lang.get("dlg_kodyserwis_save_code"));
		// Saving a code stores it under hub 1, card 0, channel 0 and marks the list entry with
		// "(KOD)".
		assertEquals(Integer.valueOf(KOD), MasterSettings.getMasterInstance().kodySerwisowe.getKod(1, 0, (byte) 0));
		assertEquals(a + "1" + k + " (KOD)", Okna.naEDT(() -> panele.getItemAt(2).toString()));

		Okna.naEDT(() -> { panele.setSelectedIndex(2); return true; });
		Okna.kliknij(d, Lang.get("dlg_kodyserwis_change_code"));
		Window z = Okna.okno(Lang.get("dlg_zmienkod_title"));
		int od = urz.log().size();
		zmienKod(z, KOD, "2468", "2468");
		Okna.czekaj(() -> !z.isShowing(), "zamknięcie okna zmiany kodu");
		try {
			// Changing the code through the redirection logs exactly four lines: open, read page
			// 1, write page 1, close.
			assertEquals(List.of("OPH 1/0 przekierowanie na kanał 0", "hub 1/0 kanał 0: 01 odczyt strony 1", "hub 1/0 kanał 0: 01 zapis strony 1",
					"OPH 1/0 zamknięcie przekierowania"), urz.log().subList(od, urz.log().size()));
			byte[] strona1 = stronaZaHubem(1, 0, (byte) 1, 1);
			// The code is stored little-endian in bytes 4 and 5 of page 1; 2468 is 0x09A4, so byte
			// 4 is 0xA4 and byte 5 is 0x09.
			assertEquals(2468, (strona1[4] & 0xFF) | (strona1[5] & 0xFF) << 8);
		} finally {
			przywrocKod(1, (byte) 1, 2468);
		}
		Okna.kliknij(d, Lang.get("zakoncz"));

		File f = plik("tkom-kody.pcms");
		zapiszDoPliku(f);
		MasterSettings.getMasterInstance().kodySerwisowe.clear();
		otworzPlik(f);
		czekajNaPlikKonf(f);
		// After clearing and reopening the file, the saved code is back, which shows it was
		// written to the file.
		assertEquals(Integer.valueOf(KOD), MasterSettings.getMasterInstance().kodySerwisowe.getKod(1, 0, (byte) 0));
	}

	@Test
	public void odczytSystemowyWybranychPaneliPomijaBlednyKod() throws Exception {
		wlaczProgSyst();
		skanuj();
		MasterSettings.getMasterInstance().kodySerwisowe.setKod(0, 0, (byte) 0, Integer.parseInt(KOD));
		// The code for panel 1 is wrong on purpose, so the read must skip it.
		MasterSettings.getMasterInstance().kodySerwisowe.setKod(1, 0, (byte) 0, 1111);
		zapiszSystemowo(66, new ConnectedPanel(0, 0, (byte) 0, true, false));
		// The displayed call time is reset to 90, so the 66 shown later can only come from the
		// read.
		Okna.naEDT(() -> { Settings.getMainInstance().ustawieniaOgolne.czas_rozmowy = 90; ogolne().init(); return true; });

		int od = urz.log().size();
		assertEquals(wiersze(), wybierzPanele("pk_read_system", "read", 0, 1, 4));
		String pominiete = Okna.odpowiedz(0);	//na końcu odczytu
		// The final message lists the skipped panel as address 1, channel 0.
		assertTrue(pominiete, pominiete.contains(Lang.get("sp_pominieto") + "<br>" + Lang.get("adres") + ": 1, " + Lang.get("kanal") + ": 0</html>"));
		Okna.czekaj(() -> aktywny(Lang.get("pk_read_system")), "koniec odczytu systemowego");
		assertEquals("66", czasRozmowy());
		assertEquals(1, ileWLogu(od, "hub 0/0 kanał 0: 0A odczyt strony 511"));
		assertEquals(1, ileWLogu(od, "hub 0/0 kanał 0: 0D odczyt strony 511"));
		// For the skipped panel only the code on page 1 is checked; no further pages are read, and
		// its redirection is still closed.
		assertEquals(0, ileWLogu(od, "hub 1/0 kanał 0: 01 odczyt strony 2"));	//tylko sprawdzenie kodu na stronie 1
		assertEquals(0, ileWLogu(od, "hub 0/1"));
		assertEquals("przekierowanie do pominiętego panelu zamknięte", 1, ileWLogu(od, "OPH 1/0 zamknięcie przekierowania"));
	}

	@Test
	public void zapisSystemowyWybranychPaneliIListy() throws Exception {
		wlaczProgSyst();
		skanuj();
		MasterSettings.getMasterInstance().kodySerwisowe.setKod(0, 0, (byte) 0, Integer.parseInt(KOD));
		MasterSettings.getMasterInstance().kodySerwisowe.setKod(1, 0, (byte) 0, Integer.parseInt(KOD));
		Okna.naEDT(() -> { pole("UstawieniaOgolneWnd.15", JTextField.class).setText("77"); return true; });
		int od = urz.log().size();
		assertEquals(wiersze(), wybierzPanele("pk_save_system", "save", 0, 1, 4));
		czekajNaLog(od, "OPH 1/0 zamknięcie przekierowania");
		Okna.czekaj(() -> aktywny(Lang.get("pk_read_system")), "koniec zapisu systemowego");
		assertEquals(1, ileWLogu(od, "hub 0/0 kanał 0: 0A zapis strony 511"));
		assertEquals(1, ileWLogu(od, "hub 0/0 kanał 0: 0D zapis strony 511"));
		assertEquals(1, ileWLogu(od, "hub 1/0 kanał 0: 01 zapis strony 511"));
		assertEquals(0, ileWLogu(od, "hub 0/1"));
		// Reading back through the redirection shows 77 in byte 0 of page 2 at the central unit
		// and of page 0 at the SL255 panel.
		assertEquals(77, stronaZaHubem(0, 0, (byte) 10, 2)[0]);	//czas rozmowy w centrali (strona 2)
		assertEquals(77, stronaZaHubem(1, 0, (byte) 1, 0)[0]);	//i w panelu SL255 (strona 0)
	}

	@Test
	public void eepromyOdczytuSystemowegoPrzegladanieKopiowanieIUsuwanie() throws Exception {
		wlaczProgSyst();
		skanuj();
		MasterSettings.getMasterInstance().kodySerwisowe.setKod(0, 0, (byte) 0, Integer.parseInt(KOD));
		MasterSettings.getMasterInstance().kodySerwisowe.setKod(0, 0, (byte) 1, Integer.parseInt(KOD));
		ConnectedPanel c0 = new ConnectedPanel(0, 0, (byte) 0, true, false), c1 = new ConnectedPanel(0, 0, (byte) 1, true, false);
		zapiszSystemowo(61, c0);
		zapiszSystemowo(62, c1);
		// Reading two masters with different call times (61 and 62) creates one extra EEPROM entry
		// for each.
		SystemProgramming.getInstance().readSystem(List.of(c0, c1)).join();

		@SuppressWarnings("unchecked")
		JComboBox<Settings> ee = Okna.naEDT(() -> Okna.znajdz(panel(), JComboBox.class, c -> c.isShowing() && c.getItemCount() > 0 && c.getItemAt(0) instanceof Settings));
		assertEquals(List.of(Lang.get("settings_mainee"), "Master[0] -> " + Lang.get("kanal") + ": 0", "Master[1] -> " + Lang.get("kanal") + ": 0"),
				Okna.naEDT(() -> Okna.pozycje(ee)));
		assertEquals("61", czasRozmowy());	//główny EEPROM z pierwszej centrali
		Okna.naEDT(() -> { ee.setSelectedIndex(2); return true; });
		assertEquals("62", czasRozmowy());
		kliknij("Kopiuj do głównego EEPROM");
		// Copying entry 2 into the main EEPROM removes that entry and keeps its value, 62, as the
		// main settings.
		assertEquals(2, (int) Okna.naEDT(() -> ee.getItemCount()));
		assertEquals("62", czasRozmowy());
		Okna.naEDT(() -> { ee.setSelectedIndex(1); return true; });
		assertEquals("61", czasRozmowy());
		kliknij("Usuń EEPROM");
		// Deleting the last extra EEPROM hides the list, shows the main value 62 and leaves a
		// single Settings instance.
		assertFalse(Okna.naEDT(() -> ee.isShowing()));
		assertEquals("62", czasRozmowy());
		assertFalse(Settings.hasMoreInstances());
	}
}
