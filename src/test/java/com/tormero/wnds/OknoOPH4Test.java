/*
 * Exercises the OP-H4 channel windows with real Swing events. It covers defining and editing a
 * channel number, unifon ranges, per-user settings, NU/SU assignment, code tables, RF keys read
 * through the reader dialog from Urzadzenia, the locator list and banner, file import and export,
 * business cards and OP-GSM settings. Settings come from MasterSettings.getSettingsInstance and
 * windows from the WindowManager singleton. Every test starts from a fresh mode-0 configuration
 * with the OP-H4 tab selected, and the editor is closed afterwards. zdefiniujKanal defines a
 * channel, otworzEdytor opens its editor and zakres edits numbers; kanalZNumerami chains all
 * three.
 */
package com.tormero.wnds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormero.Okna;
import com.tormero.Urzadzenia;
import com.tormero.main.Lang;
import com.tormero.main.MainWnd;
import com.tormero.main.WindowManager;
import com.tormero.settings.LocatorList;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.ListaABC;
import com.tormero.settings.master.UstawieniaIndywidualne;
import com.tormero.settings.master.UstawieniaIndywidualne.UstIndywidualne;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Kanały OP-H4 (DialogNewEditOPH4) i edytor kanału (OknoOPH4, OknoOPH4panel, OknoOPH4func). */
public class OknoOPH4Test {
	/**
	 * Started once for the class and closed in koniec, after mode 0 is restored.
	 */
	private static Urzadzenia urzadzenia;

	/**
	 * A per-test folder for exported and saved files.
	 */
	@Rule
	public TemporaryFolder katalog = new TemporaryFolder();

	@BeforeClass
	public static void startUrzadzen() throws Exception {
		urzadzenia = Urzadzenia.start(1234);
	}

	@AfterClass
	public static void koniec() throws Exception {
		Okna.start(0);
		Okna.naEDT(() -> { MasterSettings.getMasterInstance().setTrybPracy(0); return true; });
		urzadzenia.close();
	}

	/** Czysta konfiguracja trybu 0 (jak po zmianie trybu) i widoczna zakładka modułów OP-H4. */
	@Before
	public void nowaKonfiguracja() {
		Okna.start(0);
		Okna.naEDT(() -> {
			MasterSettings.getMasterInstance().setTrybPracy(0);
			zakladka("main_oph4");
			return true;
		});
	}

	@After
	public void zamknijEdytor() {
		// Runs even after a failed test, so the next test's configuration is not edited through a
		// stale window.
		Okna.naEDT(() -> { WindowManager.getInstance().closeOknoOph4(); return true; });
	}

	private static void zakladka(String klucz) {
		JTabbedPane t = Okna.znajdz(MainWnd.getInstance(), JTabbedPane.class, x -> true);
		// The tab is picked by its translated title, so the current language matters.
		t.setSelectedIndex(t.indexOfTab(Lang.get(klucz)));
	}

	private static Settings ust() {
		return MasterSettings.getSettingsInstance();
	}

	private static byte kanAdr(int adr, int kan) {
		return UstawieniaIndywidualne.generateNrAdrOPH4((byte) adr, (byte) kan);
	}

	private static List<JTextField> polaTekstowe(Container c) {
		List<JTextField> l = new ArrayList<>();
		// The predicate always returns false because add returns true, so the search never stops
		// early and collects every text field in visiting order; callers pick fields by that
		// index.
		Okna.znajdz(c, JTextField.class, f -> !l.add(f));
		return l;
	}

	private static void wpisz(JTextField f, String tekst) {
		Okna.naEDT(() -> { f.setText(tekst); return true; });
	}

	/** Nowy kanał przyciskiem „Kanał k” w wierszu OP-H4 o adresie adr: DialogNewEditOPH4 z numerem i opcjonalnie ABC. */
	private static void zdefiniujKanal(int adr, int kan, String nr, String abc) {
		Okna.kliknij(WindowManager.getInstance().ustawieniaOph4.getKanalBtn(adr, kan));
		// The dialog title names both the OP-H4 address and the channel.
		Window d = Okna.okno(Lang.get("dlg_ne_oph4") + ": " + adr + ", " + Lang.get("dlg_ne_kanal") + ": " + kan);
		wypelnijNumerKanalu(d, nr, abc);
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie DialogNewEditOPH4");
	}

	private static void wypelnijNumerKanalu(Window d, String nr, String abc) {
		List<JTextField> pola = Okna.naEDT(() -> polaTekstowe(d));
		JCheckBox chkABC = Okna.naEDT(() -> Okna.znajdz(d, JCheckBox.class, x -> true));
		// The OK label is padded with five spaces on each side, as in the dialog.
		AbstractButton ok = Okna.przycisk(d, "     " + Lang.get("OK") + "     ");
		//wpisanie i OK w jednym zdarzeniu: otwarcie okna (windowOpened) wpisuje zapisany numer
		SwingUtilities.invokeLater(() -> {
			pola.get(0).setText(nr);
			// Clicked only when its state differs from whether abc is given, so the box ends up
			// selected exactly when abc is not null.
			if (chkABC.isSelected() != (abc != null)) chkABC.doClick();
			pola.get(1).setText(abc == null ? "" : abc);
			ok.doClick();
		});
		// An empty task queued behind the invokeLater block, so the helper returns after OK has
		// been handled and any message it raised has opened.
		Okna.naEDT(() -> true);
	}

