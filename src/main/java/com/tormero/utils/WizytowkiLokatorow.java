/*
 * Builds a printable HTML page of cards for the residents on one OPH4 address and channel. It
 * reads the shared settings instance and resolves the building label once. It then walks user
 * numbers 1 to 255 and emits one card for each user that has individual settings. Each card
 * combines the local number, optional ABC suffixes, name lines from the locator list and the door
 * code.
 */
package com.tormero.utils;

import com.tormero.main.Lang;
import com.tormero.settings.LocatorList.SingleWpisLocList;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.ListaABC;
import com.tormero.settings.master.ListaABC.ListABCbudynki;
import com.tormero.settings.master.UstawieniaIndywidualne;

/**
 * Wizytówki dla lokatorów jednego kanału OPH4 - strona HTML do wydruku,
 * jedna wizytówka na użytkownika (ci sami użytkownicy i w tej samej kolejności co w drukujDoPliku()).
 */
public class WizytowkiLokatorow {
	private final String title;
	private final String indywidualny;
	private final int oph4_adr;
	private final int oph4_ch;

	public WizytowkiLokatorow(String title, String indywidualny, int oph4_adr, int oph4_ch) {
		this.title = title;
		this.indywidualny = indywidualny;
		this.oph4_adr = oph4_adr;
		this.oph4_ch = oph4_ch;
	}

	public String generate() {
		Settings m = MasterSettings.getSettingsInstance();
		// The combined address and channel key is used for the individual settings and ABC list
		// lookups.
		byte kanAdrOph4 = UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch);

		String budynek = Integer.toString(m.tablicaOPH4.getAdr((byte)oph4_adr, (byte)oph4_ch));
		ListABCbudynki abcBud = m.listaABC.getBudynekBy(ListaABC.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch));
		// If the address has a building entry, its ABC text is appended in parentheses, for
		// example "12 (A)".
		if(abcBud != null) budynek += " (" + abcBud.getAbcText() + ")";

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>").append(esc(title)).append("</title>\n");
		html.append("<style>.wizytowka{display:inline-block;width:85mm;min-height:50mm;margin:3mm;padding:4mm;border:1px dashed #000;")
			.append("vertical-align:top;box-sizing:border-box;page-break-inside:avoid;font-family:Tahoma,sans-serif}")
			.append(".wizytowka h2{font-size:14pt;margin:0 0 3mm}</style>\n</head>\n<body>\n");

		// Casting i to byte turns 128..255 into negative bytes, but each user number still maps to
		// a distinct byte.
		for(int i=1; i<=255; i++) {
			UstawieniaIndywidualne.UstIndywidualne u = m.ustawieniaIndywidualne.getBy(kanAdrOph4, (byte)i);
			// Users with no individual settings get no card.
			if(u == null) continue;

			String lokal = Integer.toString(m.zakresyUnifonow.get((byte)oph4_adr).getNr(i));
			if(m.listaABC.isMember(kanAdrOph4, (short)i))
				lokal += " (" + m.listaABC.getBy(kanAdrOph4, (short)i).getAbcText() + ")";

			html.append("<div class=\"wizytowka\">\n<p>").append(esc(indywidualny)).append("</p>\n");
			SingleWpisLocList wpis = m.locList.getBy((byte)oph4_adr, (byte)oph4_ch, i);
			// Without a locator list entry the card has no name heading.
			if(wpis != null)
				html.append("<h2>").append(esc((wpis.getLine1() + " " + wpis.getLine2()).trim())).append("</h2>\n");
			html.append("<p>").append(esc(Lang.get("WizytowkiLokatorow.lokal"))).append(": <b>").append(esc(lokal)).append("</b><br>\n");
			html.append(esc(Lang.get("WizytowkiLokatorow.budynek"))).append(": <b>").append(esc(budynek)).append("</b><br>\n");
			html.append(esc(Lang.get("WizytowkiLokatorow.kod"))).append(": <b>").append(MasterSettings.check_code_value(u.kod_otw)).append("</b></p>\n</div>\n");
		}
		html.append("</body>\n</html>");
		return html.toString();
	}

	private static String esc(String s) {
		// The ampersand is replaced first so the entities added later are not escaped again; "<"
		// becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
