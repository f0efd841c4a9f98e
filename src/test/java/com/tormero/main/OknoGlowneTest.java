/*
 * Drives the main window on the Swing event thread through Okna helpers. It covers start-up and
 * language persistence in config.cfg, mode switching, the update check against a local HTTP
 * server, the About dialog and exit confirmation. Each test begins with Okna.start. Tests that
 * change shared state (the config file, the language, a system property, the security manager)
 * restore it in finally, so later tests start in mode 0 and in Polish.
 */
package com.tormero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tormero.Okna;
import com.tormero.settings.MasterSettings;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTabbedPane;

import org.junit.Test;

/** Start, zmiana trybu, aktualizacje, o programie, wyjście. */
public class OknoGlowneTest {

	/**
	 * Tab titles of the first JTabbedPane found in the main window, collected on the event thread.
	 */
	private static List<String> zakladki() {
		return Okna.naEDT(() -> {
			JTabbedPane t = Okna.znajdz(MainWnd.getInstance(), JTabbedPane.class, x -> true);
			List<String> l = new ArrayList<>();
			for (int i = 0; i < t.getTabCount(); i++) l.add(t.getTitleAt(i));
			return l;
		});
	}

	private static void menu(String klucz) {
		// The item is matched by its translated text, so the lookup depends on the current
		// language.
		Okna.kliknij(Okna.naEDT(() -> Okna.znajdz(MainWnd.getInstance().getJMenuBar(), JMenuItem.class, m -> m.getText().equals(Lang.get(klucz)))));
	}

	@Test
	public void startZapisujeJezykIOtwieraZakladkiTrybu() throws Exception {
		Okna.start(0);
		// Starting in mode 0 with language 0 leaves exactly this line in the config file.
		assertEquals("lang_id: 0", Files.readString(new File(Okna.DOM, ".pc-optima/config.cfg").toPath()).trim());
		assertEquals(List.of(Lang.get("main_ust_ogolne"), Lang.get("main_oph4"), Lang.get("main_aktualizacja"),
				Lang.get("main_loclist"), Lang.get("main_rfid")), zakladki());

		//następny start czyta język z config.cfg
		Files.writeString(new File(Okna.DOM, ".pc-optima/config.cfg").toPath(), "lang_id: 1\n");
		// A new StartWnd reads lang_id 1 and switches to English, confirmed by finding its exit
		// button by the English text.
		StartWnd s = Okna.naEDT(StartWnd::new);
		try {
			assertEquals(Lang.Language.LANG_EN, Lang.getLanguage());
			assertTrue(Okna.naEDT(() -> Okna.znajdz(s, JButton.class, b -> b.getText().equals(Lang.get("exit"))) != null));
		} finally {
			Okna.naEDT(() -> { s.dispose(); return true; });
			Files.writeString(new File(Okna.DOM, ".pc-optima/config.cfg").toPath(), "lang_id: 0\n");
			Lang.initLang(Lang.Language.LANG_PL);
		}
	}

	@Test
	public void zmianaTrybuZPotwierdzeniem() {
		Okna.start(0);
		Okna.kliknij(Okna.naEDT(() -> Okna.znajdz(MainWnd.getInstance().getJMenuBar(), JMenuItem.class, m -> m.getText().equals(Lang.get("main_menu_slave")))));
		// Answering with option 1 declines the change, so currentTryb stays 0.
		assertEquals(Lang.get("main_changing"), Okna.odpowiedz(1));
		assertEquals(0, MasterSettings.getMasterInstance().currentTryb);

		Okna.start(1);
		assertEquals(List.of(Lang.get("main_ust_ogolne"), Lang.get("main_jednowej"), Lang.get("main_aktualizacja"), Lang.get("main_rfid")), zakladki());
		Okna.start(0);
	}

	@Test
	public void sprawdzanieAktualizacjiCzytaVERtxt() throws Exception {
		Okna.start(0);
		// A one-element array lets the handler lambda serve a different version on the second
		// check.
		String[] ver = {"VER: 3.4.0\nLINK: http://127.0.0.1/\n"};
		// Port 0 picks a free port, which is read back through getAddress.
		HttpServer serwer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serwer.createContext("/VER.txt", x -> {
			byte[] b = ver[0].getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		serwer.start();
		String stary = System.getProperty("pcoptima.verUrl");
		// The property points the update check at the local server; the previous value, or its
		// absence, is restored in finally.
		System.setProperty("pcoptima.verUrl", "http://127.0.0.1:" + serwer.getAddress().getPort() + "/VER.txt");
		try {
			menu("main_menu_sprawdz");
			// Version 3.4.0 gives the no-update message, while 3.5.0 gives a question that is
			// declined with option 1.
			assertTrue(Okna.odpowiedz(0).startsWith(Lang.get("main_akt_brak")));
			ver[0] = "VER: 3.5.0\nLINK: http://127.0.0.1/\n";
			menu("main_menu_sprawdz");
			assertTrue(Okna.odpowiedz(1).contains(Lang.get("main_akt_pytanie")));
		} finally {
			serwer.stop(0);
			if (stary == null) System.clearProperty("pcoptima.verUrl");
			else System.setProperty("pcoptima.verUrl", stary);
		}
	}

	@Test
	public void oProgramie() {
		Okna.start(0);
		menu("main_menu_oprogramie");
		Window o = Okna.okno(Lang.get("dlg_about_title"));
		assertTrue(Okna.naEDT(() -> Okna.znajdz(o, JTextArea.class, t -> t.getText().startsWith(Lang.get("dlg_about_ver340"))) != null));
		Okna.kliknij(o, Lang.get("OK"));
		Okna.czekaj(() -> !o.isShowing(), "zamknięcie");
	}

	@Test
	@SuppressWarnings("removal")
	public void wyjscieZPytaniem() {
		Okna.start(0);
		Okna.kliknij(MainWnd.getInstance(), Lang.get("exit"));
		// Option 1 declines, so the main window stays shown.
		assertEquals(Lang.get("really_exit"), Okna.odpowiedz(1));
		assertTrue(MainWnd.getInstance().isShowing());

		// Allows every permission check but turns System.exit into a SecurityException carrying
		// the status, so the JVM keeps running and the exception text shows up in a message.
		SecurityManager sm = new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(sm);
		try {
			Okna.kliknij(MainWnd.getInstance(), Lang.get("exit"));
			// The first answer confirms the exit, and the second reads the message that reports
			// the blocked exit.
			Okna.odpowiedz(0);
			assertTrue(Okna.odpowiedz(0).contains("exit 0"));	//System.exit(0) zatrzymany przez test
		} finally {
			System.setSecurityManager(null);
		}
	}
}
