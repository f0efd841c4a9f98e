/*
 * Builds a Swing settings tab that shows and edits the general settings, service settings, general
 * and service RF key lists, OP-J4 buttons and extra numbers of the Settings instance returned by
 * MasterSettings.getSettingsInstance(). init() copies the model into the fields and tables, and
 * wypelnijRF() refills the two key tables. saveBtnClick() parses every field through liczba() and
 * writes the values back, stopping with a SettingsException at the first bad field. The reader,
 * delete, import and export buttons change the model directly and then redraw their table. The
 * owning window calls setTrybPracy() and enabled() to change column visibility and enabled state.
 */
package com.tormero.wnds;

import com.tormero.exceptions.ReadWriteException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaOgolne;
import com.tormero.settings.master.UstawieniaSerwisowe;
import com.tormero.utils.FileChooserOverwrite;
import com.tormero.utils.ImportRfidParser;
import com.tormero.utils.RfidExporter;
import com.tormero.wnds.DialogTrybCzytnika.TrybCzytnikaTarget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Zakładka ustawień ogólnych: czasy, tryb wybierania, kod otwarcia, klucze RF ogólne i serwisowe,
 * przyciski OP-J4, dodatkowe numery, portiernia oraz tryb serwisowy.
 */
public class UstawieniaOgolneWnd extends JPanel {

	private static final long serialVersionUID = 4385109348126507721L;

	/**
	 * init() fills these fields with unsigned numbers taken from the model, and saveBtnClick()
	 * parses them back with range checks.
	 */
	private final JTextField textCzasZestPol = new JTextField(), textCzasRozmowy = new JTextField(), textSLprzekieruj = new JTextField(),
			textCzasDzwonienia = new JTextField(), textCzasDzwonieniaOdebr = new JTextField(), textKodOtw = new JTextField(),
			textTrybSerwis = new JTextField(), textLicznikGodzin = new JTextField();
	private final JComboBox<String> comboOgolneTrybWyb = new JComboBox<>(), comboOgolneNazwaObj = new JComboBox<>();
	private final JCheckBox chkPortiernia = new JCheckBox(Lang.get("UstawieniaOgolneWnd.portiernia"));
	/**
	 * The row count set here is only a starting value, because wypelnijRF() resets it to the
	 * maximum for the current mode each time the table is refreshed.
	 */
	private final JTable tabelaRF = tabela(UstawieniaOgolne.ILOSC_RF, false, "kol_lp", "kol_hex", "kol_dec");
	private final JTable tabelaRFserwis = tabela(UstawieniaSerwisowe.ILOSC_RF, false, "kol_lp", "kol_hex", "kol_dec");
	/**
	 * This table is editable except for column 0. Its 12 rows match the loops in
	 * aktualizuj_tabele() and saveBtnClick().
	 */
	private final JTable tabelaOPJ4 = tabela(12, true, "kol_przycisk", "kol_adr", "kol_unif");
	private final JTable tabelaNrDod = tabela(6, true, "kol_lp", "kol_adr", "kol_unif", "kol_lokal");
	/**
	 * The address column objects are taken once, while both tables still have all their columns.
	 * pokazKolumne() can then remove and re-add the same column, whereas getColumn(1) after a
	 * removal would return a different column.
	 */
	private final TableColumn kolAdrOPJ4 = tabelaOPJ4.getColumnModel().getColumn(1), kolAdrNrDod = tabelaNrDod.getColumnModel().getColumn(1);
	private final JLabel lblRF = new JLabel(), lblRFserwis = new JLabel();
	private final JButton btnKopiuj = new JButton(Lang.get("UstawieniaOgolneWnd.btn_kopiuj"));
	private final JPanel panelKopiuj = new JPanel(new FlowLayout(FlowLayout.CENTER));

