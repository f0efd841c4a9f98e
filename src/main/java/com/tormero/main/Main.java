package com.tormero.main;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Główna klasa aplikacji: uruchamia program i wyświetla okna informacyjne.<br>
 * {@code Main} jest miejscem zdefiniowania takich zmiennych jak: nazwa programu, wersja, ścieżka do
 * plików konfiguracyjnych czy flaga wyświetlania komunikatów debuggera.
 *
 * @see Main#isDebug()
 * @see Main#CFG_PATH
 * @see Main#PROGNAME
 * @see Main#VERSION
 */
public class Main
{
	/** Ścieżka do plików z konfiguracją: {@code $HOME/.pc-optima/}. */
	public static final String CFG_PATH = System.getProperty("user.home") + File.separator + ".pc-optima" + File.separator;

	/** Nazwa programu */
	public static final String PROGNAME = "PC-Optima";

	/** Wersja programu */
	public static final String VERSION = "3.4.0";

	/** Flaga włączająca komunikaty debuggera */
	private static final boolean DEBUG = false;

	/** Flaga włączająca komunikaty debuggera wysłanych ramek w hexdecymalnej formie */
	private static final boolean DEBUG_FRAMES = false;

	/** Zapisywanie komunikator debuggera do pliku */
	private static final boolean DBG_SAVETOFILE = false;


