/*
 * Builds the Swing editor for one OPH4 channel: the channel header, a handset number grid with
 * range and code controls, the selected user's settings, a 39-row bit table, an RF key table, and
 * a tenant-list grid with a two-line editor. Every button and table event is forwarded to the
 * OknoOPH4func created with this panel, which reads and fills the public fields. One custom
 * renderer paints both grids, tinting this channel's handsets and highlighting the cell stored by
 * make_cell_colours or make_cell_ll_colours.
 */
package com.tormero.wnds;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.settings.CharByteUtil;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaIndywidualne.UstIndywidualne;
import com.tormero.settings.master.ZakresyUnifonow.ZakresUnif;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Widok edytora kanału OPH4 (okno OknoOPH4 w trybie 0, zakładka main_jednowej w trybach 1/2).
 * Logika w OknoOPH4func, który sięga do publicznych pól tego panelu.
 */
public class OknoOPH4panel extends JPanel {
	private static final long serialVersionUID = -2406503861327724170L;

	/**
	 * Pixel budget of one tenant-list line: keyTyped refuses a character that would push the field
	 * past it, and licznikLL shows the pixels left.
	 */
	private static final int LL_MAX_PIX = 128;		//maksymalna liczba pikseli w linii tablicy
	/**
	 * Character budget for both lines together: keyTyped refuses further characters once the
	 * combined length reaches it.
	 */
	private static final int LL_MAX_ZNAKOW = 39;	//40 bajtow nazwy razem z separatorem linii

	//bity konfiguracyjne w kolejnosci wierszy czytanych przez OknoOPH4func.readSingleUser
	private static final String[] BITY = { "ez_przy_odeb", "u_jako_dzw", "otw_unif_z", "otw_klrf_z", "otw_kod_z", "potw_klrf_z",
			"potw_kod_z", "potw_bkod_z", "otw_unif_p", "otw_mon_p", "otw_klrf_p", "otw_kod_p", "potw_klrf_p", "potw_kod_p",
			"potw_bkod_p", "wyl_unif" };
	/**
	 * BITY names rows 0-15 of tableBityKonf and BITY_ZE names rows 16-38, so 16 + 23 = 39 rows;
	 * each entry is looked up as a Lang key.
	 */
	private static final String[] BITY_ZE = { "dzwonek", "dzwonek_lok", "gl_dzw", "czas_dzw", "czas_wej_ez", "u_jako_dzw",
			"otw_unif_z", "otw_klrf_z", "otw_kod_z", "potw_klrf_z", "potw_kod_z", "potw_bkod_z", "otw_unif_p", "otw_mon_p",
			"otw_klrf_p", "otw_kod_p", "potw_klrf_p", "potw_kod_p", "potw_bkod_p", "kod_otw", "klucze_rf", "wyl_unif", "ez_przy_odeb" };

	private final OknoOPH4func func;
	private final OknoOPH4 okno;
	private final CharByteUtil chUtil = new CharByteUtil();
	/**
	 * Controls that enabled() switches both on and off; filled by stala, tabelaSiatka and the step
	 * after the layout is assembled.
	 */
	private final List<Component> stale = new ArrayList<>();	//kontrolki niezalezne od wybranego uzytkownika
	/**
	 * Highlighted cell of the handset grid as {row, column}; row -1 means no highlight. The
	 * renderer compares every painted cell against it.
	 */
	private final int[] zaznDomofon = { -1, -1 };
	/**
	 * Same for the tenant-list grid.
	 */
	private final int[] zaznLL = { -1, -1 };

	/**
	 * Module address used by the renderer to fetch handset ranges and passed to the channel
	 * dialogs.
	 */
	public int oph4_adr;
	/**
	 * Channel compared with each handset's channel to decide whether the handset is tinted.
	 */
	public int oph4_ch;
	/**
	 * Mirrors the argument of the last enabled() call.
	 */
	public boolean isEnabled = true;

