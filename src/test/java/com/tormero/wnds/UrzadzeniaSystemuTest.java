/*
 * Drives the configuration program's Swing windows end to end against the single Urzadzenia
 * instance started for the class, then checks both the program's settings objects and what urz
 * logs or returns from urz.odczytaj. Before each test the main settings are cleared and the
 * windows refreshed on the EDT. Each test builds its state with helpers that touch Swing only
 * through Okna.naEDT, clicks controls by their Lang text, answers dialogs with Okna.odpowiedz, and
 * waits with Okna.czekaj or urz.czekajNa before asserting. Tests that switch system programming on
 * switch it off again in finally, so the next test finds the communication panel's button usable.
 */
package com.tormero.wnds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormero.Okna;
import com.tormero.Urzadzenia;
import com.tormero.connection.ConnectionManager;
import com.tormero.connection.SystemProgramming;
import com.tormero.main.Lang;
import com.tormero.main.MainWnd;
import com.tormero.main.WindowManager;
import com.tormero.settings.CharByteUtil;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Urządzenia systemu za kanałami OP-H4 (slave, lista, master, OPGSM, logi, flash, portiernia). */
public class UrzadzeniaSystemuTest {
	/**
	 * Port name that every dialog selects; czekajNaWolnyPort waits for this same name to reappear
	 * in WindowManager's port list.
	 */
	private static final String PORT = Urzadzenia.PORT;
	/**
	 * One instance for the whole class, so state it keeps is not reset between tests; tests that
	 * need a count compare against a baseline taken with urz.ile.
	 */
	private static Urzadzenia urz;

	@BeforeClass
	public static void start() throws Exception {
		urz = Urzadzenia.start(1234, 0, 1);
		Okna.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stays null if start threw before the assignment, and stop must not then fail on a null
		// reference.
		if (urz != null) urz.close();
	}

	@Before
	public void czystaKonfiguracja() {
		// Runs before every test, after start has already called it once.
		Okna.start(0);
		// naEDT passes the lambda's result back to the caller, so lambdas that only act return
		// true; edytorKanalu relies on this to get the found panel.
		Okna.naEDT(() -> {
			Settings.getMainInstance().clearSettings(0);
			// Windows are refreshed after the clear so none of them keeps showing the previous
			// test's settings.
			WindowManager.getInstance().aktualizujOkna();
			return true;
		});
	}

	@After
	public void sprzatanie() {
		Okna.posprzataj();
	}

	/** Kanał (adres, kanał) o numerze nr otwarty w edytorze, z unifonami 1..3 dodanymi przyciskiem zakresu. */
	private static OknoOPH4panel edytorKanalu(int adres, int kanal, int nr) {
		// The channel is stored in settings first, and only then is its button fetched from the
		// OP-H4 tab by (adres, kanal).
		kanal(adres, kanal, nr);
		Okna.kliknij(WindowManager.getInstance().ustawieniaOph4.getKanalBtn(adres, kanal));
		Window okno = Okna.okno(Lang.get("oph4_konfiguracja"));
		// The predicate accepts anything, so the first OknoOPH4panel found in the window is used.
		OknoOPH4panel p = Okna.naEDT(() -> Okna.znajdz(okno, OknoOPH4panel.class, x -> true));
		Okna.naEDT(() -> {
			// Range 1 to 3 is typed into the fields before the add-range button reads them.
			p.textZakresStart.setText("1");
			p.textZakresEnd.setText("3");
			return true;
		});
		Okna.kliknij(p, Lang.get("OknoOPH4panel.dodaj_zakres"));
		return p;
	}

	/** Wybiera port zastępnika w liście portów okna (po odświeżeniu listy). */
	private static void port(Container gdzie) {
		// Refreshing first puts PORT into the lists; the combo box is then picked by whether it
		// contains PORT, not by position, so windows with several combo boxes still hit the right
		// one.
		Okna.kliknij(gdzie, "Odśwież porty");
		Okna.naEDT(() -> {
			JComboBox<?> c = Okna.znajdz(gdzie, JComboBox.class, x -> Okna.zawiera(x, PORT));
			c.setSelectedItem(PORT);
			return true;
		});
	}