	/** Otwiera edytor zdefiniowanego kanału przyciskiem kanału (tryb 0: okno OknoOPH4). */
	private static OknoOPH4panel otworzEdytor(int adr, int kan) {
		Okna.kliknij(WindowManager.getInstance().ustawieniaOph4.getKanalBtn(adr, kan));
		Window w = Okna.okno(Lang.get("oph4_konfiguracja"));
		return Okna.naEDT(() -> Okna.znajdz(w, OknoOPH4panel.class, x -> true));
	}

	private static OknoOPH4panel kanalZNumerami(int adr, int kan, String nr, int od, int doNr) {
		zdefiniujKanal(adr, kan, nr, null);
		OknoOPH4panel p = otworzEdytor(adr, kan);
		zakres(p, "OknoOPH4panel.dodaj_zakres", od, doNr);
		return p;
	}

	private static void zakres(OknoOPH4panel p, String przycisk, int od, int doNr) {
		// Start and end go into the editor's range fields, then the button is found by its
		// translated key.
		wpisz(p.textZakresStart, Integer.toString(od));
		wpisz(p.textZakresEnd, Integer.toString(doNr));
		Okna.kliknij(p, Lang.get(przycisk));
	}

	/** Zwolnienie myszy nad komórką tabeli (tak edytor wybiera użytkownika lub wpis listy lokatorów). */
	private static void kliknijKomorke(JTable t, int w, int k) {
		Okna.naEDT(() -> {
			t.changeSelection(w, k, false, false);
			Rectangle r = t.getCellRect(w, k, true);
			// changeSelection comes first so the editor reads the selected cell, then a release at
			// the cell centre with one click of button 1 fires the editor's handler.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			return true;
		});
	}

	/** Komórka tablicy numerów dla unifonu (SU) su. */
	private static Object numer(OknoOPH4panel p, int su) {
		// Ten unifons per row, with the unifon columns starting at 1: SU 13 is row 1, column 4.
		return Okna.naEDT(() -> p.tableDomofony.getValueAt(su / 10, su % 10 + 1));
	}

	private static void wybierzUzytkownika(OknoOPH4panel p, int su) {
		kliknijKomorke(p.tableDomofony, su / 10, su % 10 + 1);
	}

	private static void wybierzWpisLL(OknoOPH4panel p, int su) {
		// Five entries per row: SU 7 is row 1, column 3.
		kliknijKomorke(p.tableLL, su / 5, su % 5 + 1);
	}

	private static Object wpisLL(OknoOPH4panel p, int su) {
		return Okna.naEDT(() -> p.tableLL.getValueAt(su / 5, su % 5 + 1));
	}

	private static Window oknoZTytulem(String poczatek) {
		return Okna.czekaj(() -> {
			for (Window w : Window.getWindows()) {
				// Only JDialog and JFrame titles count here; other windows never match.
				String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
				if (w.isShowing() && t != null && t.startsWith(poczatek)) return w;
			}
			return null;
		}, "okno " + poczatek);
	}

