package com.tormero.main;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Klasa obsługi tłumaczeń.
 * Tłumaczenia wczytywane są z pakietu zasobów <code>Strings</code>.
 */
public final class Lang
{
	/**
	 * Zasoby językowe.
	 */
	private static ResourceBundle messages;


	/**
	 * Wewnętrzna klasa reprezentująca wybrane, obsługiwane języki.
	 */
	public enum Language
	{
		/** Język polski */
		LANG_PL(0, "Polski"),
		/** Język angielski */
		LANG_EN(1, "English");

		/** ID języka */
		private final int id; // NOPMD

		/** nazwa języka w tym języku*/
		private final String name; // NOPMD

		private Language(int id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * ID języka.
		 * @return ID języka.
		 */
		public int getId()
		{
			return this.id;
		}

		/**
		 * Nazwa języka w nim samym.
		 */
		@Override
		public String toString()
		{
			return this.name;
		}

		/**
		 * Statyczna metoda pobierająca język po jego identyfikatorze.
		 * @param id - id języka.
		 * @return Obiekt {@code Language} wybranego języka.
		 */
		public static Language getById(int id)
		{
			for (Language lang : values())
			{
				if (lang.getId() == id)
				{
					return lang;
				}
			}
			// An unknown id falls back to Polish, e.g. getById(7) returns LANG_PL.
			return LANG_PL;
		}
	}

	/** Aktualnie wybrany za pomocą Language język */
	private static Language	lang;


	/**
	 * Prywatny konstruktor, ogranicza tworzenie obiektu z zewnątrz.
	 */
	private Lang()
	{
	}

	/**
	 * Pobranie tłumaczenia tekstu.
	 * @param key - klucz tłumaczenia np. {@code mainBtnDirClient}.
	 * @return Zwraca tłumaczenie dla podanego klucza.
	 */
	public static String get(String key)
	{
		// messages stays null until initLang has run, so an earlier call throws
		// NullPointerException. A key absent from the bundle throws MissingResourceException.
		return messages.getString(key);
	}

	/**
	 * Pobranie obiektu <code>Language</code> aktualnie wybranego języka.
	 * @return Obiekt aktualnie wybranego języka.
	 * @see Language
	 */
	public static Language getLanguage()
	{
		return lang;
	}

	/**
	 * Statyczna metoda inicjalizująca lub zmieniająca język.
	 * @param lang - wybrany język.
	 * @see Language
	 */
	public static void initLang(Language lang)
	{
		Lang.lang = lang;

		// Polish is the default: only LANG_EN switches to en_US. A null argument still loads the
		// Polish bundle, though getLanguage then returns null.
		Locale interfaceLocale = new Locale("pl", "PL");
		if (lang == Language.LANG_EN)
			interfaceLocale = new Locale("en", "US");

		// Replaces the bundle for every later get call. Texts already built keep the old language.
		messages = ResourceBundle.getBundle("Strings", interfaceLocale);
	}
}