	private static void kod(Container gdzie, String kod) {
		Okna.naEDT(() -> {
			// The first password field in the window receives the code.
			Okna.znajdz(gdzie, JPasswordField.class, x -> true).setText(kod);
			return true;
		});
	}

	/**
	 * Reads a 32-bit little-endian int; each & 0xFF stops sign extension of the byte. Example:
	 * bytes D2 04 00 00 give 0x04D2 = 1234.
	 */
	private static int liczbaLE(byte[] s, int od) {
		return (s[od] & 0xFF) | (s[od + 1] & 0xFF) << 8 | (s[od + 2] & 0xFF) << 16 | (s[od + 3] & 0xFF) << 24;
	}

	/** Wywoływane na EDT. */
	private static boolean widacWpisLL(OknoOPH4panel p, String tekst) {
		// Column 0 is skipped; a cell matches only if its whole value equals tekst, so "KOWALSKI
		// JAN" must appear as one cell.
		for (int r = 0; r < p.tableLL.getRowCount(); r++)
			for (int k = 1; k < p.tableLL.getColumnCount(); k++)
				if (tekst.equals(p.tableLL.getValueAt(r, k))) return true;
		return false;
	}

	/** Kanał (adres, kanał) o numerze nr tylko w ustawieniach (jak po DialogNewEditOPH4). */
	private static void kanal(int adres, int kanal, int nr) {
		Okna.naEDT(() -> {
			Settings m = MasterSettings.getSettingsInstance();
			try {
				// nr, adres and kanal are narrowed to short and byte, so values outside those
				// ranges wrap.
				m.tablicaOPH4.setAdr((short) nr, (byte) adres, (byte) kanal);
			} catch (Exception e) {
				// Any failure is rethrown, so setNumer never runs for a channel whose address was
				// not stored.
				throw new IllegalStateException(e);
			}
			m.numeryTablicOPH4.setNumer((byte) adres, (byte) kanal);
			// The OP-H4 tab is rebuilt so that rows and buttons exist for the new channel.
			WindowManager.getInstance().ustawieniaOph4.aktualizuj();
			return true;
		});
	}

	/** Zakładka Moduły OP-H4 na wierzchu (jej przyciski są widoczne). */
	private static UstawieniaOph4 zakladkaOph4() {
		Okna.naEDT(() -> {
			// The first JTabbedPane in the main window is taken, and its tab is chosen by the
			// localized title.
			JTabbedPane t = Okna.znajdz(MainWnd.getInstance(), JTabbedPane.class, x -> true);
			t.setSelectedIndex(t.indexOfTab(Lang.get("main_oph4")));
			return true;
		});
		return WindowManager.getInstance().ustawieniaOph4;
	}

	/** Przycisk o danym tekście w ktory-m (od 0) wierszu danej klasy na zakładce OP-H4. */
	private static AbstractButton przyciskWiersza(Class<? extends Component> wiersz, int ktory, String tekst) {
		// A one-element array lets the lambda keep a counter; the predicate holds for the
		// candidate tested when the counter equals ktory, e.g. ktory 1: first row sees 0, second
		// sees 1 and is taken.
		int[] n = {0};
		UstawieniaOph4 zakladka = zakladkaOph4();
		// The isShowing filter counts only buttons on the selected tab, which is why zakladkaOph4
		// runs first.
		return Okna.naEDT(() -> Okna.znajdz(Okna.znajdz(zakladka, wiersz, x -> n[0]++ == ktory), JButton.class,
				b -> tekst.equals(b.getText()) && b.isShowing()));
	}

	/**
	 * Reads a 16-bit big-endian value; bytes 00 0C give 12.
	 */
	private static short krotkaBE(byte[] s, int od) {
		return (short) ((s[od] & 0xFF) << 8 | s[od + 1] & 0xFF);
	}

