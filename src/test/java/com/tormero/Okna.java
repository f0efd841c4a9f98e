package com.tormero;

import com.tormero.connection.ConnectionManager;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.MainWnd;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Pomocnik testów okien: uruchamia program jak użytkownik (Main -> StartWnd -> MainWnd),
 * szuka komponentów, klika i odpowiada na okna dialogowe, nie blokując się na oknach modalnych.
 */
public final class Okna {
	/** Katalog domowy testów (user.home z pom.xml), w nim .pc-optima/config.cfg */
	public static final File DOM = new File(System.getProperty("user.home"));

	private Okna() {
	}

	/** Czeka, aż warunek będzie spełniony (do 20 s). */
	public static <T> T czekaj(Supplier<T> co, String opis) {
		return czekaj(co, opis, 20000);
	}

	public static <T> T czekaj(Supplier<T> co, String opis, long ms) {
		long koniec = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < koniec) {
			T t = naEDT(co);
			// null and Boolean.FALSE mean "not yet". Any other value ends the wait and is
			// returned.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			spij(50);
		}
		throw new AssertionError("nie doczekano się: " + opis);
	}

	public static void spij(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T> T naEDT(Supplier<T> co) {
		List<T> wynik = new ArrayList<>();
		try {
			// Call only from the test thread, since invokeAndWait cannot run on the EDT. The list
			// carries the result out of the lambda and accepts a null result.
			SwingUtilities.invokeAndWait(() -> wynik.add(co.get()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return wynik.get(0);
	}

	/** Klika bez czekania na koniec obsługi (obsługa może otworzyć okno modalne). */
	public static void kliknij(AbstractButton b) {
		// invokeLater keeps the test thread free if the handler opens a modal dialog.
		SwingUtilities.invokeLater(b::doClick);
		// Returns once the queued click has run, or has entered a modal loop that keeps pumping
		// events.
		naEDT(() -> true);
	}

	public static void kliknij(Container gdzie, String tekst) {
		kliknij(przycisk(gdzie, tekst));
	}

	public static AbstractButton przycisk(Container gdzie, String tekst) {
		// Matches the exact text, and only buttons currently showing.
		return czekaj(() -> znajdz(gdzie, AbstractButton.class, b -> tekst.equals(b.getText()) && b.isShowing()), "przycisk " + tekst);
	}

	@SuppressWarnings("unchecked")
	public static <T> T znajdz(Component c, Class<T> klasa, Predicate<T> warunek) {
		if (klasa.isInstance(c) && warunek.test((T) c)) return (T) c;
		// Menu items sit in the popup, not in getComponents, so JMenu children come from
		// getMenuComponents.
		Component[] dzieci = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component d : dzieci) {
			T t = znajdz(d, klasa, warunek);
			if (t != null) return t;
		}
		return null;
	}

	/** Widoczne okno (ramka lub dialog) z danym tytułem. */
	public static Window okno(String tytul) {
		return czekaj(() -> {
			for (Window w : Window.getWindows()) {
				// Only JDialog and JFrame titles are compared; other windows never match.
				String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
				if (w.isShowing() && tytul.equals(t)) return w;
			}
			return null;
		}, "okno " + tytul);
	}

	private static JOptionPane komunikat() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog) {
				JOptionPane p = znajdz(w, JOptionPane.class, x -> true);
				if (p != null) return p;
			}
		return null;
	}

	/** Czeka na komunikat (JOptionPane), zamyka go odpowiedzią i zwraca jego treść. 0 = OK/Tak, 1 = Nie. */
	public static String odpowiedz(int odpowiedz) {
		JOptionPane p = czekaj(Okna::komunikat, "komunikat");
		spij(200);	//okno modalne pokazane spoza EDT (Main.yesNo w wątku zapisu) wchodzi w pętlę modalną dopiero po pokazaniu
		return naEDT(() -> {
			String tresc = String.valueOf(p.getMessage());
			// With custom options, the index picks the button. Otherwise the Integer itself
			// becomes the value: 0 is YES/OK and 1 is NO in JOptionPane.
			if (p.getOptions() != null) p.setValue(p.getOptions()[odpowiedz]);
			else p.setValue(odpowiedz);
			return tresc;
		});
	}

	/** Czy w ciągu ms pojawił się jakiś komunikat. */
	public static boolean jestKomunikat(long ms) {
		long koniec = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < koniec) {
			if (naEDT(Okna::komunikat) != null) return true;
			spij(50);
		}
		return false;
	}

	/** Czeka na okno wyboru pliku i zatwierdza podany plik. */
	public static void wybierzPlik(File plik) {
		JFileChooser fc = czekaj(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing()) {
					JFileChooser f = znajdz(w, JFileChooser.class, x -> true);
					if (f != null) return f;
				}
			return null;
		}, "wybór pliku");
		SwingUtilities.invokeLater(() -> {	//zatwierdzenie może zapytać o nadpisanie pliku
			fc.setSelectedFile(plik);
			fc.approveSelection();
		});
		// Same barrier as in kliknij.
		naEDT(() -> true);
	}

	/** Uruchamia program przez StartWnd w danym trybie, a gdy już działa, zmienia tryb z menu. */
	public static MainWnd start(int tryb) {
		if (MainWnd.getInstance() == null) {
			Main.main(new String[0]);
			Window start = czekaj(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w.getClass().getSimpleName().equals("StartWnd")) return w;
				return null;
			}, "StartWnd");
			naEDT(() -> {
				// Mode 0 picks master and any other mode picks slave. Mode 2 also selects the
				// second entry of the two-item combo.
				znajdz(start, JRadioButton.class, r -> r.getText().equals(Lang.get(tryb == 0 ? "start_master" : "start_slave"))).setSelected(true);
				@SuppressWarnings("unchecked")
				JComboBox<String> panel = znajdz(start, JComboBox.class, c -> c.getItemCount() == 2 && c.getItemAt(0) instanceof String);
				panel.setSelectedIndex(tryb == 2 ? 1 : 0);
				return true;
			});
			kliknij(start, Lang.get("OK"));
			czekaj(() -> MainWnd.getInstance() != null && MainWnd.getInstance().isShowing(), "MainWnd");
		} else if (MasterSettings.getMasterInstance().currentTryb != tryb) {
			// Indexed by tryb, so tryb must be 0, 1 or 2.
			String[] pozycje = {"start_master", "main_menu_slave", "main_menu_v2"};
			JMenuItem m = naEDT(() -> znajdz(MainWnd.getInstance().getJMenuBar(), JMenuItem.class,
					x -> x.getText().equals(Lang.get(pozycje[tryb]))));
			kliknij(m);
			// Confirms the mode-change question.
			odpowiedz(0);
			czekaj(() -> MasterSettings.getMasterInstance().currentTryb == tryb, "tryb " + tryb);
		}
		// Drains pending EDT events before handing back the window.
		naEDT(() -> true);
		return MainWnd.getInstance();
	}

	public static boolean zawiera(JComboBox<?> c, Object o) {
		return pozycje(c).contains(String.valueOf(o));
	}

	public static List<String> pozycje(JComboBox<?> c) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < c.getItemCount(); i++) l.add(String.valueOf(c.getItemAt(i)));
		return l;
	}

	/** Czeka, aż wątek zapisu/odczytu zamknie połączenie programu. */
	public static void czekajNaRozlaczenie() {
		czekaj(() -> ConnectionManager.getInstance().getConnection() == null, "zamknięcie połączenia");
	}

	/** Po teście: zamyka okna poza głównym i połączenie (wątki zapisu/odczytu zamykają je same; zamknięcie pod
	 * czytającym wątkiem wywraca JVM w nrjavaserial, więc najpierw czeka). */
	public static void posprzataj() {
		naEDT(() -> {
			WindowManager.getInstance().closeOknoOph4();
			for (Window w : Window.getWindows())
				if (w != MainWnd.getInstance() && w.isShowing()) w.dispose();
			return true;
		});
		try {
			czekajNaRozlaczenie();
		} finally {
			// Runs even when the wait times out, so the next test starts without a connection.
			ConnectionManager.getInstance().clearConnection();
		}
	}

	/** Tekst etykiety/przycisku na ekranie, np. do sprawdzenia wyniku. */
	public static boolean widac(Container gdzie, String tekst) {
		return naEDT(() -> znajdz(gdzie, JLabel.class, l -> tekst.equals(l.getText()) && l.isShowing()) != null
				|| znajdz(gdzie, AbstractButton.class, l -> tekst.equals(l.getText()) && l.isShowing()) != null);
	}
}