	/**
	 * Startowa metoda aplikacji - wywoływana, jak sama nazwa wskazuje, na uruchomienie.<br />
	 * Zadaniem jej jest przeprowadzenie inicjalizacji, sprawdzenie flagi DEBUG, a także wyświetlenie
	 * głównego okna - {@code StartWnd}.<br />
	 * Przechwytuje ona także wyjątki przy tworzeniu okna i powiadamia o nich użytkownika.
	 */
	public static void main(String[] args)
	{
		// Runs first so the config directory exists before anything uses CFG_PATH. The mkdirs
		// result is not checked, and an existing directory is left as is.
		initCfgPath();

		// The handler reports through Main.exception, which calls Lang.get and so relies on the
		// language bundle being loaded.
		initUncaughtExceptionHandler();

		// DEBUG is a final false constant, so this block never runs as built, and debug() prints
		// nothing anyway.
		if (Main.isDebug())
		{
			Main.debug("");
			Main.debug("--------------------------------------------");

			Date currentDate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			String dateString = dateFormat.format(currentDate);

			Main.debug(Main.PROGNAME + " v" + Main.VERSION + " started: " + dateString);
			Main.debug("Java version: " + java.lang.System.getProperty("java.version"));
		}

		// The window is created on the Swing event dispatch thread, as Swing components require.
		EventQueue.invokeLater(() -> {
			// Sets a new default handler again. The default is JVM-wide, so this replaces the
			// instance installed in main.
			initUncaughtExceptionHandler();

			// Throwable is caught so that any failure building the start window, including Errors,
			// reaches the user. It is reported as two modal dialogs: first the exception text,
			// then the stack trace once the first is closed.
			try {
				new StartWnd();
			} catch (Throwable e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));

				// The "<html>" prefix makes JOptionPane render the text as HTML, so the bold
				// maroon heading shows.
				Main.alert("<html><b style=\"color: maroon;\">" + Lang.get("main_wyjatek") + "</b><br><br>"
								+ e.toString(), Lang.get("wystapil_blad"));

				Main.alert("<html><b style=\"color: maroon;\">" + Lang.get("main_stos") + ":</b><br><br>"
								+ errors.toString(), Lang.get("wystapil_blad"));
			}
		});
	}

	/**
	 * Metoda sprawdzająca stan flagi DEBUG.
	 *
	 * @return {@code true} gdy DEBUG ustawiony na {@code true}, w przeciwnym wypadku {@code false}
	 */
	public static boolean isDebug()
	{
		return DEBUG;
	}

	/**
	 * Metoda sprawdzająca stan flagi DEBUG ramek wysyłania.
	 *
	 * @return {@code true} gdy DEBUG_FRAMES ustawiony na {@code true}, w przeciwnym wypadku {@code false}
	 */
	public static boolean isDebugFrames()
	{
		return DEBUG_FRAMES;
	}

	/**
	 * Metoda wyświetlająca komunikat z wyjątkiem.
	 *
	 * @param e - wyjątek
	 */
	public static void exception(Throwable e)
	{
		Main.alert("<html>" + e.toString(), Lang.get("wystapil_blad"));
	}

	/**
	 * Metoda pomocnicza - pokazuje użytkownikowi komunikat informacyjny z podanym tytułem.
	 * @param msg - komunikat w postaci tekstu HTML.
	 * @param title - tytuł.
	 *
	 * @see #alert(String)
	 */
	public static void alert(String msg, String title)
	{
		// Always an information icon, whatever the message says.
		JOptionPane optionPane = new JOptionPane();
		optionPane.setMessage( msg );
		optionPane.setMessageType( JOptionPane.INFORMATION_MESSAGE );

		// A null parent centres the dialog on screen. The dialog is modal, so setVisible blocks
		// until the user closes it.
		JDialog dialog = optionPane.createDialog(null, title);
		dialog.setVisible( true );
	}

	/**
	 * Metoda pomocnicza - pokazuje użytkownikowi komunikat informacyjny.
	 * Przyjmuje tylko jeden parametr {@code msg}, a tytuł jest tłumaczeniem klucza {@code uwaga}.
	 * @param msg - komunikat w postaci tekstu HTML.
	 *
	 * @see #alert(String, String)
	 */
	public static void alert(String msg)
	{
		alert(msg, Lang.get("uwaga"));
	}

	/**
	 * Metoda pomocnicza - pokazuje użytkownikowi komunikat z pytaniem zamkniętym "Tak" i "Nie".
	 * @param msg - komunikat w postaci tekstu HTML.
	 * @param title - tytuł.
	 *
	 * @see Main#yesNo(String)
	 */
	public static boolean yesNo(String msg, String title)
	{
		// UIManager.put changes the Yes/No labels globally, for every later option pane, not just
		// this one.
		UIManager.put("OptionPane.yesButtonText", Lang.get("yes"));
		UIManager.put("OptionPane.noButtonText", Lang.get("no"));

		JOptionPane optionPane = new JOptionPane(
				msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION );
		JDialog dialog = optionPane.createDialog(null, title);
		dialog.setVisible( true );

		// zamknięcie okna bez wyboru daje null
		Object value = optionPane.getValue();
		// The pressed button comes back as an Integer option index. YES_OPTION is 0, so only "0"
		// means Yes; No (1) or closing the window gives false.
		if (value != null && value.toString().equals("0"))
			return true;
		else
			return false;
	}

	/**
	 * Metoda pomocnicza - pokazuje użytkownikowi komunikat z pytaniem zamkniętym "Tak" i "Nie".
	 * W odróżnieniu od {@code Main#yesNo(String msg, String title)}, nie przyjmuje parametru
	 * {@code title}, a jego wartość to tłumaczenie klucza <code>uwaga</code>.
	 * @param msg - komunikat w postaci tekstu HTML.
	 *
	 * @see #yesNo(String, String)
	 */
	public static boolean yesNo(String msg)
	{
		return yesNo(msg, Lang.get("uwaga"));
	}

	/**
	 * Komunikaty debuggera: w tej wersji nie są nigdzie wypisywane.
	 *
	 * @param msg - komunikat
	 */
	public static void debug(String msg)
	{
	}

	/**
	 * Metoda tworząca katalog domowy na system plików (dokładniej: {@code Main#CFG_PATH}).
	 */
	private static void initCfgPath()
	{
		File folder = new File(Main.CFG_PATH);
		// Creates missing parent directories too. A false return (already present or not
		// creatable) is ignored.
		folder.mkdirs();
	}


	/**
	 * Klasa nasłuchująca na wyjątki.
	 *
	 * @see java.lang.Thread.UncaughtExceptionHandler
	 */
	static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			// Logs to stderr before showing the dialog, so the trace survives even if the dialog
			// cannot be shown. The dialog opens on whichever thread failed, not necessarily the
			// event dispatch thread.
			System.err.println("Uncaught exception by " + t + " caught:"); // NOPMD
			e.printStackTrace(); // NOPMD
			Main.exception(e);
		}

	}

	public static void initUncaughtExceptionHandler()
	{
		// The default covers only threads that have no handler of their own.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}

}