	/** Włącza (z odświeżeniem listy hubów) albo wyłącza programowanie systemowe przyciskami panelu komunikacji. */
	private static void trybSystemowy(boolean wlacz) {
		PanelKomunikacji pk = WindowManager.getInstance().panelKomunikacji;
		AbstractButton b = Okna.przycisk(pk, Lang.get(wlacz ? "pk_enable_syst_prog" : "pk_disable_syst_prog"));
		// Either button may still be disabled while earlier communication ends.
		Okna.czekaj(b::isEnabled, "przycisk programowania systemowego");
		if (wlacz) {
			port(pk);
			// The count is taken before the click so the wait below needs a new entry, not one
			// left by an earlier test.
			long skanow = urz.ile("informacja o portierni");
			Okna.kliknij(b);
			// The mode flag must be set by the time the click returns.
			assertTrue(MasterSettings.getMasterInstance().isTrybProgSyst);
			Okna.kliknij(pk, Lang.get("refresh"));
			Okna.czekaj(() -> urz.ile("informacja o portierni") > skanow, "przegląd hubów");
			// After the hub scan the connection closes; hub 0 with address 1 must then be known as
			// connected.
			Okna.czekajNaRozlaczenie();
			assertTrue(SystemProgramming.getInstance().isConnectedOph(0, (byte) 1));
		} else {
			// Baseline so the wait needs a stop logged by this click.
			long koncow = urz.ile("koniec programowania systemowego");
			Okna.kliknij(b);
			Okna.czekaj(() -> urz.ile("koniec programowania systemowego") > koncow, "stop programowania");
			// The connection is cleared before the next test, and the wait lets the button become
			// usable again.
			ConnectionManager.getInstance().clearConnection();
			Okna.czekaj(b::isEnabled, "przycisk programowania systemowego");
		}
	}