	public UstawieniaOgolneWnd() {
		comboOgolneTrybWyb.setModel(new DefaultComboBoxModel<>(new String[] {Lang.get("UstawieniaOgolneWnd.jednoetapowy"), Lang.get("UstawieniaOgolneWnd.dwuetapowy"), Lang.get("UstawieniaOgolneWnd.bezposredni")}));
		// JComboBox also fires this listener when init() sets the selected index, so the
		// single-stage check runs on every reload as well as on user choice.
		comboOgolneTrybWyb.addActionListener((ActionEvent evt) -> checkJednoetapowy());
		comboOgolneNazwaObj.setModel(new DefaultComboBoxModel<>(new String[] { Lang.get("name_budynek"), Lang.get("name_blok"), Lang.get("name_pietro"), Lang.get("name_klatka") }));

		JButton btnGenerujKod = new JButton(Lang.get("UstawieniaOgolneWnd.btn_generuj"));
		btnGenerujKod.addActionListener((ActionEvent evt) -> {
			MasterSettings.getSettingsInstance().regenerateKodOtw();
			// The new code is generated in the model first. The field then shows the stored value
			// as formatted by check_code_value().
			textKodOtw.setText(MasterSettings.check_code_value(MasterSettings.getSettingsInstance().ustawieniaOgolne.kod_otw));
		});
		JPanel panelKod = new JPanel(new BorderLayout(5, 0));
		panelKod.add(textKodOtw);
		panelKod.add(btnGenerujKod, BorderLayout.EAST);

		JPanel panelOgolne = new JPanel(new GridLayout(0, 2, 5, 5));
		// Arguments alternate between a Lang key and its component. Each pair fills one row of the
		// two-column grid.
		dodajPary(panelOgolne, "UstawieniaOgolneWnd.16", textCzasZestPol, "UstawieniaOgolneWnd.15", textCzasRozmowy,
				"UstawieniaOgolneWnd.85", textSLprzekieruj, "UstawieniaOgolneWnd.30", comboOgolneTrybWyb,
				"UstawieniaOgolneWnd.47", comboOgolneNazwaObj, "UstawieniaOgolneWnd.17", textCzasDzwonienia,
				"UstawieniaOgolneWnd.18", textCzasDzwonieniaOdebr, "UstawieniaOgolneWnd.kod_otw", panelKod);
		panelOgolne.add(chkPortiernia);

		JPanel panelSerwis = new JPanel(new GridLayout(0, 2, 5, 5));
		dodajPary(panelSerwis, "UstawieniaOgolneWnd.tryb_serwis", textTrybSerwis, "UstawieniaOgolneWnd.licznik_godzin", textLicznikGodzin);

		btnKopiuj.addActionListener((ActionEvent evt) -> {
			// Validation errors are shown and nothing is copied. Only a successful save lets the
			// general settings be copied to the main instance.
			try { saveBtnClick(); } catch (SettingsException e) { Main.exception(e); return; }
			Settings.copyUstawieniaOgolneToMain(Settings.getInstance());
			// All windows are refreshed because the copy changes a different Settings instance
			// from the one shown here.
			WindowManager.getInstance().aktualizujOkna();
		});
		panelKopiuj.add(btnKopiuj);

		JPanel przyciskiRF = new JPanel(new GridLayout(0, 2, 5, 5));
		przyciskiRF.add(przycisk("btn_czytnik", evt -> {
			new DialogTrybCzytnika(TrybCzytnikaTarget.RF_OGOLNE, MasterSettings.getMasterInstance().isTrybProgSyst);
			// The key table is redrawn as soon as the dialog constructor returns.
			aktualizuj_ogolne_rf();
		}));
		przyciskiRF.add(przycisk("btn_usun", evt -> {
			// Table row i displays key i, so the selected row indices go straight to
			// deleteKluczRF().
			for (int r : tabelaRF.getSelectedRows())
				MasterSettings.getSettingsInstance().ustawieniaOgolne.deleteKluczRF(r);
			aktualizuj_ogolne_rf();
		}));
		przyciskiRF.add(przycisk("btn_import", evt -> importRF()));
		przyciskiRF.add(przycisk("btn_eksport", evt -> exportRF()));

		JPanel przyciskiRFserwis = new JPanel(new GridLayout(0, 2, 5, 5));
		przyciskiRFserwis.add(przycisk("btn_czytnik", evt -> {
			new DialogTrybCzytnika(TrybCzytnikaTarget.RF_SERWISOWE, MasterSettings.getMasterInstance().isTrybProgSyst);
			aktualizuj_serwis_rf();
		}));
		przyciskiRFserwis.add(przycisk("btn_usun", evt -> {
			for (int r : tabelaRFserwis.getSelectedRows())
				MasterSettings.getSettingsInstance().ustawieniaSerwisowe.deleteKluczRF(r);
			aktualizuj_serwis_rf();
		}));

		JPanel kolumny = new JPanel();
		kolumny.setLayout(new BoxLayout(kolumny, BoxLayout.LINE_AXIS));
		// Three side-by-side columns: general and service fields, then the two RF key lists, then
		// the OP-J4 and extra-number tables.
		kolumny.add(kolumna(ramka("panel_ogolne", panelOgolne), ramka("panel_serwis", panelSerwis), panelKopiuj));
		kolumny.add(Box.createRigidArea(new Dimension(10, 10)));
		kolumny.add(kolumna(ramka("panel_rf_ogolne", przewijana(tabelaRF, 310, 215), lblRF, przyciskiRF),
				ramka("panel_rf_serwis", przewijana(tabelaRFserwis, 310, 150), lblRFserwis, przyciskiRFserwis)));
		kolumny.add(Box.createRigidArea(new Dimension(10, 10)));
		kolumny.add(kolumna(ramka("panel_opj4", przewijana(tabelaOPJ4, 270, 215)), ramka("panel_nrdod", przewijana(tabelaNrDod, 270, 120))));

		setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		add(kolumny);

		// The font is applied recursively to every nested component, including the tables inside
		// their scroll panes, before init() fills in the data.
		for (Component c : getAllComponents(this))
			c.setFont(new Font("Tahoma", Font.PLAIN, 12));
		init();
	}