	public JScrollPane scrollTop = new JScrollPane();
	public JComboBox<Settings> comboBoxEEPROM = new JComboBox<>();
	public JButton btnKopiujDoGlownejKonfig = new JButton();
	/**
	 * 26 rows of 10 columns, plus the row-label column, cover cell numbers 0-259; the renderer
	 * treats only 1-255 as handsets.
	 */
	public JTable tableDomofony = new JTable(model(26, naglowki(10), -1));
	/**
	 * 52 rows of 5 columns cover the same 0-259 span, five per row.
	 */
	public JTable tableLL = new JTable(model(52, naglowki(5), -1));
	/**
	 * Column 1 is the only editable column and is typed Boolean, so it is drawn as check boxes.
	 */
	public JTable tableBityKonf = new JTable(model(39, new String[] { Lang.get("OknoOPH4panel.bity_nazwa"), Lang.get("OknoOPH4panel.bity_wartosc") }, 1)) {
		private static final long serialVersionUID = 3112870512384632151L;

		@Override
		public String getToolTipText(MouseEvent evt) { //pelna nazwa bitu, gdy nie miesci sie w kolumnie
			// Shows the bit name of the row under the mouse, or no tooltip outside the rows.
			int row = rowAtPoint(evt.getPoint());
			return row < 0 ? null : (String) getValueAt(row, 0);
		}
	};
	public JScrollPane scrollTabelaBityKonf = new JScrollPane();
	/**
	 * One row per RF slot of a user; kolEdycji -1 leaves every cell read-only.
	 */
	public JTable tabelaRF = new JTable(model(UstIndywidualne.MAX_ILOSC_RF, new String[] { Lang.get("dlg_czyt_l_p"), Lang.get("dlg_czyt_kl_rf"), Lang.get("dlg_czyt_kl_rf_dec") }, -1));
	public JComboBox<String> comboMelodiaDzwGlob = new JComboBox<>(), comboMelodiaDzwLok = new JComboBox<>(),
			comboGlosnoscDzwonka = new JComboBox<>(), comboCzasSzybkiegoWej = new JComboBox<>();
	public JTextField textCzasDzwonienia = new JTextField(), textKodOtw = new JTextField(), textNrTablicyKodow = new JTextField(10),
			textZakresStart = new JTextField(5), textZakresEnd = new JTextField(5), textLLLine1 = new JTextField(), textLLLine2 = new JTextField();
	public JTextField[] textGSMnr = { new JTextField(), new JTextField(), new JTextField() };
	public JCheckBox[] chkPowiel = { new JCheckBox("0"), new JCheckBox("1"), new JCheckBox("2"), new JCheckBox("3") };
	public JCheckBox chkSortujNumerycznie = new JCheckBox();
	public JPanel panelColor = new JPanel();
	public JButton btnUsunKluczRF = new JButton(), btnTrybCzytnika = new JButton(), btnEdytujPrzypisanieNU_SU = new JButton(),
			btnZachowaj = new JButton(), btnLLKasujElement = new JButton(), btnLLZapiszElement = new JButton();
	public JLabel lblNrOPH4ABC = new JLabel(), lblEditNrOPH4ABC = new JLabel(), lblNrLokaluABC = new JLabel(), lblEditNrLokaluABC = new JLabel(),
			lblEditAdrFizOPH4 = new JLabel(), lblEditNrOph4 = new JLabel(), lblEditKanalOph4 = new JLabel(),
			lblLLEditNrOPH4 = new JLabel(), lblLLEditKanal = new JLabel(), lblLLEditNrUnif = new JLabel(), lblRFwykorzystano = new JLabel(),
			lblEditNU_SU = new JLabel(), lblLLEditPX_1 = new JLabel("--"), lblLLEditPX_2 = new JLabel("--"), lblLLEditZnakow = new JLabel("--"),
			lblHubFirmware = new JLabel(), lblHubOpj4 = new JLabel(), lblHubLista = new JLabel();