	/** Plik oprogramowania w nowym formacie: bajt długości nagłówka, "URZĄDZENIE\0" "WERSJA\0", strony. */
	private static File plikOprogramowania(String urzadzenie, String wersja, int dlStrony, int stron) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The header is two NUL-terminated ASCII strings; "OP-H4V3" and "6.2" give 8 + 4 = 12
		// bytes.
		byte[] naglowek = (urzadzenie + "\0" + wersja + "\0").getBytes(StandardCharsets.US_ASCII);
		// The length byte counts itself, so 12 header bytes give 13; write(int) keeps only the low
		// 8 bits, so the total must stay under 256.
		o.write(1 + naglowek.length);
		o.write(naglowek);
		for (int i = 0; i < stron; i++) {
			byte[] strona = new byte[dlStrony];
			// Page i is filled with 0x50 + i, so pages differ from each other.
			Arrays.fill(strona, (byte) (0x50 + i));
			o.write(strona);
		}
		File f = File.createTempFile("fw-" + urzadzenie, ".bin");
		// The temporary file is removed when the JVM exits.
		f.deleteOnExit();
		Files.write(f.toPath(), o.toByteArray());
		return f;
	}

	/** Po aktualizacji port wraca na listę portów (następne okno go wybiera). */
	private static void czekajNaWolnyPort() {
		// Waits up to 5000 ms; the next flash window picks its port from this list.
		Okna.czekaj(() -> WindowManager.getInstance().getPorts().contains(PORT), "port zwolniony po aktualizacji", 5000);
	}

	/** Wczytuje plik w oknie DialogFlash i zapisuje go do urządzenia (port wybrany przez tryb systemowy). */
	private static void wgraj(Window d, File plik) {
		Okna.kliknij(d, Lang.get("GlowneAktualizacjaUrzadzen.open_file"));
		Okna.wybierzPlik(plik);
		// The port was already chosen by trybSystemowy, so the combo box must show PORT without
		// selecting it here.
		assertEquals(PORT, Okna.naEDT(() -> Okna.znajdz(d, JComboBox.class, x -> true).getSelectedItem()));
		Okna.kliknij(d, Lang.get("GlowneAktualizacjaUrzadzen.save_to_panel"));
		// Closing of the window is the signal that writing has finished.
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie okna aktualizacji");
	}

	/** Pola tekstowe okna w kolejności układu (na EDT). */
	private static List<JTextField> pola(Container c) {
		List<JTextField> l = new ArrayList<>();
		// ArrayList.add returns true, so the negated predicate is never true and the search visits
		// every field, collecting them in visit order.
		Okna.znajdz(c, JTextField.class, t -> !l.add(t));
		return l;
	}

	/** Klika przycisk okna, gdy będzie aktywny (okno logów wyłącza przyciski na czas komunikacji). */
	private static void kliknijGdy(Container gdzie, String tekst) {
		AbstractButton b = Okna.przycisk(gdzie, tekst);
		// Waits until the button is enabled, since clicking a disabled one would do nothing.
		Okna.czekaj(b::isEnabled, "aktywny przycisk " + tekst);
		Okna.kliknij(b);
	}

	private static void wpisz(List<JTextField> pola, String... teksty) {
		Okna.naEDT(() -> {
			// Only the first teksty.length fields are set; more texts than fields throws
			// IndexOutOfBoundsException.
			for (int i = 0; i < teksty.length; i++) pola.get(i).setText(teksty[i]);
			return true;
		});
	}


	@Test
	public void zapisPaneluSlaveIListyLokatorowZaKanalem() throws Exception {
		// Hub 1, channel 0, number 12, with unifons 1 to 3.
		OknoOPH4panel p = edytorKanalu(1, 0, 12);
		Okna.naEDT(() -> {
			try {
				// One tenant for address 1, channel 0; oknoOpened reloads the panel so the entry
				// is visible.
				MasterSettings.getSettingsInstance().locList.add("KOWALSKI", "JAN", (byte) 1, (byte) 0, 1);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			p.getFunc().oknoOpened();
			return true;
		});

		//zły kod serwisowy: komunikat, nic nie zapisano
		Okna.kliknij(p, Lang.get("OknoOPH4panel.zapisz_slave"));
		Window d = Okna.okno(Lang.get("dlg_sl_title"));
		port(d);
		kod(d, "4321");
		Okna.kliknij(d, Lang.get("save"));
		// The wrong code must give the wrong-code message and not a single logged page write.
		assertEquals(Lang.get("dlg_sl_niepoprawnykod"), Okna.odpowiedz(0));
		assertEquals(0, urz.ile("01 zapis strony"));

		kod(d, "1234");
		Okna.kliknij(d, Lang.get("save"));
		// Waits up to 60 s for device 01's page 511 to be written.
		urz.czekajNa("01 zapis strony 511", 60000);
		assertEquals(Lang.get("cm_writing_end"), Okna.odpowiedz(1));
		Okna.czekajNaRozlaczenie();
		byte[][] s = urz.odczytaj((byte) 1, 1, 421);
		assertEquals(1234, liczbaLE(s[0], 4));		//kod serwisowy urządzenia zachowany
		// The first 39 bytes of page 1 decode to surname and first name joined by \r.
		assertEquals("KOWALSKI\rJAN", new CharByteUtil().byteArrayToString(Arrays.copyOf(s[1], 39)));
		assertEquals(1, s[1][127]);					//jeden wpis listy lokatorów

		//lista lokatorów kanału: zapis do modułu listy i odczyt z powrotem
		Okna.kliknij(p, Lang.get("OknoOPH4panel.ll_zapisz_slave"));
		d = Okna.okno(Lang.get("DialogZapisDoListySlave.title"));
		port(d);
		Okna.kliknij(d, Lang.get("save"));
		urz.czekajNa("0D zapis strony 511", 60000);
		assertEquals(Lang.get("cm_writing_end_restart"), Okna.odpowiedz(0));
		Okna.czekajNaRozlaczenie();

		Okna.naEDT(() -> {
			// The tenant list is emptied in the program, so the entry can only come back through
			// the read from the module.
			MasterSettings.getSettingsInstance().locList.deleteAll();
			p.getFunc().oknoOpened();
			return true;
		});
		// Confirms the entry is gone before reading, so the later match proves the read restored
		// it.
		assertFalse(Okna.naEDT(() -> widacWpisLL(p, "KOWALSKI JAN")));
		Okna.kliknij(p, Lang.get("OknoOPH4panel.ll_odczyt_slave"));
		d = Okna.okno(Lang.get("DialogZapisDoListySlave.title_read"));
		port(d);
		Okna.kliknij(d, Lang.get("read"));
		Okna.czekaj(() -> widacWpisLL(p, "KOWALSKI JAN"), "wpis listy po odczycie", 30000);
		Okna.czekajNaRozlaczenie();
		// The read must have reached page 511 of 0D.
		assertTrue(urz.log().stream().anyMatch(l -> l.equals("0D odczyt strony 511")));
	}

	@Test
	public void kanalMasteraObslugujeWybraneAdresyOPH4() throws Exception {
		// Three hubs on channel 0 with numbers 12, 23 and 34.
		kanal(1, 0, 12);
		kanal(2, 0, 23);
		kanal(3, 0, 34);
		AbstractButton kanal0 = przyciskWiersza(UstawieniaOph4.WierszMaster.class, 0, Lang.get("oph4_lbl_channel") + 0);
		Okna.kliknij(kanal0);
		Window w = Okna.okno(Lang.get("oph4_adresy_title"));
		// Deselect all first, so after ticking row 0 only address 1 is chosen.
		Okna.kliknij(w, Lang.get("GlowneRFID.deselect_all"));
		Okna.naEDT(() -> {
			Okna.znajdz(w, JTable.class, x -> true).setValueAt(true, 0, 1);	//adres 1
			return true;
		});
		Okna.kliknij(w, Lang.get("OK"));
		// OK stores only address 1 for channel 0.
		assertEquals(List.of(1), MasterSettings.getSettingsInstance().masterAdresy.getAdresy(0, (byte) 0));

		Okna.kliknij(kanal0);
		Window w2 = Okna.okno(Lang.get("oph4_adresy_title"));
		JTable t = Okna.naEDT(() -> Okna.znajdz(w2, JTable.class, x -> true));
		// The reopened window must show the saved choice: row 0 ticked, rows 1 and 2 not.
		assertEquals(List.of(true, false, false), Okna.naEDT(() -> List.of(t.getValueAt(0, 1), t.getValueAt(1, 1), t.getValueAt(2, 1))));
		Okna.naEDT(() -> { t.setValueAt(true, 1, 1); return true; });	//adres 2 zaznaczony i zapisany bez OK
		port(w2);
		kod(w2, "1234");
		Okna.kliknij(w2, Lang.get("save"));
		urz.czekajNa("0A zapis strony 511", 60000);
		assertEquals(Lang.get("cm_writing_end"), Okna.odpowiedz(1));
		Okna.czekajNaRozlaczenie();

		byte[][] s = urz.odczytaj((byte) 0x0A, 0, 3);
		assertEquals(1234, liczbaLE(s[0], 4));			//kod serwisowy centrali zachowany
		// Hub n sits at offset n * 8 of page 1 as a big-endian number; hub 2 is at 16 and reads
		// 23.
		assertEquals(12, krotkaBE(s[1], 1 * 8));		//hub 1, kanał 0 obsługiwany
		assertEquals(23, krotkaBE(s[1], 2 * 8));		//hub 2 zaznaczony w tabeli
		// The save also stores address 2 in settings, although OK was never clicked.
		assertEquals(List.of(1, 2), MasterSettings.getSettingsInstance().masterAdresy.getAdresy(0, (byte) 0));
		assertEquals(0, krotkaBE(s[1], 3 * 8));			//hub 3 nie wybrany
	}

	@Test
	public void opgsmPinIZapisKonfiguracji() throws Exception {
		AbstractButton opgsm = przyciskWiersza(UstawieniaOph4.WierszOPH4.class, 0, Lang.get("oph4_opgsm"));
		Okna.kliknij(opgsm);
		Window d = Okna.okno(Lang.get("dlg_opgsm_title"));
		// The first text field of the OPGSM window is the PIN.
		JTextField pin = Okna.naEDT(() -> Okna.znajdz(d, JTextField.class, x -> true));
		Okna.naEDT(() -> {
			pin.setText("12a4");
			return true;
		});
		Okna.kliknij(d, Lang.get("OK"));
		// A PIN with a letter is rejected with the opgsm_pin_nan text and the window stays open.
		assertTrue(Okna.odpowiedz(0).contains(Lang.get("opgsm_pin_nan")));
		Okna.naEDT(() -> {
			pin.setText("4321");
			return true;
		});
		Okna.kliknij(d, Lang.get("OK"));
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie okna OPGSM");
		// The PIN is stored for module 1.
		assertEquals("4321", MasterSettings.getSettingsInstance().opgsm.getModule(1).getPinCode());

		Okna.kliknij(opgsm);
		Window d2 = Okna.okno(Lang.get("dlg_opgsm_title"));
		assertEquals("4321", Okna.naEDT(() -> Okna.znajdz(d2, JTextField.class, x -> true).getText()));
		port(d2);
		Okna.kliknij(d2, Lang.get("dlg_opgsm_zapisz"));
		assertEquals(Lang.get("cm_writing_end_restart"), Okna.odpowiedz(0));
		Okna.czekajNaRozlaczenie();
		// Exactly one CC entry may be logged, and it carries the 12808-byte size.
		assertEquals(List.of("CC zapis konfiguracji OPGSM (12808 B)"), urz.log().stream().filter(l -> l.startsWith("CC ")).toList());
	}

	@Test
	public void logiILicznikResetowHubaKartyRozszerzen() throws Exception {
		trybSystemowy(true);
		try {
			// Row 1 of the master rows.
			Okna.kliknij(przyciskWiersza(UstawieniaOph4.WierszMaster.class, 1, Lang.get("oph4_btn_logs")));	//OP-H4_0_1
			Window d = Okna.okno(Lang.get("dlg_oph4_logs.title"));
			JTextArea tekst = Okna.naEDT(() -> Okna.znajdz(d, JTextArea.class, x -> true));
			kliknijGdy(d, Lang.get("dlg_oph4_logs.btn_logread"));
			Okna.czekaj(() -> tekst.getText().contains("start programowania systemowego"), "dziennik huba 0_1");
			// The read was already shown, so one second is enough to find its log entry.
			urz.czekajNa("OPH 0/1 logi: odczyt", 1000);

			// nanoTime gives a file name that does not clash with earlier runs.
			File plik = new File(System.getProperty("java.io.tmpdir"), "logi-" + System.nanoTime() + ".txt");
			plik.deleteOnExit();
			kliknijGdy(d, Lang.get("dlg_oph4_logs.btn_save_file"));
			Okna.wybierzPlik(plik);
			Okna.czekaj(plik::exists, "plik z dziennikiem");
			// The saved file must equal the text area with \n turned into \r\n.
			assertEquals(Okna.naEDT(tekst::getText).replace("\n", "\r\n"), Files.readString(plik.toPath()));

			kliknijGdy(d, Lang.get("dlg_oph4_logs.btn_logdel"));
			// The delete asks for confirmation first; option 0 accepts it.
			assertEquals(Lang.get("dlg_oph4_logs.q_reset_logs"), Okna.odpowiedz(0));
			Okna.czekaj(() -> tekst.getText().equals(Lang.get("dlg_oph4_logs.msg_deleted_logs")), "usunięcie dziennika");
			kliknijGdy(d, Lang.get("dlg_oph4_logs.btn_logread"));
			// A new read after deletion must return an empty log.
			Okna.czekaj(() -> tekst.getText().isEmpty(), "pusty dziennik huba 0_1");

			kliknijGdy(d, Lang.get("dlg_oph4_logs.btn_rescnt_read"));
			Okna.czekaj(() -> tekst.getText().equals("Liczba resetów: 0"), "licznik resetów");
			kliknijGdy(d, Lang.get("dlg_oph4_logs.btn_rescnt_del"));
			assertEquals(Lang.get("dlg_oph4_logs.q_reset_resets"), Okna.odpowiedz(0));
			Okna.czekaj(() -> tekst.getText().equals(Lang.get("dlg_oph4_logs.msg_deleted_resets")), "wyzerowanie licznika");
			Okna.naEDT(() -> {
				// Disposed before hub 0_0's window opens with the same title, so only one window
				// of that title is open when Okna.okno looks.
				d.dispose();
				return true;
			});

			//hub 0_0 ma swój dziennik: ramki LS/LE/RS/RE niosą adres karty
			Okna.kliknij(przyciskWiersza(UstawieniaOph4.WierszMaster.class, 0, Lang.get("oph4_btn_logs")));
			Window d0 = Okna.okno(Lang.get("dlg_oph4_logs.title"));
			JTextArea tekst0 = Okna.naEDT(() -> Okna.znajdz(d0, JTextArea.class, x -> true));
			kliknijGdy(d0, Lang.get("dlg_oph4_logs.btn_logread"));
			Okna.czekaj(() -> tekst0.getText().contains("start programowania systemowego"), "dziennik huba 0_0");
			Okna.czekajNaRozlaczenie();
			Okna.naEDT(() -> {
				d0.dispose();
				return true;
			});
			// The log and reset-counter operations must be logged in exactly this order and no
			// others.
			assertEquals(List.of("OPH 0/1 logi: odczyt", "OPH 0/1 logi: kasowanie", "OPH 0/1 logi: odczyt",
					"OPH 0/1 licznik resetów: odczyt", "OPH 0/1 licznik resetów: kasowanie", "OPH 0/0 logi: odczyt"),
					urz.log().stream().filter(l -> l.contains(" logi: ") || l.contains(" licznik resetów: ")).toList());
		} finally {
			trybSystemowy(false);
		}
	}

	@Test
	public void aktualizacjaOprogramowaniaWTrybieSystemowym() throws Exception {
		File oph4 = plikOprogramowania("OP-H4V3", "6.2", 2056, 1);
		File ma765 = plikOprogramowania("MA765R_PL", "3.2", 267, 1);
		File portiernia = plikOprogramowania("PORTIERNIA", "1.1", 267, 1);
		trybSystemowy(true);
		try {
			//hub OP-H4_1: plik innego urządzenia odrzucony, plik OP-H4 wgrany ramką 'B'
			Okna.kliknij(przyciskWiersza(UstawieniaOph4.WierszOPH4.class, 0, Lang.get("oph4_flash")));
			Window d = Okna.okno(Lang.get("dlg_flash_title"));
			Okna.kliknij(d, Lang.get("GlowneAktualizacjaUrzadzen.open_file"));
			Okna.wybierzPlik(ma765);
			// A file for another device gives the wrong-file message, and the save button stays
			// disabled.
			assertEquals(Lang.get("dlg_flash_incorrect_file"), Okna.odpowiedz(0));
			assertFalse(Okna.przycisk(d, Lang.get("GlowneAktualizacjaUrzadzen.save_to_panel")).isEnabled());
			wgraj(d, oph4);
			// Hub 1/0 must report one accepted page, matching the one page in the file.
			urz.czekajNa("hub 1/0 koniec flash: urządzenie przyjęło 1 stron", 20000);
			czekajNaWolnyPort();

			//MA765 za kanałem 0 huba 0_0: okno adresów kanału mastera -> Aktualizuj
			Okna.kliknij(przyciskWiersza(UstawieniaOph4.WierszMaster.class, 0, Lang.get("oph4_lbl_channel") + 0 + Lang.get("oph4_connected")));
			Window adresy = Okna.okno(Lang.get("oph4_adresy_title"));
			Okna.kliknij(adresy, Lang.get("oph4_flash"));
			d = Okna.okno(Lang.get("dlg_flash_title"));
			wgraj(d, ma765);
			urz.czekajNa("hub 0/0 kanał 0: 0A koniec flash (EOT): urządzenie przyjęło 1 stron", 20000);
			// The flash through the hub ends only after the hub closes the redirection.
			urz.czekajNa("OPH 0/0 zamknięcie przekierowania", 5000);
			czekajNaWolnyPort();
			Okna.naEDT(() -> {
				adresy.dispose();
				return true;
			});

			//portiernia: ramka '}', strony 267 B, EOT
			Okna.kliknij(przyciskWiersza(UstWierszPortiernia.class, 0, Lang.get("oph4_flash")));
			d = Okna.okno(Lang.get("dlg_flash_title"));
			wgraj(d, portiernia);
			// The lodge flash ends with EOT after one page.
			urz.czekajNa("4C koniec flash (EOT): urządzenie przyjęło 1 stron", 20000);
		} finally {
			trybSystemowy(false);
		}
	}

	@Test
	public void portierniaUstawieniaGlowneZapisIOdczytEEPROM() throws Exception {
		AbstractButton ustawienia = przyciskWiersza(UstWierszPortiernia.class, 0, Lang.get("lodge.mainsettings"));
		Okna.kliknij(ustawienia);
		Window d = Okna.okno(Lang.get("lodge.dialogmainsettings.title"));
		//pola: czas na zestawienie, czas rozmowy, przekierowanie, czas dzwonienia, czas dzwonienia po odebraniu
		List<JTextField> pola = Okna.naEDT(() -> pola(d));
		wpisz(pola, "60", "120", "5", "70", "15");
		Okna.kliknij(d, "Zapisz");
		// 70 exceeds 60 in the first field, which must give the UstawieniaOgolneWnd.142 message.
		assertTrue(Okna.odpowiedz(0).contains(Lang.get("UstawieniaOgolneWnd.142")));	//dzwonienie dłuższe niż zestawienie
		Okna.czekaj(d::isShowing, "okno ustawień wraca po błędzie");
		// 30 no longer exceeds 60, so this save goes through.
		wpisz(pola, "60", "120", "5", "30", "15");
		Okna.kliknij(d, "Zapisz");
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie okna ustawień");
		// czas_rozmowy is read through & 0xFF as an unsigned byte; 120 comes back as 120.
		assertEquals(120, MasterSettings.getSettingsInstance().ustawieniaOgolnePortiernia.czas_rozmowy & 0xFF);

		// The port is chosen on the communication panel, since system mode is off in this test.
		port(WindowManager.getInstance().panelKomunikacji);
		long stopow = urz.ile("koniec programowania systemowego");
		Okna.kliknij(przyciskWiersza(UstWierszPortiernia.class, 0, Lang.get("lodge.dev.save")));
		assertEquals(Lang.get("lodge.dev.save.question"), Okna.odpowiedz(0));
		// The save has finished when a new stop entry appears beyond the baseline.
		Okna.czekaj(() -> urz.ile("koniec programowania systemowego") > stopow, "zapis portierni", 60000);
		Okna.czekajNaRozlaczenie();
		// Page 511 of 4C must have been written exactly once.
		assertEquals(1, urz.ile("4C zapis strony 511"));

		//odczyt z urządzenia zastępuje ustawienia programu
		Okna.naEDT(() -> {
			// Settings are cleared so the dialog values can only come from the device read.
			Settings.getMainInstance().clearSettings(0);
			return true;
		});
		Okna.kliknij(przyciskWiersza(UstWierszPortiernia.class, 0, Lang.get("lodge.dev.read")));
		assertEquals(Lang.get("lodge.dev.read.question"), Okna.odpowiedz(0));
		// stopow + 1 because the save above already added one stop entry.
		Okna.czekaj(() -> urz.ile("koniec programowania systemowego") > stopow + 1, "odczyt portierni", 60000);
		Okna.czekajNaRozlaczenie();
		Okna.kliknij(ustawienia);
		Window d2 = Okna.okno(Lang.get("lodge.dialogmainsettings.title"));
		// The read must restore all five values as typed in the second attempt.
		assertEquals(List.of("60", "120", "5", "30", "15"), Okna.naEDT(() -> pola(d2).stream().map(JTextField::getText).toList()));
		// Closes the dialog by saving the values it now shows.
		Okna.kliknij(d2, "Zapisz");
	}
}