	/**
	 * Column headers are Lang keys with the class prefix. Cells are editable only when edycja is
	 * true and the column is not 0, so the row number column stays fixed. Column 0 is set to width
	 * 40 and the others to 120.
	 */
	private static JTable tabela(int wiersze, boolean edycja, String... kolumny) {
		String[] naglowki = new String[kolumny.length];
		for (int i = 0; i < kolumny.length; i++)
			naglowki[i] = Lang.get("UstawieniaOgolneWnd." + kolumny[i]);
		JTable t = new JTable(new DefaultTableModel(naglowki, wiersze) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int row, int column) { return edycja && column > 0; }
		});
		t.getTableHeader().setReorderingAllowed(false);
		for (int i = 1; i < kolumny.length; i++)
			t.getColumnModel().getColumn(i).setPreferredWidth(120);
		t.getColumnModel().getColumn(0).setPreferredWidth(40);
		return t;
	}

	private static JScrollPane przewijana(JTable t, int szer, int wys) {
		JScrollPane scroll = new JScrollPane(t);
		scroll.setPreferredSize(new Dimension(szer, wys));
		return scroll;
	}

	private static JButton przycisk(String klucz, java.awt.event.ActionListener akcja) {
		JButton btn = new JButton(Lang.get("UstawieniaOgolneWnd." + klucz));
		btn.addActionListener(akcja);
		return btn;
	}

	/**
	 * Even positions must hold String Lang keys and odd positions Components, otherwise the casts
	 * throw.
	 */
	private static void dodajPary(JPanel panel, Object... pary) {
		for (int i = 0; i < pary.length; i += 2) {
			panel.add(new JLabel(Lang.get((String) pary[i])));
			panel.add((Component) pary[i + 1]);
		}
	}

	//panel z tytułową ramką: element na środku, pod nim opis i przyciski
	private static JPanel ramka(String tytul, JComponent srodek, JComponent... dol) {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createTitledBorder(null, Lang.get("UstawieniaOgolneWnd." + tytul), TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
		panel.add(srodek);
		// When bottom elements are given, the first one sits above the second. Both current
		// callers pass a label followed by a button panel.
		if (dol.length > 0) {
			JPanel panelDol = new JPanel(new BorderLayout(5, 5));
			panelDol.add(dol[0], BorderLayout.NORTH);
			panelDol.add(dol[1]);
			panel.add(panelDol, BorderLayout.SOUTH);
		}
		return panel;
	}

	/**
	 * Each element is followed by a 10-pixel gap. The box is placed NORTH in a BorderLayout so the
	 * column keeps its preferred height instead of stretching.
	 */
	private static JPanel kolumna(JComponent... elementy) {
		JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
		for (JComponent c : elementy) {
			box.add(c);
			box.add(Box.createRigidArea(new Dimension(10, 10)));
		}
		JPanel kolumna = new JPanel(new BorderLayout());
		kolumna.add(box, BorderLayout.NORTH);
		return kolumna;
	}

	/**
	 * Walks the tree depth-first and returns containers as well as their children.
	 */
	private List<Component> getAllComponents(final Container c) {
		List<Component> compList = new ArrayList<>();
		for (Component comp : c.getComponents()) {
			compList.add(comp);
			if (comp instanceof Container)
				compList.addAll(getAllComponents((Container) comp));
		}
		return compList;
	}

	//w trybach 1 i 2 adres OP-H4 jest zawsze 1, więc kolumna adresu jest ukryta
	private static void pokazKolumne(JTable t, TableColumn kolumna, boolean pokaz) {
		// The column is always removed first, so repeated calls never add it twice. addColumn()
		// appends at the end, so moveColumn() puts it back at view index 1.
		t.removeColumn(kolumna);
		if (pokaz) {
			t.addColumn(kolumna);
			t.moveColumn(t.getColumnCount() - 1, 1);
		}
	}

	/**
	 * The address column is visible only in mode 0. The fields are then reloaded for the new mode.
	 */
	public void setTrybPracy(int tryb) {
		pokazKolumne(tabelaOPJ4, kolAdrOPJ4, tryb == 0);
		pokazKolumne(tabelaNrDod, kolAdrNrDod, tryb == 0);
		init();
	}

	public void enabled(boolean e) {
		for (Component c : getAllComponents(this))
			c.setEnabled(e);
		// Disabling affects everything. After enabling, ustawDostepnosc() disables the components
		// that the current state does not allow.
		if (e) ustawDostepnosc();
	}

	private void ustawDostepnosc() {
		// The copy button only makes sense when this tab does not already show the main instance.
		btnKopiuj.setEnabled(!Settings.isMainInstance());
		if (MasterSettings.getMasterInstance().currentTryb == 0)
			comboOgolneNazwaObj.setEnabled(comboOgolneTrybWyb.getSelectedIndex() == 1);
	}

	/**
	 * Reloads every field and table from the current Settings instance, overwriting any unsaved
	 * edits.
	 */
	public void init() {
		Settings settings = MasterSettings.getSettingsInstance();
		UstawieniaOgolne u = settings.ustawieniaOgolne;

		// Bytes are read as unsigned, so a stored byte of -56 is shown as 200.
		textCzasZestPol.setText(Integer.toString(Byte.toUnsignedInt(u.czas_na_zest_pol)));
		textCzasRozmowy.setText(Integer.toString(Byte.toUnsignedInt(u.czas_rozmowy)));
		textSLprzekieruj.setText(Integer.toString(Byte.toUnsignedInt(u.nr_przek)));
		// Maps the stored dialing codes 0, 2 and 3 to combo indices 0, 1 and 2. Any other code,
		// such as 1, falls back to index 0. saveBtnClick() applies the reverse table.
		comboOgolneTrybWyb.setSelectedIndex(u.tryb_wybierania == 3 ? 2 : u.tryb_wybierania == 2 ? 1 : 0);
		// A stored name index outside 0..3 selects the first entry.
		comboOgolneNazwaObj.setSelectedIndex(u.wyb2et_nazwa >= 0 && u.wyb2et_nazwa < 4 ? u.wyb2et_nazwa : 0);
		textCzasDzwonienia.setText(Integer.toString(Byte.toUnsignedInt(u.czas_dzwonienia)));
		textCzasDzwonieniaOdebr.setText(Integer.toString(Byte.toUnsignedInt(u.czas_dzw_przy_odb)));
		textKodOtw.setText(MasterSettings.check_code_value(u.kod_otw));
		// The porter's lodge flag is kept separately for master and slave, and currentTryb chooses
		// which one is shown.
		chkPortiernia.setSelected(MasterSettings.getMasterInstance().currentTryb == 0 ? settings.portierniaMasterSlaveSettings.isForMaster() : settings.portierniaMasterSlaveSettings.isForSlave());
		textTrybSerwis.setText(Integer.toString(Byte.toUnsignedInt(u.getTrybSerwis())));
		textLicznikGodzin.setText(Integer.toString(Short.toUnsignedInt(u.getLicznikGodzinSerwis())));

		aktualizuj_ogolne_rf();
		aktualizuj_serwis_rf();
		// Redraws the OP-J4 and extra-number tables from the model.
		aktualizuj_tabele();

		// The copy panel only appears when more than one Settings instance exists.
		panelKopiuj.setVisible(Settings.hasMoreInstances());
		ustawDostepnosc();
	}

	/**
	 * Values are written by model column index. That index does not change when the view hides the
	 * address column, so the hidden column still holds its data.
	 */
	private void aktualizuj_tabele() {
		Settings m = MasterSettings.getSettingsInstance();
		for (int i = 0; i < 12; i++) {
			tabelaOPJ4.getModel().setValueAt(Integer.toString(i + 1), i, 0);
			tabelaOPJ4.getModel().setValueAt(pusty(m.przyciskiOPJ4.getIfUseOPH4(i)), i, 1);
			tabelaOPJ4.getModel().setValueAt(pusty(m.przyciskiOPJ4.getIfUseUnif(i)), i, 2);
		}
		for (int i = 0; i < 6; i++) {
			tabelaNrDod.getModel().setValueAt(Integer.toString(i + 1), i, 0);
			tabelaNrDod.getModel().setValueAt(pusty(m.dodatkoweNumery.getIfUseOPH4(i)), i, 1);
			tabelaNrDod.getModel().setValueAt(pusty(m.dodatkoweNumery.getIfUseUnif(i)), i, 2);
			tabelaNrDod.getModel().setValueAt(pusty(m.dodatkoweNumery.getIfUseUnifLocal(i)), i, 3);
		}
	}

	private static String pusty(String s) {
		// A stored "0" is shown as an empty cell.
		return s.equals("0") ? "" : s;
	}

	private static String wartosc(JTable t, int wiersz, int kolumna) {
		Object o = t.getModel().getValueAt(wiersz, kolumna);
		// An untouched cell holds null and is read as "". Text is trimmed, so a cell with only
		// spaces also reads as "".
		return o == null ? "" : o.toString().trim();
	}

	/**
	 * Resizes the model to max rows and fills the number, hex and decimal columns through the
	 * supplied getters. The label is filled from the format string, for example with 3 used keys
	 * of 100 as the arguments (3, 100).
	 */
	private static void wypelnijRF(JTable t, JLabel lbl, int max, int ilosc, IntFunction<String> hex, IntFunction<String> dec) {
		DefaultTableModel model = (DefaultTableModel) t.getModel();
		model.setRowCount(max);
		for (int i = 0; i < max; i++) {
			model.setValueAt(Integer.toString(i + 1), i, 0);
			model.setValueAt(hex.apply(i), i, 1);
			model.setValueAt(dec.apply(i), i, 2);
		}
		lbl.setText(String.format(Lang.get("UstawieniaOgolneWnd.rf_wykorzystano"), ilosc, max));
	}

	public void aktualizuj_ogolne_rf() {
		UstawieniaOgolne u = MasterSettings.getSettingsInstance().ustawieniaOgolne;
		// The row count for general keys depends on the current mode, while service keys use a
		// fixed count.
		wypelnijRF(tabelaRF, lblRF, u.getMaxRfForCurrentTryb(), u.iloscRF(), u::getKluczRFasStr, u::getKluczRFdecStr);
	}

	public void aktualizuj_serwis_rf() {
		UstawieniaSerwisowe s = MasterSettings.getSettingsInstance().ustawieniaSerwisowe;
		wypelnijRF(tabelaRFserwis, lblRFserwis, UstawieniaSerwisowe.ILOSC_RF, s.iloscRF(), s::getKluczRFasStr, s::getKluczRFdecStr);
	}

	/**
	 * The text is trimmed and parsed. Non-numeric input raises the nan message and an out-of-range
	 * value raises the zakres message, both with the given code. For example, "150" with the range
	 * 1..99 raises zakres.
	 */
	private static int liczba(JTextField f, int min, int max, int kod, String zakres, String nan) throws SettingsException {
		int tmp;
		try { tmp = Integer.parseInt(f.getText().trim()); }
		catch (NumberFormatException e) { throw new SettingsException(kod, Lang.get(nan)); }
		if (tmp < min || tmp > max) throw new SettingsException(kod, Lang.get(zakres));
		return tmp;
	}

	/**
	 * Fields are written in order, so when a later field fails, the fields before it are already
	 * stored in the model.
	 */
	public void saveBtnClick() throws SettingsException {
		Settings settings = MasterSettings.getSettingsInstance();
		UstawieniaOgolne u = settings.ustawieniaOgolne;

		// The combo is checked before it is read, so an invalid single-stage choice is changed to
		// two-stage before it is saved.
		checkJednoetapowy();

		// Values up to 255 are stored as signed bytes, for example 255 becomes -1, and init()
		// reads them back as unsigned.
		u.czas_rozmowy = (byte) liczba(textCzasRozmowy, 1, 255, SettingsException.EX_OGOLNE_CZASY_ROZMOW, "UstawieniaOgolneWnd.140", "UstawieniaOgolneWnd.144");
		u.czas_na_zest_pol = (byte) liczba(textCzasZestPol, 1, 99, SettingsException.EX_OGOLNE_CZASY_ROZMOW, "UstawieniaOgolneWnd.141", "UstawieniaOgolneWnd.144");
		// The upper bound is czas_na_zest_pol, which is stored on the previous line. Because that
		// value is at most 99 it stays positive, and the ringing time can never exceed it.
		u.czas_dzwonienia = (byte) liczba(textCzasDzwonienia, 1, u.czas_na_zest_pol, SettingsException.EX_OGOLNE_CZASY_ROZMOW, "UstawieniaOgolneWnd.142", "UstawieniaOgolneWnd.144");
		u.czas_dzw_przy_odb = (byte) liczba(textCzasDzwonieniaOdebr, 1, 99, SettingsException.EX_OGOLNE_CZASY_ROZMOW, "UstawieniaOgolneWnd.143", "UstawieniaOgolneWnd.144");
		u.nr_przek = (byte) liczba(textSLprzekieruj, 0, 255, SettingsException.EX_OGOLNE_SL_NR_PRZEK, "UstawieniaOgolneWnd.145", "UstawieniaOgolneWnd.146");
		// Index to code: 0 becomes 0, 1 becomes 2 and 2 becomes 3.
		u.tryb_wybierania = (byte) new int[] {0, 2, 3}[comboOgolneTrybWyb.getSelectedIndex()];
		u.wyb2et_nazwa = (byte) comboOgolneNazwaObj.getSelectedIndex();
		u.kod_otw = (short) liczba(textKodOtw, 0, 9999, SettingsException.EX_OGOLNE_KOD_OGOLNY, "UstawieniaOgolneWnd.kod_err", "UstawieniaOgolneWnd.kod_err");
		u.modifyTrybSerwis((byte) liczba(textTrybSerwis, 0, 255, SettingsException.EX_OGOLNE_UNKNOWN, "UstawieniaOgolneWnd.tryb_serwis_err", "UstawieniaOgolneWnd.tryb_serwis_err"));
		// 65535 fits in a short as -1 and is shown again as 65535 through Short.toUnsignedInt().
		u.setLicznikGodzinSerwis((short) liczba(textLicznikGodzin, 0, 65535, SettingsException.EX_OGOLNE_UNKNOWN, "UstawieniaOgolneWnd.licznik_err", "UstawieniaOgolneWnd.licznik_err"));

		if (MasterSettings.getMasterInstance().currentTryb == 0)
			settings.portierniaMasterSlaveSettings.setForMaster(chkPortiernia.isSelected());
		else
			settings.portierniaMasterSlaveSettings.setForSlave(chkPortiernia.isSelected());

		// An open cell editor would keep its text out of the model, so editing is stopped before
		// the cells are read.
		if (tabelaOPJ4.isEditing()) tabelaOPJ4.getCellEditor().stopCellEditing();
		if (tabelaNrDod.isEditing()) tabelaNrDod.getCellEditor().stopCellEditing();
		// Cells are read by model column index, so the address column is saved even while it is
		// hidden.
		for (int i = 0; i < 12; i++)
			settings.przyciskiOPJ4.set(i, wartosc(tabelaOPJ4, i, 1), wartosc(tabelaOPJ4, i, 2));
		for (int i = 0; i < 6; i++)
			settings.dodatkoweNumery.set(i, wartosc(tabelaNrDod, i, 1), wartosc(tabelaNrDod, i, 2), wartosc(tabelaNrDod, i, 3));
		// Redraws the tables so that values stored as zero appear blank.
		aktualizuj_tabele();
	}

	/**
	 * Applies only in mode 0. Single-stage dialing is rejected when any OP-H4 address in the 16×4
	 * table is above 9, for example 12 at position (3,1). The combo is then switched to two-stage,
	 * and the listener call this triggers sees the two-stage item and skips this branch. Otherwise
	 * the name combo is enabled only for two-stage dialing.
	 */
	private void checkJednoetapowy() {
		Settings settings = MasterSettings.getSettingsInstance();

		if (MasterSettings.getMasterInstance().currentTryb == 0) {
			if (comboOgolneTrybWyb.getSelectedItem().equals(Lang.get("UstawieniaOgolneWnd.jednoetapowy"))) {
				for (int i = 0; i < 16; i++)
					for (int j = 0; j < 4; j++) {
						if (settings.tablicaOPH4.getAdr((byte) i, (byte) j) > 9) {
							comboOgolneTrybWyb.setSelectedItem(Lang.get("UstawieniaOgolneWnd.dwuetapowy"));
							Main.alert(Lang.get("UstawieniaOgolneWnd.126") + Lang.get("UstawieniaOgolneWnd.127"));
							comboOgolneNazwaObj.setEnabled(true);
							return;
						}
					}
			}
			comboOgolneNazwaObj.setEnabled(comboOgolneTrybWyb.getSelectedItem().equals(Lang.get("UstawieniaOgolneWnd.dwuetapowy")));
		}
	}

	/**
	 * All ILOSC_RF general keys are written under the "GENERAL" node, regardless of the mode's
	 * maximum. The chosen directory is remembered before saving, and a write failure only shows an
	 * alert.
	 */
	private void exportRF() {
		JFileChooser fileChooser = new FileChooserOverwrite();
		fileChooser.setApproveButtonText(Lang.get("save"));
		fileChooser.setDialogTitle(Lang.get("UstawieniaOgolneWnd.rf_exp_dialog_title"));
		if (WindowManager.getInstance().currentDirectory != null)
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));

		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
			UstawieniaOgolne u = MasterSettings.getSettingsInstance().ustawieniaOgolne;
			RfidExporter exporter = new RfidExporter(fileChooser.getSelectedFile().toString());
			RfidExporter.RfKeysToExport node = exporter.createNode("GENERAL", UstawieniaOgolne.ILOSC_RF);
			for (int i = 0; i < UstawieniaOgolne.ILOSC_RF; i++)
				node.setKey(u.getKluczRF(i), i);
			try {
				exporter.save();
			} catch (IOException e) {
				Main.alert(Lang.get("tofile_err"), Lang.get("err"));
			}
		}
	}

	/**
	 * Only the "GENERAL" node is read, and only the first getMaxRfForCurrentTryb() keys are
	 * overwritten. An empty key becomes five zero bytes. The finally block redraws the table on
	 * every path, including the early return when the node is missing.
	 */
	private void importRF() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setApproveButtonText(Lang.get("open"));
		fileChooser.setDialogTitle(Lang.get("UstawieniaOgolneWnd.rf_imp_dialog_title"));
		if (WindowManager.getInstance().currentDirectory != null)
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));

		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
				ImportRfidParser.RfidParsedKeys p = new ImportRfidParser(fileChooser.getSelectedFile().toString()).getByName("GENERAL");
				if (p == null) {
					Main.alert(Lang.get("UstawieniaOgolneWnd.rf_brak_w_pliku"), Lang.get("err"));
					return;
				}
				UstawieniaOgolne u = MasterSettings.getSettingsInstance().ustawieniaOgolne;
				for (int i = 0; i < u.getMaxRfForCurrentTryb(); i++)
					u.setKluczRF(i, p.isEmptyKey(i) ? new byte[5] : p.getKlucz(i));
			} catch (ReadWriteException e) {
				Main.exception(e);
			} finally {
				aktualizuj_ogolne_rf();
			}
		}
	}
}