	public OknoOPH4panel(int adr, int ch, OknoOPH4 okno) {
		oph4_adr = adr;
		oph4_ch = ch;
		this.okno = okno;
		// func must exist before any przycisk(func::...) below, because a bound method reference
		// evaluates its receiver at once and would throw on null.
		func = new OknoOPH4func(this, adr, ch);
		// Mode 0 adds the address, channel and number labels, a separate button row, the slave
		// transfer buttons and, with system programming on, the hub row.
		boolean tryb0 = MasterSettings.getMasterInstance().currentTryb == 0;

		//===== naglowek: dane kanalu i przyciski
		JPanel panelDane = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
		panelColor.setPreferredSize(new Dimension(18, 18));
		panelDane.add(panelColor);
		if (tryb0) {
			panelDane.add(new JLabel(Lang.get("OknoOPH4panel.adres_oph4")));
			panelDane.add(lblEditAdrFizOPH4);
			panelDane.add(new JLabel(Lang.get("OknoOPH4panel.kanal")));
			panelDane.add(lblEditKanalOph4);
			panelDane.add(new JLabel(Lang.get("OknoOPH4panel.nr_oph4")));
			panelDane.add(lblEditNrOph4);
		}
		lblNrOPH4ABC.setText(Lang.get("OknoOPH4panel.abc_oph4"));
		panelDane.add(lblNrOPH4ABC);
		panelDane.add(lblEditNrOPH4ABC);
		panelDane.add(Box.createHorizontalStrut(20));
		final JLabel lblKonfiguracja = new JLabel(Lang.get("OknoOPH4panel.konfiguracja"));
		panelDane.add(lblKonfiguracja);
		comboBoxEEPROM.addActionListener(e -> func.comboBoxEEPROMchange());
		// The label follows the combo's visibility through shown/hidden events, so hiding the
		// combo also hides its label.
		comboBoxEEPROM.addComponentListener(new ComponentAdapter() { //combo widoczne tylko gdy sa EEPROMy slave
			@Override
			public void componentShown(ComponentEvent e) { lblKonfiguracja.setVisible(true); }

			@Override
			public void componentHidden(ComponentEvent e) { lblKonfiguracja.setVisible(false); }
		});
		panelDane.add(comboBoxEEPROM);
		panelDane.add(przycisk(btnKopiujDoGlownejKonfig, "OknoOPH4panel.kopiuj_glowna", func::btnKopiujDoGlownejKonfigClick));

		// Outside mode 0 the buttons go into the data row itself, which is then the header's only
		// row.
		JPanel panelPrzyciski = tryb0 ? new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2)) : panelDane;
		if (tryb0) {
			panelPrzyciski.add(przycisk("OknoOPH4panel.edytuj_kanal", () -> new DialogNewEditOPH4(oph4_adr, oph4_ch, true)));
			panelPrzyciski.add(przycisk("OknoOPH4panel.zapisz_slave", () -> new DialogZapiszDoSlave(oph4_adr, oph4_ch)));
			panelPrzyciski.add(przycisk("OknoOPH4panel.wczytaj_ust", func::btnWczytajUstawienia));
		}
		panelPrzyciski.add(przycisk("oph4_opgsm", func::btnOPGSMclick));
		// Built in every mode but added only in mode 0 when isTrybProgSyst is set.
		JPanel panelHub = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 2)); //informacje z huba w trybie programowania systemowego
		panelHub.add(przycisk("refresh", func::refreshHubInfo));
		panelHub.add(lblHubFirmware);
		panelHub.add(lblHubOpj4);
		panelHub.add(lblHubLista);

		// A one-column GridLayout stacks the header rows at equal height.
		JPanel panelNaglowek = sekcja("OknoOPH4panel.kanal_title", new GridLayout(0, 1));
		panelNaglowek.add(panelDane);
		if (tryb0) panelNaglowek.add(panelPrzyciski);
		if (tryb0 && MasterSettings.getMasterInstance().isTrybProgSyst) panelNaglowek.add(panelHub);

		//===== uzytkownicy: tablica numerow, zakresy
		tabelaSiatka(tableDomofony, 10, new Dimension(330, 436));
		tableDomofony.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) { func.tableDomofonyMouseReleased(evt); }
		});
		JPanel panelZakres = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
		panelZakres.add(new JLabel(Lang.get("OknoOPH4panel.zakres_od")));
		// The range fields are registered in stale, so they follow enabled() in both directions.
		panelZakres.add(stala(textZakresStart));
		panelZakres.add(new JLabel(Lang.get("OknoOPH4panel.zakres_do")));
		panelZakres.add(stala(textZakresEnd));
		JPanel panelZakresBtn = new JPanel(new GridLayout(1, 3, 5, 5));
		panelZakresBtn.add(przycisk("OknoOPH4panel.dodaj_zakres", func::addZakres));
		panelZakresBtn.add(przycisk("OknoOPH4panel.usun_zakres", func::delZakres));
		panelZakresBtn.add(przycisk("OknoOPH4panel.wyczysc_tab", () -> func.clearTab(true)));
		JPanel panelKody = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
		panelKody.add(new JLabel(Lang.get("OknoOPH4panel.nr_tablicy_kodow")));
		panelKody.add(stala(textNrTablicyKodow));
		panelKody.add(przycisk("OknoOPH4panel.generuj_kody", func::generujKody));
		JPanel panelDomofony = new JPanel();
		panelDomofony.setLayout(new BoxLayout(panelDomofony, BoxLayout.PAGE_AXIS));
		panelDomofony.add(new JScrollPane(tableDomofony));
		panelDomofony.add(panelZakres);
		panelDomofony.add(panelZakresBtn);
		panelDomofony.add(panelKody);

		//===== ustawienia wybranego uzytkownika
		Formularz panelPola = new Formularz();
		// The per-user fields below are not in stale: enabled(false) disables them, but
		// enabled(true) does not re-enable them here.
		pole(panelPola, "OknoOPH4panel.nu_su", lblEditNU_SU);
		lblNrLokaluABC.setText(Lang.get("OknoOPH4panel.nr_lokalu_abc"));
		panelPola.dodaj(lblNrLokaluABC, lblEditNrLokaluABC);
		pole(panelPola, "OknoOPH4panel.melodia_glob", comboMelodiaDzwGlob);
		pole(panelPola, "OknoOPH4panel.melodia_lok", comboMelodiaDzwLok);
		pole(panelPola, "OknoOPH4panel.glosnosc", comboGlosnoscDzwonka);
		pole(panelPola, "OknoOPH4panel.czas_szybkiego", comboCzasSzybkiegoWej);
		pole(panelPola, "OknoOPH4panel.czas_dzwonienia", textCzasDzwonienia);
		pole(panelPola, "OknoOPH4panel.kod_otw", textKodOtw);
		for (int i = 0; i < textGSMnr.length; i++) {
			panelPola.dodaj(new JLabel(Lang.get("OknoOPH4panel.nr_gsm") + " " + (i + 1) + ":"), textGSMnr[i]);
		}
		// One check box for each index 0-3, laid out in a single row.
		JPanel panelPowiel = new JPanel(new GridLayout(1, 0));
		for (JCheckBox chk : chkPowiel) panelPowiel.add(chk);
		panelPola.dodaj(new JLabel(Lang.get("OknoOPH4panel.powiel")), panelPowiel);
		JPanel panelUstBtn = new JPanel(new GridLayout(2, 1, 5, 5));
		panelUstBtn.add(przycisk(btnEdytujPrzypisanieNU_SU, "OknoOPH4panel.zmien_przypisanie", func::btnEdytujPrzypisanie));
		panelUstBtn.add(przycisk(btnZachowaj, "OknoOPH4panel.zachowaj", func::btnZachowaj));
		JPanel panelUst = new JPanel(new BorderLayout(5, 10));
		panelUst.add(panelPola, BorderLayout.NORTH);
		panelUst.add(panelUstBtn, BorderLayout.SOUTH);
		panelUst.setBorder(BorderFactory.createTitledBorder(Lang.get("OknoOPH4panel.ust_uzytkownika")));
		panelUst.setPreferredSize(new Dimension(280, 0));

		//===== bity konfiguracyjne i klucze RF
		for (int i = 0; i < 39; i++) {
			// Rows below BITY.length get a plain bit name; later rows prefix the shared bit_ze
			// label to the BITY_ZE entry at i - 16, so row 16 uses dzwonek.
			String nazwa = i < BITY.length ? Lang.get("OknoOPH4panel.bit_" + BITY[i])
					: Lang.get("OknoOPH4panel.bit_ze") + " " + Lang.get("OknoOPH4panel.bitze_" + BITY_ZE[i - BITY.length]);
			tableBityKonf.setValueAt(nazwa, i, 0);
			// Every value starts as false.
			tableBityKonf.setValueAt(false, i, 1);
		}
		tableBityKonf.getColumnModel().getColumn(0).setPreferredWidth(240);
		tableBityKonf.getColumnModel().getColumn(1).setPreferredWidth(30);
		ToolTipManager.sharedInstance().registerComponent(tableBityKonf);
		scrollTabelaBityKonf.setPreferredSize(new Dimension(270, 230));
		scrollTabelaBityKonf.setBorder(BorderFactory.createTitledBorder(Lang.get("OknoOPH4panel.bity")));

		// Only one RF row can be selected at a time.
		tabelaRF.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabelaRF.getColumnModel().getColumn(0).setPreferredWidth(30);
		tabelaRF.getColumnModel().getColumn(1).setPreferredWidth(130);
		tabelaRF.getColumnModel().getColumn(2).setPreferredWidth(130);
		tabelaRF.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) { func.tableRfMouseReleased(evt); }
		});
		JScrollPane scrollRF = new JScrollPane(tabelaRF);
		scrollRF.setPreferredSize(new Dimension(270, 150));
		JPanel panelRFbtn = new JPanel(new GridLayout(2, 2, 5, 5));
		panelRFbtn.add(przycisk(btnTrybCzytnika, "GlowneRFID.btn_tryb_czyt", func::trybCzytnika));
		panelRFbtn.add(przycisk(btnUsunKluczRF, "GlowneRFID.btn_del_rf", func::usunRF));
		panelRFbtn.add(przycisk("OknoOPH4panel.rf_eksport", func::exportRF));
		panelRFbtn.add(przycisk("OknoOPH4panel.rf_import", func::importRF));
		JPanel panelRF = new JPanel(new BorderLayout(5, 5));
		panelRF.setBorder(BorderFactory.createTitledBorder(Lang.get("OknoOPH4panel.klucze_rf")));
		panelRF.add(scrollRF, BorderLayout.CENTER);
		panelRF.add(lblRFwykorzystano, BorderLayout.NORTH);
		panelRF.add(panelRFbtn, BorderLayout.SOUTH);
		JPanel panelBityRF = new JPanel(new BorderLayout(5, 5));
		panelBityRF.add(scrollTabelaBityKonf, BorderLayout.CENTER);
		panelBityRF.add(panelRF, BorderLayout.SOUTH);

		JPanel panelUzytkownicy = sekcja("OknoOPH4panel.uzytkownicy", new BorderLayout(8, 0));
		panelUzytkownicy.add(panelDomofony, BorderLayout.WEST);
		panelUzytkownicy.add(panelUst, BorderLayout.CENTER);
		panelUzytkownicy.add(panelBityRF, BorderLayout.EAST);

		//===== lista lokatorow
		tabelaSiatka(tableLL, 5, new Dimension(330, 260));
		tableLL.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) { func.tableLLMouseReleased(evt); }
		});
		Formularz panelLLPola = new Formularz();
		pole(panelLLPola, "OknoOPH4panel.adres_oph4", lblLLEditNrOPH4);
		pole(panelLLPola, "OknoOPH4panel.kanal", lblLLEditKanal);
		pole(panelLLPola, "OknoOPH4panel.nr_unif", lblLLEditNrUnif);
		pole(panelLLPola, "OknoOPH4panel.linia1", textLLLine1);
		pole(panelLLPola, "dlg_np_pxleft", lblLLEditPX_1);
		pole(panelLLPola, "OknoOPH4panel.linia2", textLLLine2);
		pole(panelLLPola, "dlg_np_pxleft", lblLLEditPX_2);
		pole(panelLLPola, "OknoOPH4panel.znakow", lblLLEditZnakow);
		JPanel panelLLZapisz = new JPanel(new GridLayout(1, 2, 5, 5));
		panelLLZapisz.add(przycisk(btnLLZapiszElement, "OknoOPH4panel.ll_zapisz", () -> {
			// A Runnable cannot throw a checked exception, so a SettingsException from saving is
			// caught here and passed to Main.exception.
			try {
				func.zapiszLL(func.current_ll_selected);
			} catch (SettingsException e) {
				Main.exception(e);
			}
		}));
		// Both buttons act on func.current_ll_selected, the entry picked in the tenant grid.
		panelLLZapisz.add(przycisk(btnLLKasujElement, "OknoOPH4panel.ll_kasuj", () -> func.kasujLL(func.current_ll_selected)));
		KeyAdapter limitLL = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent evt) {
				char c = evt.getKeyChar();
				// Backspace, delete (127) and other control characters pass through, so editing is
				// never blocked by the limits.
				if (c < 32 || c == 127) return; //backspace, delete i znaki sterujace
				JTextField t = (JTextField) evt.getSource();
				// Drops the typed character if it is not supported, if both lines already hold 39
				// characters (for example 20 + 19), or if this field's width plus the character
				// would exceed 128 pixels.
				if (!znakOk(c) || textLLLine1.getText().length() + textLLLine2.getText().length() >= LL_MAX_ZNAKOW
						|| piksele(t.getText()) + chUtil.getCharWidth(c) > LL_MAX_PIX) evt.consume();
			}
		};
		// Recounts the remaining pixels and characters after every document change, including text
		// set by code.
		DocumentListener licznikLL = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { licznikLL(); }
			public void removeUpdate(DocumentEvent e) { licznikLL(); }
			public void changedUpdate(DocumentEvent e) { licznikLL(); }
		};
		// Both lines share the same listeners because the character limit is counted over the two
		// together.
		for (JTextField t : new JTextField[] { textLLLine1, textLLLine2 }) {
			t.addKeyListener(limitLL);
			t.getDocument().addDocumentListener(licznikLL);
		}
		JPanel panelLLFormularz = new JPanel(new BorderLayout(5, 10));
		panelLLFormularz.add(panelLLPola, BorderLayout.NORTH);
		panelLLFormularz.add(panelLLZapisz, BorderLayout.SOUTH);
		JPanel panelLLEdycja = new JPanel(new BorderLayout());
		panelLLEdycja.add(panelLLFormularz, BorderLayout.NORTH);
		panelLLEdycja.setPreferredSize(new Dimension(290, 0));

		JPanel panelLLBtn = new JPanel(new GridLayout(0, 1, 5, 5));
		panelLLBtn.add(przycisk("OknoOPH4panel.ll_wyczysc", func::clearTabLL));
		panelLLBtn.add(przycisk("OknoOPH4panel.napis_powitalny", func::napisPowitalnyLL));
		chkSortujNumerycznie.setText(Lang.get("OknoOPH4panel.sortuj"));
		// The initial state comes from the stored locList.sortNumerycznie flag.
		chkSortujNumerycznie.setSelected(MasterSettings.getSettingsInstance().locList.sortNumerycznie);
		chkSortujNumerycznie.addActionListener(e -> func.chkSortujNumerycznieChanged());
		panelLLBtn.add(stala(chkSortujNumerycznie));
		if (tryb0) {
			panelLLBtn.add(przycisk("OknoOPH4panel.ll_zapisz_slave", () -> new DialogZapisDoListySlave(oph4_adr, oph4_ch, false)));
			panelLLBtn.add(przycisk("OknoOPH4panel.ll_odczyt_slave", () -> new DialogZapisDoListySlave(oph4_adr, oph4_ch, true)));
		}
		JPanel panelLLPrawy = new JPanel(new BorderLayout());
		panelLLPrawy.add(panelLLBtn, BorderLayout.NORTH);
		panelLLPrawy.setPreferredSize(new Dimension(270, 0));

		JPanel panelLL = sekcja("OknoOPH4panel.lista_lok", new BorderLayout(8, 0));
		panelLL.add(new JScrollPane(tableLL), BorderLayout.WEST);
		panelLL.add(panelLLEdycja, BorderLayout.CENTER);
		panelLL.add(panelLLPrawy, BorderLayout.EAST);

		//===== srodek przewijany i pasek dolny
		JPanel panelSrodek = new PanelPrzewijany();
		// PAGE_AXIS stacks the header, users and tenant-list sections vertically.
		panelSrodek.setLayout(new BoxLayout(panelSrodek, BoxLayout.PAGE_AXIS));
		panelSrodek.add(panelNaglowek);
		panelSrodek.add(panelUzytkownicy);
		panelSrodek.add(panelLL);
		scrollTop.setViewportView(panelSrodek);
		scrollTop.setBorder(null);
		scrollTop.setPreferredSize(new Dimension(1035, 700));

		JPanel panelPliki = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 7));
		panelPliki.add(przycisk("OknoOPH4panel.do_pliku", func::drukujDoPliku));
		panelPliki.add(przycisk("OknoOPH4panel.wizytowki", func::drukujInstrukcjeDlaLokatorow));
		JPanel panelOkno = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 7));
		// The delete-channel and exit buttons are created only when okno is set.
		if (isWindow()) {
			JButton btnUsunKanal = przycisk("OknoOPH4panel.usun_kanal", func::deleteKanal);
			btnUsunKanal.setForeground(Color.RED);
			panelOkno.add(btnUsunKanal);
			panelOkno.add(przycisk("exit", func::btnWyjdz));
		}
		JPanel panelDol = new JPanel(new BorderLayout());
		panelDol.setPreferredSize(new Dimension(1035, 40));
		panelDol.add(panelPliki, BorderLayout.WEST);
		panelDol.add(panelOkno, BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(scrollTop, BorderLayout.CENTER);
		add(panelDol, BorderLayout.SOUTH);

		// The EEPROM combo and copy button are added here, so enabled() toggles them too.
		stale.addAll(Arrays.asList(comboBoxEEPROM, btnKopiujDoGlownejKonfig));
		// Runs after the whole tree is assembled, so the recursive walk reaches every nested
		// control.
		for (Component c : getAllComponents(this))
			c.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Called with null only after every control exists, putting the tenant-list editor into
		// its unselected state.
		func.tableLLMouseReleased(null); //zaden wpis listy lokatorow nie jest wybrany
	}

	public OknoOPH4func getFunc() { return func; }

	public boolean isWindow() { return okno != null; }

	public void closeWnd() {
		// Forwards only when there is a window to close.
		if (isWindow()) okno.closeWnd();
	}

	public void enabled(boolean enabled) {
		isEnabled = enabled;
		for (Component c : stale) c.setEnabled(enabled);
		// Disabling covers stale plus the per-user buttons, tables, combos and text fields.
		// Enabling touches only stale and then clears both selections.
		if (!enabled) {
			for (JComponent c : new JComponent[] { btnUsunKluczRF, btnTrybCzytnika, btnEdytujPrzypisanieNU_SU, btnZachowaj,
					btnLLKasujElement, btnLLZapiszElement, tableBityKonf, tabelaRF, comboMelodiaDzwGlob, comboMelodiaDzwLok,
					comboGlosnoscDzwonka, comboCzasSzybkiegoWej, textCzasDzwonienia, textKodOtw, textLLLine1, textLLLine2 })
				c.setEnabled(false);
			for (JCheckBox c : chkPowiel) c.setEnabled(false);
			for (JTextField c : textGSMnr) c.setEnabled(false);
		}
		else { //po odczycie/zapisie zaden uzytkownik nie jest wybrany
			// current_selected is reset before make_cell_colours runs, so that call stores row -1
			// and no handset stays highlighted.
			func.current_selected = 0;
			func.notSelected();
			func.tableLLMouseReleased(null);
			make_cell_colours(-1, -1);
		}
	}

	/** Zaznacza wybrany numer w tablicy unifonow (tylko gdy uzytkownik zostal wybrany). */
	public void make_cell_colours(int row, int col) {
		// With no user selected (current_selected 0) row -1 is stored, which no painted row
		// matches.
		zaznDomofon[0] = func.current_selected != 0 ? row : -1;
		zaznDomofon[1] = col;
		tableDomofony.repaint();
	}

	/** Zaznacza wybrany wpis listy lokatorow. */
	public void make_cell_ll_colours(int row, int col) {
		zaznLL[0] = func.current_ll_selected != 0 ? row : -1;
		zaznLL[1] = col;
		// Counters are refreshed only for a selected entry.
		if (func.current_ll_selected != 0) licznikLL();
		tableLL.repaint();
	}

	//===================================================================
	private void licznikLL() {
		// With nothing selected the labels keep their last text, which is "--" at first.
		if (func == null || func.current_ll_selected == 0) return;
		lblLLEditPX_1.setText(Integer.toString(LL_MAX_PIX - piksele(textLLLine1.getText())));
		lblLLEditPX_2.setText(Integer.toString(LL_MAX_PIX - piksele(textLLLine2.getText())));
		// Characters left for both lines: 20 and 10 characters leave 9.
		lblLLEditZnakow.setText(Integer.toString(LL_MAX_ZNAKOW - textLLLine1.getText().length() - textLLLine2.getText().length()));
	}

	private boolean znakOk(char c) {
		// Printable ASCII 32-127 always passes; any other character passes only when
		// chUtil.isCharValid accepts it.
		return (c >= 32 && c < 128) || chUtil.isCharValid(c);
	}

	private int piksele(String tekst) {
		int px = 0;
		// Characters that znakOk rejects add no width.
		for (char c : tekst.toCharArray())
			if (znakOk(c)) px += chUtil.getCharWidth(c);
		return px;
	}

	private static String[] naglowki(int kolumny) {
		// An extra leading blank column holds the row label, so naglowki(5) gives "", "0" ... "4".
		String[] n = new String[kolumny + 1];
		n[0] = "";
		for (int i = 0; i < kolumny; i++) n[i + 1] = Integer.toString(i);
		return n;
	}

	//model tabeli; edytowalna (i typu Boolean) jest tylko kolumna kolEdycji
	private static DefaultTableModel model(int wiersze, Object[] kolumny, final int kolEdycji) {
		// DefaultTableModel(columns, rows); with kolEdycji -1 no column is editable and every
		// column is Object.
		return new DefaultTableModel(kolumny, wiersze) {
			private static final long serialVersionUID = 4416934371046208473L;

			@Override
			public boolean isCellEditable(int row, int col) { return col == kolEdycji; }

			@Override
			public Class<?> getColumnClass(int col) { return col == kolEdycji ? Boolean.class : Object.class; }
		};
	}

	//siatka unifonow: wiersz * kolumny + (kolumna - 1) = fizyczny numer unifonu
	private void tabelaSiatka(final JTable tabela, final int kolumny, Dimension rozmiar) {
		// Chosen by identity: tableDomofony uses its own highlight array and btnZachowaj, and any
		// other table uses the tenant-list ones.
		final int[] zazn = tabela == tableDomofony ? zaznDomofon : zaznLL;
		final JButton wybrany = tabela == tableDomofony ? btnZachowaj : btnLLZapiszElement; //aktywny tylko przy wybranym numerze
		tabela.setCellSelectionEnabled(true);
		tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabela.getTableHeader().setReorderingAllowed(false);
		tabela.setPreferredScrollableViewportSize(rozmiar);
		// Only the 5-column grid gets fixed widths: 30 for the label column and 90 for each of the
		// others.
		if (kolumny == 5) {
			tabela.getColumnModel().getColumn(0).setPreferredWidth(30);
			for (int i = 1; i <= kolumny; i++) tabela.getColumnModel().getColumn(i).setPreferredWidth(90);
		}
		tabela.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = -1497580919232744466L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
				// Selection and focus are passed as false, so Swing's own selection colour never
				// shows; the highlight comes only from zazn.
				super.getTableCellRendererComponent(t, v, false, false, row, col);
				setHorizontalAlignment(col == 0 || kolumny == 10 ? CENTER : LEFT);
				setFont(t.getFont());
				setForeground(Color.BLACK);
				Color tlo = t.getBackground();
				// Handset number of the cell: row 3, column 5 of the 10-column grid gives 34, and
				// row 2, column 3 of the 5-column grid gives 12.
				int unif = row * kolumny + col - 1;
				if (col == 0) {
					// Column 0 shows the first number of its row, for example 30 for row 3 of the
					// 10-column grid.
					setText(Integer.toString(row * kolumny));
					tlo = Color.GRAY;
					setForeground(Color.WHITE);
				}
				else if (unif >= 1 && unif <= 255) {
					// The range is fetched for every painted cell, keyed by the module address
					// cast to byte.
					ZakresUnif z = MasterSettings.getSettingsInstance().zakresyUnifonow.get((byte) oph4_adr);
					// getNr 0 marks an unassigned handset; only assigned handsets on this channel
					// get the tint.
					boolean tenKanal = z.getNr(unif) != 0 && z.getChannel(unif) == oph4_ch;
					// Tenant-list cells show the assigned number, then the model value after a
					// colon when there is one.
					if (kolumny == 5 && z.getNr(unif) != 0) setText(z.getNr(unif) + (v != null ? ": " + v : ""));
					if (tenKanal) {
						Color k = panelColor.getBackground();
						// Mixes the channel colour with two parts white: red 255,0,0 becomes
						// 255,170,170.
						tlo = new Color((k.getRed() + 510) / 3, (k.getGreen() + 510) / 3, (k.getBlue() + 510) / 3);
					}
					else setForeground(Color.DARK_GRAY);
					// The highlight shows only while the matching save button is enabled.
					if (row == zazn[0] && col == zazn[1] && wybrany.isEnabled()) {
						tlo = panelColor.getBackground();
						// Weighted brightness (299, 587, 114) picks the text colour: white sums to
						// 255000, above 150000, so the text is black.
						setForeground(tlo.getRed() * 299 + tlo.getGreen() * 587 + tlo.getBlue() * 114 > 150000 ? Color.BLACK : Color.WHITE);
						setFont(getFont().deriveFont(Font.BOLD));
					}
				}
				setBackground(tlo);
				// The tooltip repeats the full text only for tenant-list cells that hold a value.
				setToolTipText(kolumny == 5 && v != null ? getText() : null);
				return this;
			}
		});
		// Both grid tables join stale, so enabled() toggles them in both directions.
		stale.add(tabela);
	}

	private JPanel sekcja(String klucz, LayoutManager layout) {
		JPanel p = new JPanel(layout);
		p.setBorder(BorderFactory.createTitledBorder(Lang.get(klucz)));
		return p;
	}

	private void pole(Formularz panel, String klucz, JComponent pole) {
		panel.dodaj(new JLabel(Lang.get(klucz)), pole);
	}

	//srodek przewijany tylko w pionie: szerokosc zawsze jak widok scrollTop
	private static class PanelPrzewijany extends JPanel implements Scrollable {
		private static final long serialVersionUID = -5404939406421744069L;

		public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
		public int getScrollableUnitIncrement(Rectangle r, int orientacja, int kierunek) { return 16; }
		public int getScrollableBlockIncrement(Rectangle r, int orientacja, int kierunek) { return r.height; }
		/**
		 * Tracking the viewport width keeps content from scrolling sideways; scrolling moves 16
		 * pixels per unit and one visible height per block.
		 */
		public boolean getScrollableTracksViewportWidth() { return true; }
		public boolean getScrollableTracksViewportHeight() { return false; }
	}

	//etykiety w lewej kolumnie, pola w prawej (wiersze rownej wysokosci)
	private static class Formularz extends JPanel {
		private static final long serialVersionUID = 6021950813522334172L;
		/**
		 * Each dodaj call adds a label and a field together, so the two one-column grids keep
		 * their rows aligned.
		 */
		private final JPanel etykiety = new JPanel(new GridLayout(0, 1, 0, 4)), pola = new JPanel(new GridLayout(0, 1, 0, 4));

		Formularz() {
			super(new BorderLayout(8, 0));
			add(etykiety, BorderLayout.WEST);
			add(pola, BorderLayout.CENTER);
		}

		void dodaj(Component etykieta, Component pole) {
			etykiety.add(etykieta);
			pola.add(pole);
		}
	}

	/**
	 * Returns its argument, so a component can be registered inline where it is added.
	 */
	private <T extends Component> T stala(T c) {
		stale.add(c);
		return c;
	}

	/**
	 * Buttons made by this overload are placed in stale; the overload below does not register
	 * them, which is why the per-user buttons use it directly.
	 */
	private JButton przycisk(String klucz, Runnable akcja) {
		return stala(przycisk(new JButton(), klucz, akcja));
	}

	private JButton przycisk(JButton b, String klucz, Runnable akcja) {
		b.setText(Lang.get(klucz));
		// The action runs on each click of the button.
		b.addActionListener(e -> akcja.run());
		return b;
	}

	private static List<Component> getAllComponents(Container c) {
		List<Component> lista = new ArrayList<>();
		// Depth-first walk: every Swing component is a Container, so the whole tree under the
		// panel is collected.
		for (Component comp : c.getComponents()) {
			lista.add(comp);
			if (comp instanceof Container) lista.addAll(getAllComponents((Container) comp));
		}
		return lista;
	}
}
