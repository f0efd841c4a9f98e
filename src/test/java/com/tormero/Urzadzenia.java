/*
 * Starts socat to link two pseudo-terminals: the program opens the one at PORT, and a device stub,
 * run as a separate Java source-file process, opens the other. A daemon thread collects the stub's
 * output lines into log. Tests send key codes to the stub's input with klucz(), read device pages
 * through the program's ConnectionManager with odczytaj(), and wait for log lines with czekajNa().
 * close() stops both processes.
 */
package com.tormero;

import com.tormero.connection.ConnectionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pomocnik testów: para pty z socat i zastępnik urządzeń (stubs/UrzadzeniaOptima.java) na jej drugim końcu.
 * Program widzi port {@link #PORT} (ustawiony w gnu.io.rxtx.SerialPorts przez pom.xml).
 */
public final class Urzadzenia implements AutoCloseable {
	public static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts", "/tmp/pcoptima-testA");
	private static final String DRUGI_KONIEC = PORT + "-zastepnik";

	private final Process socat;
	private final Process zastepnik;
	private final List<String> log = new ArrayList<>();
	private final Writer klawiatura;

	private Urzadzenia(int kod, int... huby) throws Exception {
		// Old links are removed so that the wait below only succeeds once this socat has created
		// new ones.
		new File(PORT).delete();
		new File(DRUGI_KONIEC).delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + DRUGI_KONIEC)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Okna.czekaj(() -> new File(PORT).exists() && new File(DRUGI_KONIEC).exists(), "socat");
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
				"-cp", "target/classes", "stubs/UrzadzeniaOptima.java", DRUGI_KONIEC, Integer.toString(kod)));
		for (int h : huby) cmd.add(Integer.toString(h));
		zastepnik = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		klawiatura = new OutputStreamWriter(zastepnik.getOutputStream(), StandardCharsets.UTF_8);
		// Reads the stub's output into log under the same lock that log() uses. When the stream
		// ends, the exception is ignored.
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(zastepnik.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null;)
					synchronized (log) {
						log.add(l);
					}
			} catch (Exception e) {
				// koniec procesu
			}
		});
		t.setDaemon(true);
		t.start();
		// The constructor returns only after the stub has printed its first line, waiting up to 30
		// seconds.
		Okna.czekaj(() -> !log().isEmpty(), "start zastępnika", 30000);
	}

	/** Uruchamia socat i zastępnik: kod serwisowy i adresy obecnych hubów OP-H4. */
	public static Urzadzenia start(int kod, int... huby) throws Exception {
		return new Urzadzenia(kod, huby);
	}

	/** Klucz RFID „przyłożony” do czytnika (10 cyfr szesnastkowych). */
	public void klucz(String hex) throws Exception {
		klawiatura.write(hex + "\n");
		klawiatura.flush();
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** Ile linii logu zastępnika zawiera podany tekst. */
	public long ile(String tekst) {
		return log().stream().filter(l -> l.contains(tekst)).count();
	}

	/** Strony urządzenia odczytane przez program (ConnectionManager.readPage). */
	public byte[][] odczytaj(byte adres, int... strony) throws Exception {
		ConnectionManager c = ConnectionManager.getInstance();
		// A connection is opened just for this read and is cleared in the finally block, even when
		// readPage() throws.
		c.createConnection(PORT);
		try {
			byte[][] s = new byte[strony.length][];
			for (int i = 0; i < strony.length; i++) s[i] = c.readPage((short) strony[i], adres);
			return s;
		} finally {
			c.clearConnection();
		}
	}

	/** Czeka na linię logu zastępnika zawierającą podany tekst. */
	public String czekajNa(String tekst, long ms) {
		try {
			return Okna.czekaj(() -> log().stream().filter(x -> x.contains(tekst)).findFirst().orElse(null), "log: " + tekst, ms);
		} catch (AssertionError e) {
			List<String> l = log();
			// The timeout message includes up to the last eight log lines. For example, with 20
			// lines that is subList(12, 20).
			throw new AssertionError(e.getMessage() + "; ostatnie linie: " + l.subList(Math.max(0, l.size() - 8), l.size()));
		}
	}

	@Override
	public void close() throws Exception {
		// Both processes are told to stop before the method waits for either one to exit.
		zastepnik.destroy();
		socat.destroy();
		zastepnik.waitFor();
		socat.waitFor();
	}
}