	/** Otwiera DialogTrybCzytnika przyciskiem; błąd, jeśli zamiast niego pojawił się komunikat (np. nieobsłużony wyjątek). */
	private static Window otworzCzytnik(AbstractButton czytnik) {
		Okna.kliknij(czytnik);
		String tytul = Lang.get("dlg_czyt_tryb");
		Object o = Okna.czekaj(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog) {
					if (tytul.equals(((JDialog) w).getTitle())) return w;
					// A message pane in any visible dialog is returned instead, so a failure
					// reports its text rather than timing out.
					JOptionPane p = Okna.znajdz(w, JOptionPane.class, x -> true);
					if (p != null) return p;
				}
			return null;
		}, "okno " + tytul);
		if (o instanceof JOptionPane) throw new AssertionError("komunikat zamiast okna czytnika: " + Okna.odpowiedz(0));
		return (Window) o;
	}

	/** W otwartym oknie czytnika: port zastępnika, start, klucz przyłożony do MA765, stop, Zakończ. */
	private static void czytajKlucz(Window d, String klucz) throws Exception {
		// The log size is noted first so the waits below only look at lines added by this read.
		int odLinii = urzadzenia.log().size();
		urzadzenia.klucz(klucz);
		Okna.naEDT(() -> {
			@SuppressWarnings("unchecked")
			JComboBox<Object> porty = Okna.znajdz(d, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof String);
			porty.setSelectedItem(Urzadzenia.PORT);
			return true;
		});
		Okna.kliknij(d, Lang.get("dlg_czyt_btn_run"));
		Okna.czekaj(() -> urzadzenia.log().stream().skip(odLinii).anyMatch(l -> l.contains("podano " + klucz)), "odczyt klucza", 10000);
		Okna.kliknij(d, Lang.get("dlg_czyt_btn_stop"));
		Okna.czekaj(() -> urzadzenia.log().stream().skip(odLinii).anyMatch(l -> l.contains("stop trybu czytnika")), "stop czytnika", 10000);
		// Waits until the port is back in WindowManager's list, so the window closes only after
		// the port is released; each wait allows 10000 ms.
		Okna.czekaj(() -> WindowManager.getInstance().getPorts().contains(Urzadzenia.PORT), "zamknięcie portu", 10000);
		Okna.kliknij(d, Lang.get("zakoncz"));
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie okna czytnika");
	}

	private File plik(String nazwa) {
		return new File(katalog.getRoot(), nazwa);
	}

	@Test
	public void definicjaIEdycjaNumeruKanaluZListaABC() {
		zdefiniujKanal(1, 2, "12", "5B");
		// The channel button's label shows the number inside HTML.
		assertEquals("<html>" + Lang.get("oph4_lbl_nr_oph4") + "12</html>", Okna.naEDT(() -> WindowManager.getInstance().ustawieniaOph4.getPustyLbl(1, 2).getText()));
		assertEquals(12, ust().tablicaOPH4.getAdr((byte) 1, (byte) 2));

		OknoOPH4panel p = otworzEdytor(1, 2);
		assertEquals("12", Okna.naEDT(p.lblEditNrOph4::getText));
		assertEquals("5B", Okna.naEDT(p.lblEditNrOPH4ABC::getText));

		Okna.kliknij(p, Lang.get("OknoOPH4panel.edytuj_kanal"));
		Window d = Okna.okno(Lang.get("dlg_ne_edit") + Lang.get("dlg_ne_oph4") + ": 1, " + Lang.get("dlg_ne_kanal") + ": 2");
		Okna.czekaj(() -> "5B".equals(polaTekstowe(d).get(1).getText()), "bieżące ABC w oknie edycji");
		wypelnijNumerKanalu(d, "15", "AB");	//błędne ABC: edycja odrzucona, kanał zostaje jak był
		// Dismisses the rejection; the edit dialog stays open for the next attempt.
		Okna.odpowiedz(0);
		assertEquals(12, ust().tablicaOPH4.getAdr((byte) 1, (byte) 2));
		assertEquals("5B", ust().listaABC.getBudynekBy(ListaABC.generateNrAdrOPH4((byte) 1, (byte) 2)).getAbcText());
		// Without ABC the edit is accepted, the building entry is removed and the ABC label is
		// hidden.
		wypelnijNumerKanalu(d, "15", null);
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie edycji");
		assertEquals("15", Okna.naEDT(p.lblEditNrOph4::getText));
		assertFalse(Okna.naEDT(p.lblEditNrOPH4ABC::isVisible));
		assertNull(ust().listaABC.getBudynekBy(ListaABC.generateNrAdrOPH4((byte) 1, (byte) 2)));
		assertEquals("<html>" + Lang.get("oph4_lbl_nr_oph4") + "15</html>", Okna.naEDT(() -> WindowManager.getInstance().ustawieniaOph4.getPustyLbl(1, 2).getText()));
	}

	@Test
	public void bledneNumeryKanaluOdrzucone() {
		zdefiniujKanal(2, 0, "7", null);
		Okna.kliknij(WindowManager.getInstance().ustawieniaOph4.getKanalBtn(1, 0));
		Window d = Okna.okno(Lang.get("dlg_ne_oph4") + ": 1, " + Lang.get("dlg_ne_kanal") + ": 0");
		// Each of the three values gets the same error, and the dialog stays open.
		for (String zly : new String[] {"0", "1000", "x"}) {
			wypelnijNumerKanalu(d, zly, null);
			assertEquals(Lang.get("dlg_ne_blednynr"), Okna.odpowiedz(0));
		}
		wypelnijNumerKanalu(d, "7", null);
		// Number 7 is already used by channel 0 at address 2; the answer with option 1 leaves
		// channel 0 at address 1 undefined, as checked below.
		assertEquals(Lang.get("dlg_ne_blok_istnieje"), Okna.odpowiedz(1));
		// Set directly on the settings while the dialog is still open.
		ust().ustawieniaOgolne.tryb_wybierania = 0;	//wybieranie jednoetapowe
		wypelnijNumerKanalu(d, "10", null);
		assertEquals(Lang.get("dlg_ne_jednoetap"), Okna.odpowiedz(0));
		assertEquals(0, ust().tablicaOPH4.getAdr((byte) 1, (byte) 0));
		Okna.naEDT(() -> { d.dispose(); return true; });
	}

	@Test
	public void edytorKanaluZakresyNumerowIUsuniecieKanalu() {
		OknoOPH4panel p = kanalZNumerami(3, 1, "4", 1, 5);
		// In an empty configuration the first range puts number su on unifon su.
		for (int su = 1; su <= 5; su++) assertEquals((short) su, numer(p, su));
		assertEquals(5, ust().ustawieniaIndywidualne.ilosc((byte) 3, (byte) 1, false));

		// After the confirmation numbers 2 and 3 are gone, 4 stays, and user 2's record is
		// removed.
		zakres(p, "OknoOPH4panel.usun_zakres", 2, 3);
		assertEquals(Lang.get("oph4f_zakres_del_ask"), Okna.odpowiedz(0));
		// Waits until the confirmed removal has been handled on the event thread.
		Okna.naEDT(() -> true);
		assertNull(numer(p, 2));
		assertNull(numer(p, 3));
		assertEquals((short) 4, numer(p, 4));
		assertNull(ust().ustawieniaIndywidualne.getBy(kanAdr(3, 1), (byte) 2));

		Okna.kliknij(p, Lang.get("OknoOPH4panel.wyczysc_tab"));
		assertEquals(Lang.get("oph4f_zakres_clear_ask"), Okna.odpowiedz(0));
		Okna.naEDT(() -> true);
		assertNull(numer(p, 1));
		// Clearing the table empties the unifon ranges of address 3.
		assertEquals(0, ust().zakresyUnifonow.get((byte) 3).ilosc());

		zakres(p, "OknoOPH4panel.dodaj_zakres", 7, 8);
		// Deleting the channel, with numbers 7-8 defined, closes the editor, sets its number to 0,
		// removes every user and shows the empty label.
		Okna.kliknij(p, Lang.get("OknoOPH4panel.usun_kanal"));
		assertEquals(Lang.get("oph4f_del_channel_ask"), Okna.odpowiedz(0));
		Okna.czekaj(() -> !WindowManager.getInstance().isOpenedOknoOPH4(), "zamknięcie okna kanału");
		assertEquals(0, ust().tablicaOPH4.getAdr((byte) 3, (byte) 1));
		assertEquals(0, ust().ustawieniaIndywidualne.ilosc());
		assertEquals(Lang.get("oph4_empty"), Okna.naEDT(() -> WindowManager.getInstance().ustawieniaOph4.getPustyLbl(3, 1).getText()));
	}

	@Test
	public void bledneZakresyICzasDzwonieniaOdrzucone() {
		OknoOPH4panel p = kanalZNumerami(1, 0, "1", 1, 3);
		wpisz(p.textZakresStart, "a");
		Okna.kliknij(p, Lang.get("OknoOPH4panel.dodaj_zakres"));
		assertEquals(Lang.get("oph4f_zakres_nan"), Okna.odpowiedz(0));
		// 10000 is outside the allowed range, and 3..4 overlaps the existing number 3.
		zakres(p, "OknoOPH4panel.dodaj_zakres", 5, 10000);
		assertEquals(Lang.get("oph4f_zakres_przedzial"), Okna.odpowiedz(0));
		zakres(p, "OknoOPH4panel.dodaj_zakres", 3, 4);
		assertEquals(Lang.get("oph4f_zakres_powt"), Okna.odpowiedz(0));
		// Removing 3..4 fails as a whole because 4 is undefined: the first answer confirms, then a
		// not-exists message follows, and all three numbers stay.
		zakres(p, "OknoOPH4panel.usun_zakres", 3, 4);
		Okna.odpowiedz(0);
		assertEquals(Lang.get("oph4f_zakres_del_not_exists"), Okna.odpowiedz(0));
		assertEquals(3, ust().zakresyUnifonow.get((byte) 1).ilosc());
		assertNull(numer(p, 4));

		//czas dzwonienia użytkownika nie dłuższy niż ogólny (30 s)
		wybierzUzytkownika(p, 1);
		// 31 exceeds the general ring time. The save dialog stays open, so OK is pressed again
		// with 200, which is too large for a byte and gives the same message.
		wpisz(p.textCzasDzwonienia, "31");
		Okna.kliknij(p.btnZachowaj);
		Window z = oknoZTytulem(Lang.get("oph4f_zachowaj_title"));
		Okna.kliknij(z, Lang.get("OK"));
		assertTrue(Okna.odpowiedz(0).contains(Lang.get("oph4f_czas_dzw_zaduzy")));
		wpisz(p.textCzasDzwonienia, "200");	//poza zakresem bajtu
		Okna.kliknij(z, Lang.get("OK"));
		assertTrue(Okna.odpowiedz(0).contains(Lang.get("oph4f_czas_dzw_zaduzy")));
		assertTrue(ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 1).czas_dzw <= 30);
		Okna.naEDT(() -> { z.dispose(); return true; });
	}

	@Test
	public void ustawieniaUzytkownikaZachowaneDlaJednegoIDlaZakresu() {
		OknoOPH4panel p = kanalZNumerami(1, 0, "1", 1, 4);
		wybierzUzytkownika(p, 2);
		// The label shows NU/SU, both 2 here.
		assertEquals("2/2", Okna.naEDT(p.lblEditNU_SU::getText));
		Okna.naEDT(() -> {
			// Ringtones and volume are stored as combo index plus one (4 gives 5, 5 gives 6, 0
			// gives 1), and fast-entry index 2 is stored as 7.
			p.comboMelodiaDzwGlob.setSelectedIndex(4);
			p.comboMelodiaDzwLok.setSelectedIndex(5);
			p.comboGlosnoscDzwonka.setSelectedIndex(0);
			p.comboCzasSzybkiegoWej.setSelectedIndex(2);
			p.textCzasDzwonienia.setText("20");
			p.textKodOtw.setText("1234");
			// The GSM number goes to configuration 2 of module 1 and also sets bit 0x04 of byte 0.
			p.textGSMnr[0].setText("600100200");
			p.tableBityKonf.setValueAt(true, 0, 1);
			p.tableBityKonf.setValueAt(true, 38, 1);
			p.chkPowiel[3].setSelected(true);
			return true;
		});
		Okna.kliknij(p.btnZachowaj);
		Window z = oknoZTytulem(Lang.get("oph4f_zachowaj_title"));
		Okna.kliknij(z, Lang.get("OK"));
		Okna.czekaj(() -> !z.isShowing(), "zamknięcie okna zachowania");

		UstIndywidualne u = ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 2);
		assertEquals(5, u.dzwonek);
		assertEquals(6, u.dzwonek_lok);
		assertEquals(1, u.gl_dzw);
		assertEquals(7, u.czas_wej_ez);
		assertEquals(20, u.czas_dzw);
		assertEquals(1234, u.kod_otw);
		assertEquals("600100200", ust().opgsm.getModule(1).getCfg(2).getNr(0));
		assertTrue(u.getBit((byte) 0x04, (byte) 0));	//unifon z numerem GSM
		assertTrue(u.getBit((byte) 0x01, (byte) 0));
		assertTrue(u.getBit((byte) 0x10, (byte) 6));
		assertTrue(u.isDuplicated(3));

		//te same ustawienia (bez kodu i GSM) dla numerów 3-4
		Okna.kliknij(p.btnZachowaj);
		Window g = oknoZTytulem(Lang.get("oph4f_zachowaj_title"));
		List<JTextField> zakres = Okna.naEDT(() -> polaTekstowe(g));
		Okna.naEDT(() -> {
			// The group-1 box and the range 3..4 copy the settings to those users, but not the
			// opening code or GSM number; user 1 is left unchanged.
			Okna.znajdz(g, JCheckBox.class, c -> c.getText().startsWith(Lang.get("oph4f_zachowaj_grp1"))).doClick();
			zakres.get(0).setText("3");
			zakres.get(1).setText("4");
			return true;
		});
		Okna.kliknij(g, Lang.get("OK"));
		Okna.czekaj(() -> !g.isShowing(), "zamknięcie okna zachowania");
		for (int su : new int[] {3, 4}) {
			UstIndywidualne w = ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) su);
			assertEquals(5, w.dzwonek);
			assertEquals(20, w.czas_dzw);
			assertTrue(w.getBit((byte) 0x10, (byte) 6));
			assertFalse(w.kod_otw == 1234);
		}
		assertEquals(2, ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 1).dzwonek);
	}

	@Test
	public void przypisanieNU_SUIRegeneracjaTablicyKodow() {
		OknoOPH4panel p = kanalZNumerami(1, 0, "1", 1, 3);
		wybierzUzytkownika(p, 2);
		Okna.kliknij(p.btnEdytujPrzypisanieNU_SU);
		Window d = Okna.okno(Lang.get("dlg_nusu_title") + 2);
		List<JTextField> pola = Okna.naEDT(() -> polaTekstowe(d));
		// The editable field in the left half is SU; the one in the right half is NU.
		JTextField su = Okna.naEDT(() -> pola.stream().filter(f -> f.getX() < d.getWidth() / 2 && f.isEditable()).findFirst().get());	//numer unifonu (SU)
		// SU 0 is rejected, and SU 2 keeps its number.
		wpisz(su, "0");
		Okna.kliknij(d, Lang.get("przypisz"));
		assertEquals(Lang.get("dlg_nusu_err_must_be_number"), Okna.odpowiedz(0));
		assertEquals((short) 2, numer(p, 2));
		Okna.naEDT(() -> {
			// Moving SU 2 to SU 10 with number 20 moves the user record as well.
			su.setText("10");
			pola.stream().filter(f -> f.getX() >= d.getWidth() / 2 && f.isEditable()).findFirst().get().setText("20");	//numer lokalu (NU)
			return true;
		});
		Okna.kliknij(d, Lang.get("przypisz"));
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie przypisania");
		assertNull(numer(p, 2));
		assertEquals((short) 20, numer(p, 10));
		assertNotNull(ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 10));
		assertNull(ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 2));

		//tablica kodów nr 7: kod unifonu 1 = ((0+1)^2*3 + (7+1)^2) % 10000
		wybierzUzytkownika(p, 1);
		wpisz(p.textNrTablicyKodow, "7");
		Okna.kliknij(p, Lang.get("OknoOPH4panel.generuj_kody"));
		// 3 + 64 = 67 is shown padded to "0067" and stored as 67, and table 7 is remembered for
		// channel 0 at address 1.
		assertEquals("0067", Okna.naEDT(p.textKodOtw::getText));
		assertEquals(7, ust().numeryTablicOPH4.getNr((byte) 1, (byte) 0));
		assertEquals(67, ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 1).kod_otw);
	}

	//==================== lista unifonów czytnika to indeksy SU, nie numery lokali

	@Test
	public void kluczeRFUzytkownikaONumerzeInnymNizUnifonCzytnikUsuwanieEksportImport() throws Exception {
		// The first channel takes unifons 1-3, so the second channel's numbers 1-2 land on unifons
		// 4-5 and NU differs from SU.
		kanalZNumerami(1, 0, "1", 1, 3);	//zajmuje unifony 1-3
		Okna.naEDT(() -> { WindowManager.getInstance().closeOknoOph4(); return true; });
		OknoOPH4panel p = kanalZNumerami(1, 2, "2", 1, 2);	//numery 1-2 na unifonach 4-5
		wybierzUzytkownika(p, 4);
		assertEquals("1/4", Okna.naEDT(p.lblEditNU_SU::getText));

		Window d = otworzCzytnik(p.btnTrybCzytnika);
		// The reader dialog's spinner starts at SU 4, not at NU 1.
		assertEquals(4, (int) Okna.naEDT(() -> (Integer) Okna.znajdz(d, JSpinner.class, x -> true).getValue()));
		czytajKlucz(d, "0A0B0C0D0E");

		UstIndywidualne u = ust().ustawieniaIndywidualne.getBy(kanAdr(1, 2), (byte) 4);
		assertEquals("0x0a0b0c0d0e", u.getKluczRFasStr(0).toLowerCase());
		assertEquals(u.getKluczRFasStr(0), Okna.naEDT(() -> p.tabelaRF.getValueAt(0, 1)));
		// Unifon 1 of channel 0, also numbered 1, gets no key.
		assertEquals(0, ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 1).iloscRF());	//nie unifon 1 z tym samym numerem lokalu

		File plik = plik("klucze.txt");
		Okna.kliknij(p, Lang.get("OknoOPH4panel.rf_eksport"));
		Okna.wybierzPlik(plik);
		Okna.czekaj(() -> plik.length() > 0, "eksport");
		// The export writes the SU as three digits between ## markers, a CRLF, then each key
		// followed by a comma.
		assertTrue(Files.readString(plik.toPath()).contains("##004##\r\n0x0a0b0c0d0e,"));

		// The key row is selected before the delete button is pressed.
		kliknijKomorke(p.tabelaRF, 0, 1);
		Okna.kliknij(p.btnUsunKluczRF);
		assertEquals(0, u.iloscRF());
		assertEquals("", Okna.naEDT(() -> p.tabelaRF.getValueAt(0, 1)));

		// The import restores the deleted key from the exported file.
		Okna.kliknij(p, Lang.get("OknoOPH4panel.rf_import"));
		Okna.wybierzPlik(plik);
		Okna.naEDT(() -> true);
		assertEquals("0x0a0b0c0d0e", u.getKluczRFasStr(0).toLowerCase());
	}

	@Test
	public void wpisyListyLokatorowINapisPowitalny() {
		OknoOPH4panel p = kanalZNumerami(1, 0, "1", 1, 3);
		LocatorList ll = ust().locList;
		// Entries are saved for SU 3, 2 and 1; a table cell joins both lines with a space.
		for (String[] w : new String[][] {{"3", "10", ""}, {"2", "9", ""}, {"1", "KOWALSKI", "JAN"}}) {
			wybierzWpisLL(p, Integer.parseInt(w[0]));
			wpisz(p.textLLLine1, w[1]);
			wpisz(p.textLLLine2, w[2]);
			Okna.kliknij(p.btnLLZapiszElement);
		}
		assertEquals("KOWALSKI JAN", wpisLL(p, 1));
		assertEquals(3, ll.ilosc());

		//edycja i usunięcie wpisu
		wybierzWpisLL(p, 1);
		assertEquals("KOWALSKI", Okna.naEDT(p.textLLLine1::getText));
		wpisz(p.textLLLine1, "NOWAK");
		Okna.kliknij(p.btnLLZapiszElement);
		assertEquals("NOWAK JAN", wpisLL(p, 1));
		assertEquals(3, ll.ilosc());
		wybierzWpisLL(p, 1);
		Okna.kliknij(p.btnLLKasujElement);
		// Deleting clears both the table cell and the list entry.
		assertNull(wpisLL(p, 1));
		assertNull(ll.getBy((byte) 1, (byte) 0, 1));
		wybierzWpisLL(p, 1);
		wpisz(p.textLLLine1, "1A");
		Okna.kliknij(p.btnLLZapiszElement);

		//sortowanie numeryczne: „9” przed „10”, wpis „1A” za liczbami, na liście zapisywanej do modułu
		Okna.kliknij(p.chkSortujNumerycznie);
		ust().setEEPROMloclist();
		// Byte 46 of page 0 holds 2 with numeric sorting and 3 without it.
		assertEquals(2, ust().eeprom_ll.get_byte(0, 46));
		Okna.kliknij(p.chkSortujNumerycznie);
		ust().setEEPROMloclist();
		assertEquals(3, ust().eeprom_ll.get_byte(0, 46));

		Okna.kliknij(p, Lang.get("OknoOPH4panel.ll_wyczysc"));
		// After the confirmation the list is empty.
		assertEquals(Lang.get("oph4f_ll_clear_msg_body"), Okna.odpowiedz(0));
		Okna.naEDT(() -> true);
		assertEquals(0, ll.ilosc());
		assertNull(wpisLL(p, 2));

		Okna.kliknij(p, Lang.get("OknoOPH4panel.napis_powitalny"));
		Window d = Okna.okno(Lang.get("dlg_np_title"));
		List<JTextField> linie = Okna.naEDT(() -> polaTekstowe(d));
		Okna.naEDT(() -> {
			Okna.znajdz(d, JComboBox.class, x -> true).setSelectedItem(Lang.get("dwie_linie"));
			linie.get(0).setText("WITAMY");
			linie.get(1).setText("BLOK Ü");	//znak spoza polskich liter, pole go przepuszcza
			// The listeners are called directly with a typed '5', and the line stays "BLOK Ü"
			// afterwards.
			for (KeyListener k : linie.get(1).getKeyListeners())
				k.keyTyped(new KeyEvent(linie.get(1), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '5'));
			return true;
		});
		Okna.kliknij(d, Lang.get("zatwierdz"));
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie napisu powitalnego");
		assertEquals(Lang.get("dwie_linie"), ll.getBannerType());
		assertEquals("WITAMY", ll.getLine1Banner());
		assertEquals("BLOK Ü", ll.getLine2Banner());
	}

	//==================== także edytor jako zakładka w trybie 1

	@Test
	public void importKonfiguracjiSlaveZapisanejWTrybie1DoKanalu() throws Exception {
		Okna.start(1);
		Okna.naEDT(() -> { zakladka("main_jednowej"); return true; });
		OknoOPH4panel tab = Okna.naEDT(() -> Okna.znajdz(MainWnd.getInstance(), OknoOPH4panel.class, x -> true));
		zakres(tab, "OknoOPH4panel.dodaj_zakres", 1, 3);
		assertEquals((short) 3, numer(tab, 3));
		// Set through the settings, not the editor.
		ust().ustawieniaIndywidualne.getBy(kanAdr(1, 0), (byte) 2).setKodOtw((short) 4321);
		ust().locList.add("KOWALSKI", "JAN", (byte) 1, (byte) 0, 2);
		File plik = plik("sl255.pcms");
		Okna.kliknij(WindowManager.getInstance().panelKomunikacji, Lang.get("pk_save_to_file"));
		Okna.wybierzPlik(plik);
		// The saved configuration file is at least 65536 bytes.
		Okna.czekaj(() -> plik.length() >= 65536, "zapis pliku");

		// Back to a fresh mode 0, with channel 2 at address 1 numbered 3 and holding only SU 7.
		nowaKonfiguracja();	//tryb 0
		OknoOPH4panel p = kanalZNumerami(1, 2, "3", 7, 7);
		Okna.kliknij(p, Lang.get("OknoOPH4panel.wczytaj_ust"));
		// After confirming and picking the file, the channel's numbers become 1-3 from the file
		// and 7 is dropped. The opening code and the locator entry move to channel 2, and unifon 3
		// now belongs to channel 2.
		assertEquals(Lang.get("oph4f_import_ask"), Okna.odpowiedz(0));
		Okna.wybierzPlik(plik);
		Okna.naEDT(() -> true);
		for (int su = 1; su <= 3; su++) assertEquals((short) su, numer(p, su));
		assertNull(numer(p, 7));
		assertEquals(4321, ust().ustawieniaIndywidualne.getBy(kanAdr(1, 2), (byte) 2).kod_otw);
		assertEquals("KOWALSKI", ust().locList.getBy((byte) 1, (byte) 2, 2).getLine1());
		assertEquals(2, ust().zakresyUnifonow.get((byte) 1).getChannel(3));
	}

	@Test
	public void listaNumerowDoPlikuIWizytowkiLokatorow() throws Exception {
		// Takes unifons 1-2, so numbers 1-2 of the next channel land on unifons 3-4.
		kanalZNumerami(1, 0, "1", 1, 2);	//zajmuje unifony 1-2
		Okna.naEDT(() -> { WindowManager.getInstance().closeOknoOph4(); return true; });
		zdefiniujKanal(1, 2, "5", "5B");
		OknoOPH4panel p = otworzEdytor(1, 2);
		zakres(p, "OknoOPH4panel.dodaj_zakres", 1, 2);	//numery 1-2 na unifonach 3-4
		// ABC "1A" is attached to unifon 3, and it appears after NU 1 in the outputs.
		ust().listaABC.add(kanAdr(1, 2), (short) 3, "1A");
		ust().locList.add("<KOWALSKI> & SYN", "", (byte) 1, (byte) 2, 3);

		File lista = plik("lista.txt");
		Okna.kliknij(p, Lang.get("OknoOPH4panel.do_pliku"));
		Okna.wybierzPlik(lista);
		Okna.czekaj(() -> lista.length() > 0, "lista numerów");
		String nu = Lang.get("oph4f_tofile_nu"), su = Lang.get("oph4f_tofile_su");
		// The list is written in ISO-8859-1 with CRLF: each line gives NU, the ABC in parentheses
		// if any, then SU.
		assertEquals(nu + ": 1 (1A) " + su + ": 3\r\n" + nu + ": 2 " + su + ": 4\r\n", Files.readString(lista.toPath(), StandardCharsets.ISO_8859_1));

		String html = wizytowki(p, "Ul. Długa 5 <A>", plik("wizytowki.html"));
		// split with limit -1 counts every occurrence: two users give two cards.
		assertEquals(2, html.split("<div class=\"wizytowka\">", -1).length - 1);
		// The address text and the locator name are HTML-escaped.
		assertTrue(html.contains("<p>Ul. Długa 5 &lt;A&gt;</p>\n<h2>&lt;KOWALSKI&gt; &amp; SYN</h2>"));
		// The code on the card has the format produced by check_code_value.
		String kod = MasterSettings.check_code_value(ust().ustawieniaIndywidualne.getBy(kanAdr(1, 2), (byte) 3).kod_otw);
		assertTrue(html.contains(": <b>1 (1A)</b><br>\n" + Lang.get("WizytowkiLokatorow.budynek") + ": <b>5 (5B)</b><br>\n"
				+ Lang.get("WizytowkiLokatorow.kod") + ": <b>" + kod + "</b>"));
		assertTrue(html.contains(": <b>2</b><br>"));

		//kanał bez użytkowników: strona bez wizytówek
		Okna.naEDT(() -> { WindowManager.getInstance().closeOknoOph4(); return true; });
		zdefiniujKanal(1, 3, "6", null);
		String pusta = wizytowki(otworzEdytor(1, 3), "x", plik("pusta.html"));
		// A channel without users gives a page with an empty body.
		assertTrue(pusta.contains("<body>\n</body>"));
	}

	private static String wizytowki(OknoOPH4panel p, String tekst, File plik) throws Exception {
		Okna.kliknij(p, Lang.get("OknoOPH4panel.wizytowki"));
		// The question is a JOptionPane inside the dialog with this title.
		JOptionPane pytanie = Okna.czekaj(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && Lang.get("oph4f_text_wizytowki_title").equals(((JDialog) w).getTitle()))
					return Okna.znajdz(w, JOptionPane.class, x -> true);
			return null;
		}, "pytanie o tekst wizytówek");
		Okna.naEDT(() -> {
			Okna.znajdz(pytanie, JTextField.class, x -> true).setText(tekst);
			return true;
		});
		// The OK label comes from the look and feel, not from Lang.
		String ok = UIManager.getString("OptionPane.okButtonText");
		Okna.kliknij(Okna.naEDT(() -> Okna.znajdz(pytanie, AbstractButton.class, b -> ok.equals(b.getText()))));
		Okna.wybierzPlik(plik);
		Okna.czekaj(() -> plik.length() > 0, "wizytówki");
		return Files.readString(plik.toPath(), StandardCharsets.UTF_8);
	}

	//==================== poprawki w OknoOPH4func (kanał o adresie różnym od numeru kanału)

	@Test
	public void usuniecieZakresuICzyszczenieUsuwaWpisyListyLokatorowKanalu1_2() throws Exception {
		OknoOPH4panel p = kanalZNumerami(1, 2, "2", 1, 3);
		for (int su = 1; su <= 3; su++) ust().locList.add("LOKATOR" + su, "", (byte) 1, (byte) 2, su);
		ust().locList.add("BEZ NUMERU", "", (byte) 1, (byte) 2, 9);	//wpis unifonu bez numeru znika już przy dodaniu zakresu
		zakres(p, "OknoOPH4panel.dodaj_zakres", 4, 4);
		// The entry of unifon 9, which has no number, is already gone after the range is added.
		assertNull(ust().locList.getBy((byte) 1, (byte) 2, 9));

		// Removing 3..4 also removes unifon 3's locator entry in channel 2 at address 1, leaving
		// two entries.
		zakres(p, "OknoOPH4panel.usun_zakres", 3, 4);
		Okna.odpowiedz(0);
		Okna.naEDT(() -> true);
		assertNull(ust().locList.getBy((byte) 1, (byte) 2, 3));
		assertNull(wpisLL(p, 3));
		assertEquals(2, ust().locList.ilosc());

		Okna.kliknij(p, Lang.get("OknoOPH4panel.wyczysc_tab"));
		Okna.odpowiedz(0);
		Okna.naEDT(() -> true);
		// Clearing the table removes the remaining entries.
		assertEquals(0, ust().locList.ilosc());
		assertNull(wpisLL(p, 1));
	}

	@Test
	public void opgsmZEdytoraKanaluDotyczyAdresuTegoKanalu() throws Exception {
		// Modules 3 and 1 get different PINs, so the dialog shows which module it edits.
		ust().opgsm.getModule(3).setPinCode("1234");
		ust().opgsm.getModule(1).setPinCode("1111");
		zdefiniujKanal(3, 0, "3", null);
		OknoOPH4panel p = otworzEdytor(3, 0);
		Okna.kliknij(p, Lang.get("oph4_opgsm"));
		Window d = Okna.okno(Lang.get("dlg_opgsm_title"));
		JTextField pin = Okna.naEDT(() -> polaTekstowe(d).get(0));
		assertEquals("1234", Okna.naEDT(pin::getText));
		wpisz(pin, "5678");
		Okna.kliknij(d, Lang.get("OK"));
		Okna.czekaj(() -> !d.isShowing(), "zamknięcie OPGSM");
		// Only the module at the channel's address 3 changes.
		assertEquals("5678", ust().opgsm.getModule(3).getPinCode());
		assertEquals("1111", ust().opgsm.getModule(1).getPinCode());
	}
}
