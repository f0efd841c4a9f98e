/*
 * Checks that every key passed as a string literal to Lang.get anywhere under src/main/java exists
 * in the "Strings" bundle of every language, and that switching languages changes the returned
 * text. The source walk uses a relative path, so the test has to run from the project root.
 */
package com.tormero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Oba pakiety językowe mają każdy klucz, który kod przekazuje do Lang.get(). */
public class LangTest {

	@Test
	public void obaJezykiMajaKazdyKluczZKodu() throws IOException {
		TreeSet<String> klucze = new TreeSet<>();
		// Only literal keys match; calls with computed keys are not checked.
		Pattern p = Pattern.compile("Lang\\.get\\(\"([^\"]+)\"\\)");
		try (Stream<Path> pliki = Files.walk(Paths.get("src/main/java"))) {
			for (Path plik : (Iterable<Path>) pliki.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = p.matcher(Files.readString(plik));
				while (m.find()) klucze.add(m.group(1));
			}
		}
		// Fails if the walk or the pattern finds next to nothing, which would otherwise let the
		// per-language check pass with nothing to check.
		assertTrue(klucze.size() > 400);
		for (Lang.Language jezyk : Lang.Language.values()) {
			Lang.initLang(jezyk);
			ResourceBundle b = ResourceBundle.getBundle("Strings", jezyk == Lang.Language.LANG_EN ? Locale.US : new Locale("pl", "PL"));
			TreeSet<String> brak = new TreeSet<>(klucze);
			brak.removeAll(b.keySet());
			// Comparing the set's text with "[]" makes a failure message list the missing keys.
			assertEquals(jezyk + ": brak kluczy", "[]", brak.toString());
		}
		Lang.initLang(Lang.Language.LANG_EN);
		String en = Lang.get("exit");
		Lang.initLang(Lang.Language.LANG_PL);
		// The last initLang leaves Polish active for later tests.
		assertTrue(!en.equals(Lang.get("exit")));
	}
}
