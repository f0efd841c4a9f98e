/*
 * Shows a modal dialog for editing the lodge's general settings held in
 * MasterSettings.getSettingsInstance().ustawieniaOgolnePortiernia. The constructor builds a
 * two-column label/field grid, calls init() to load the current values and then shows the dialog.
 * The Save button runs save(), which parses and range-checks every field and throws
 * SettingsException on the first bad value. checkJednoetapowy() runs both when the dialing-mode
 * combo changes and at the start of save(). When the master's currentTryb is 0, it can force the
 * mode to two-stage and it enables or disables the object-name combo.
 */
package com.tormero.wnds;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DialogPortierniaMainSettings extends JDialog {
	
	private static final long serialVersionUID = -7182870237389344016L;
	
	private JTextField textCzasZestPol = new JTextField();
	private JTextField textCzasRozmowy = new JTextField();
	private JTextField textSLprzekieruj = new JTextField();
	/**
	 * The item index is not the stored code: index 0, 1 and 2 correspond to tryb_wybierania 0, 2
	 * and 3. Both init() and save() translate between them.
	 */
	private JComboBox<String> comboOgolneTrybWyb = new JComboBox<>();
	/**
	 * Unlike the mode combo, the selected index (0..3) is stored as is in wyb2et_nazwa.
	 */
	private JComboBox<String> comboOgolneNazwaObj = new JComboBox<>();
	private JTextField textCzasDzwonienia = new JTextField();
	private JTextField textCzasDzwonieniaOdebr = new JTextField();
	
	public DialogPortierniaMainSettings() {
		setTitle(Lang.get("lodge.dialogmainsettings.title"));
		setAlwaysOnTop(true);
		setModal(true);
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
		
		comboOgolneTrybWyb.setModel(new DefaultComboBoxModel<>(new String[] {Lang.get("UstawieniaOgolneWnd.jednoetapowy"), Lang.get("UstawieniaOgolneWnd.dwuetapowy"), Lang.get("UstawieniaOgolneWnd.bezposredni")}));
		// Re-checks every change of dialing mode, so a one-stage choice is refused as soon as it
		// is picked and not only at save time.
		comboOgolneTrybWyb.addActionListener((ActionEvent evt) -> { checkJednoetapowy(); } );
		comboOgolneNazwaObj.setModel(new DefaultComboBoxModel<>(new String[] { Lang.get("name_budynek"), Lang.get("name_blok"), Lang.get("name_pietro"), Lang.get("name_klatka") }));
		
		JPanel panelMain = new JPanel(new GridLayout(0, 2, 5, 5));
			panelMain.add(new JLabel(Lang.get("UstawieniaOgolneWnd.16")));
			panelMain.add(textCzasZestPol);
			panelMain.add(new JLabel(Lang.get("UstawieniaOgolneWnd.15")));
			panelMain.add(textCzasRozmowy);
			panelMain.add(new JLabel(Lang.get("UstawieniaOgolneWnd.85")));
			panelMain.add(textSLprzekieruj);
			panelMain.add(new JLabel(Lang.get("UstawieniaOgolneWnd.30")));
			panelMain.add(comboOgolneTrybWyb);
			panelMain.add(new JLabel(Lang.get("UstawieniaOgolneWnd.47")));
			panelMain.add(comboOgolneNazwaObj);
			panelMain.add(new JLabel(Lang.get("UstawieniaOgolneWnd.17")));
			panelMain.add(textCzasDzwonienia);
			panelMain.add(new JLabel(Lang.get("UstawieniaOgolneWnd.18")));
			panelMain.add(textCzasDzwonieniaOdebr);
		
		JButton btnSave = new JButton("Zapisz");
		btnSave.addActionListener((ActionEvent evt) -> {
			// The dialog is hidden while saving. If save() throws, the error is reported and the
			// dialog is shown again with the user's input still in the fields. Only a successful
			// save disposes it.
			setVisible(false);
			try { save(); dispose(); } catch (SettingsException exc) { Main.exception(exc); setVisible(true); }
		});
		
		JPanel panelButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panelButton.add(btnSave);
		
		panelMain.setBorder(new EmptyBorder(10,10,0,10));
		panelButton.setBorder(new EmptyBorder(10,10,10,10));
		
		setLayout(new BorderLayout());
		add(panelMain, BorderLayout.CENTER);
		add(panelButton, BorderLayout.SOUTH);
		
		// Loads the values before pack() so the layout is sized with the real text.
		init();
		pack();
		setLocationRelativeTo(null);
		
		// The dialog is modal, so this call does not return until the dialog is hidden or
		// disposed. Constructing the object is therefore enough to run the whole edit.
		setVisible(true);
	}
	
	private void init() {
		Settings settings = MasterSettings.getSettingsInstance();
		
		// Settings hold these values as signed bytes and display them unsigned. For example, a
		// stored byte of -56 shows as 200.
		textCzasZestPol.setText(Integer.toString(Byte.toUnsignedInt(settings.ustawieniaOgolnePortiernia.czas_na_zest_pol)));
		textCzasRozmowy.setText(Integer.toString(Byte.toUnsignedInt(settings.ustawieniaOgolnePortiernia.czas_rozmowy)));
		textSLprzekieruj.setText(Integer.toString(Byte.toUnsignedInt(settings.ustawieniaOgolnePortiernia.nr_przek)));
		// Any stored code other than 0, 2 or 3 leaves the combo on its model's default first item.
		if(settings.ustawieniaOgolnePortiernia.tryb_wybierania == 0)
			comboOgolneTrybWyb.setSelectedIndex(0);
		if(settings.ustawieniaOgolnePortiernia.tryb_wybierania == 2)
			comboOgolneTrybWyb.setSelectedIndex(1);
		if(settings.ustawieniaOgolnePortiernia.tryb_wybierania == 3)
			comboOgolneTrybWyb.setSelectedIndex(2);
		
		textCzasDzwonienia.setText(Integer.toString(Byte.toUnsignedInt(settings.ustawieniaOgolnePortiernia.czas_dzwonienia)));
		textCzasDzwonieniaOdebr.setText(Integer.toString(Byte.toUnsignedInt(settings.ustawieniaOgolnePortiernia.czas_dzw_przy_odb)));
		
		// setSelectedIndex throws when the stored index is outside 0..3 (a negative byte, for
		// instance), and the catch falls back to index 0.
		try {
			comboOgolneNazwaObj.setSelectedIndex(settings.ustawieniaOgolnePortiernia.wyb2et_nazwa);
		}
		catch(Exception e) {
			comboOgolneNazwaObj.setSelectedIndex(0);
		}
	}
	
	private void save() throws SettingsException {
		Settings settings = MasterSettings.getSettingsInstance();
		
		// Runs before reading the combo, so a one-stage selection that the OPH4 table forbids is
		// switched to two-stage and saved as code 2.
		checkJednoetapowy();
		
		short tmp;
		byte czasRozmowy, czasZestPol, czasDzwonienia, czasDzwPrzyOdb;
		try {
			// Short.parseShort rejects empty or non-numeric text and anything beyond the short
			// range, such as "70000". The catch below turns that into the generic message 144.
			tmp = Short.parseShort(textCzasRozmowy.getText());
			if( tmp < 1 || tmp > 255 ) throw new SettingsException(SettingsException.EX_OGOLNE_CZASY_ROZMOW, Lang.get("UstawieniaOgolneWnd.140"));
			// Values 128..255 wrap into negative bytes, such as 200 becoming -56. They are read
			// back unsigned by init().
			czasRozmowy = (byte)tmp;
			
			tmp = Short.parseShort(textCzasZestPol.getText());
			if( tmp < 1 || tmp > 99 ) throw new SettingsException(SettingsException.EX_OGOLNE_CZASY_ROZMOW, Lang.get("UstawieniaOgolneWnd.141"));
			czasZestPol = (byte)tmp;
			
			tmp = Short.parseShort(textCzasDzwonienia.getText());
			// The ring time may not exceed the connection time that was just validated. Since
			// czasZestPol is at most 99 it stays positive, so the comparison is plain; with a
			// connection time of 30, a value of 31 is rejected.
			if( tmp < 1 || tmp > czasZestPol) throw new SettingsException(SettingsException.EX_OGOLNE_CZASY_ROZMOW, Lang.get("UstawieniaOgolneWnd.142"));
			czasDzwonienia = (byte)tmp;
			
			tmp = Short.parseShort(textCzasDzwonieniaOdebr.getText());
			if( tmp < 1 || tmp > 99 ) throw new SettingsException(SettingsException.EX_OGOLNE_CZASY_ROZMOW, Lang.get("UstawieniaOgolneWnd.143"));
			czasDzwPrzyOdb = (byte)tmp;
		}
		catch(Exception e) {
			// A range failure is rethrown unchanged with its specific message. Parse errors become
			// one general timing error.
			if(e instanceof SettingsException) throw e;
			else throw new SettingsException(SettingsException.EX_OGOLNE_CZASY_ROZMOW, Lang.get("UstawieniaOgolneWnd.144"));
		}
		
		try {
			// The redirect number has its own exception code and allows 0, unlike the times. It is
			// written only after all four times have passed validation.
			tmp = Short.parseShort(textSLprzekieruj.getText());
			if(tmp < 0 || tmp > 255) throw new SettingsException(SettingsException.EX_OGOLNE_SL_NR_PRZEK, Lang.get("UstawieniaOgolneWnd.145"));
			settings.ustawieniaOgolnePortiernia.nr_przek = (byte)tmp;
		}
		catch(Exception e) {
			if(e instanceof SettingsException) throw e;
			else throw new SettingsException(SettingsException.EX_OGOLNE_SL_NR_PRZEK, Lang.get("UstawieniaOgolneWnd.146"));
		}
		
		//pola zapisywane dopiero, gdy wszystkie są poprawne
		settings.ustawieniaOgolnePortiernia.czas_rozmowy = czasRozmowy;
		settings.ustawieniaOgolnePortiernia.czas_na_zest_pol = czasZestPol;
		settings.ustawieniaOgolnePortiernia.czas_dzwonienia = czasDzwonienia;
		settings.ustawieniaOgolnePortiernia.czas_dzw_przy_odb = czasDzwPrzyOdb;
		
		// Inverse of the mapping in init(): index 1 is stored as 2 and index 2 as 3.
		if(comboOgolneTrybWyb.getSelectedIndex() == 0)
			settings.ustawieniaOgolnePortiernia.tryb_wybierania = 0;
		if(comboOgolneTrybWyb.getSelectedIndex() == 1)
			settings.ustawieniaOgolnePortiernia.tryb_wybierania = 2;
		if(comboOgolneTrybWyb.getSelectedIndex() == 2)
			settings.ustawieniaOgolnePortiernia.tryb_wybierania = 3;
		
		settings.ustawieniaOgolnePortiernia.wyb2et_nazwa = (byte)comboOgolneNazwaObj.getSelectedIndex();
	}
	
	private void checkJednoetapowy() {
		Settings settings = MasterSettings.getSettingsInstance();
		
		// Nothing is enforced or toggled unless the master's currentTryb is 0, so in other modes
		// the name combo keeps whatever enabled state it has.
		if(MasterSettings.getMasterInstance().currentTryb == 0) {
			if(comboOgolneTrybWyb.getSelectedItem().equals(Lang.get("UstawieniaOgolneWnd.jednoetapowy"))) {
				// Scans all 16 x 4 address/channel cells of tablicaOPH4. The first address above 9
				// forces two-stage mode, warns the user and stops.
				for(int i = 0; i < 16; i++)
					for(int j = 0; j < 4; j++) {
						if(settings.tablicaOPH4.getAdr((byte)i, (byte)j) > 9) {
							comboOgolneTrybWyb.setSelectedItem(Lang.get("UstawieniaOgolneWnd.dwuetapowy"));
							Main.alert(Lang.get("UstawieniaOgolneWnd.126")+Lang.get("UstawieniaOgolneWnd.127"));
							comboOgolneNazwaObj.setEnabled(true);
							return;
						}
					}
			}
			// When no address blocks one-stage mode, the object-name combo is usable only in
			// two-stage mode.
			if(comboOgolneTrybWyb.getSelectedItem().equals(Lang.get("UstawieniaOgolneWnd.dwuetapowy")))
				comboOgolneNazwaObj.setEnabled(true);
			else
				comboOgolneNazwaObj.setEnabled(false);
		}
	}
}
