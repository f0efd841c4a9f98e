/*
 * Shows a modal dialog that edits one entry of zakresyUnifonow: the locale number assigned to unif
 * number nrUnif on a given OPH4 address and channel. It can also renumber that unif and keep its
 * ABC-list text. The constructor stores the fixed identifiers, builds a GroupLayout form and calls
 * initWnd(), which fills the fields from MasterSettings and shows the dialog.
 * btnPrzypiszActionPerformed validates the input and checks for conflicts with other slots. It
 * then rewrites the slot, moves dependent records in ustawieniaIndywidualne and locList to a new
 * unif number, and rebuilds the listaABC entry. Finally it calls
 * settings.aktualizacjaLocListLogical() and func.oknoOpened() so the caller can refresh.
 */
package com.tormero.wnds;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.settings.LocatorList;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.ListaABC;
import com.tormero.settings.master.UstawieniaIndywidualne;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class DialogPrzypisanieNU_SU extends javax.swing.JDialog {
	
	private static final long serialVersionUID = -3534078013626002555L;
	
	private final JCheckBox chkBoxListaABC = new JCheckBox();
	private final JLabel lblNrUnif = new JLabel();
	private final JLabel lblPrzypiszDo = new JLabel();
	private final JLabel lblNrLok = new JLabel();
	private final JLabel lblStrzalka = new JLabel();
	private final JLabel lblUnofonowiOdpowiadaLokal = new JLabel();
	private final JTextField textUnif = new JTextField();
	private final JTextField textLokal = new JTextField();
	private final JTextField textListaABC = new JTextField();
	private final JButton btnPrzypisz = new JButton();
	private final JButton btnZakoncz = new JButton();
	/**
	 * These three identify the record being edited and never change during the dialog. nrUnif
	 * keeps the original unif number even after the user types a different one.
	 */
	private final int oph4_adr;
	private final int oph4_ch;
	private final int nrUnif;
	/**
	 * Callback used after a successful assignment so the owning window can refresh its view.
	 */
	private final OknoOPH4func func;
	
	public DialogPrzypisanieNU_SU(int oph4Adr, int oph4Ch, int unif, OknoOPH4func func) {
		
		setModal(true);
		setAlwaysOnTop(true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
		setTitle(Lang.get("dlg_nusu_title") + unif);
		
		oph4_adr = oph4Adr;
		oph4_ch = oph4Ch;
		nrUnif = unif;
		this.func = func;
		
		lblNrUnif.setText(Lang.get("dlg_nusu_nrunif"));
		
		lblPrzypiszDo.setText(Lang.get("dlg_nusu_przypiszdo"));
		
		lblNrLok.setText(Lang.get("dlg_nusu_nrloc"));
		
		lblStrzalka.setHorizontalAlignment(SwingConstants.CENTER);
		lblStrzalka.setText("<->");
		lblStrzalka.setHorizontalTextPosition(SwingConstants.CENTER);
		
		btnPrzypisz.setText(Lang.get("przypisz"));
		btnPrzypisz.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnPrzypiszActionPerformed(evt);
			}
		});
		
		btnZakoncz.setText(Lang.get("zakoncz"));
		btnZakoncz.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnZakonczActionPerformed(evt);
			}
		});
		
		textListaABC.setEditable(false);
		
		chkBoxListaABC.setText(Lang.get("abclist"));
		chkBoxListaABC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chkBoxListaABCActionPerformed(evt);
			}
		});
		
		// GroupLayout with the unif field on the left, the "<->" label in the middle and the
		// locale label on the right. textLokal is fixed at 100 px wide in the right column with
		// the ABC text and the close button. The assign button sits on its own row, 139 px in.
		GroupLayout przypisanieLayout = new GroupLayout(getContentPane());
		getContentPane().setLayout(przypisanieLayout);
		przypisanieLayout.setHorizontalGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				
				.addGroup(przypisanieLayout.createSequentialGroup()
						.addContainerGap()
						
						.addGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(GroupLayout.Alignment.TRAILING, przypisanieLayout.createSequentialGroup()
										.addGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
												.addComponent(lblNrUnif, GroupLayout.Alignment.LEADING)
												.addComponent(textUnif, GroupLayout.Alignment.LEADING))
										.addGap(55, 55, 55)
										.addGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(lblPrzypiszDo)
												.addComponent(lblStrzalka, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 73, Short.MAX_VALUE)
										.addComponent(lblNrLok, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										)
								.addGroup(przypisanieLayout.createSequentialGroup()
										.addComponent(lblUnofonowiOdpowiadaLokal)
										.addGap(0,0,Short.MAX_VALUE))
								.addGroup(GroupLayout.Alignment.TRAILING, przypisanieLayout.createSequentialGroup()
										.addGap(0, 0, Short.MAX_VALUE)
										.addComponent(chkBoxListaABC)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
												.addComponent(textListaABC, GroupLayout.Alignment.TRAILING)
												.addComponent(btnZakoncz, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(textLokal, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
										)
								)
						.addContainerGap()
						)
				
				.addGroup(przypisanieLayout.createSequentialGroup()
						.addGap(139,139,139)
						.addComponent(btnPrzypisz, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
						)
				
				);
		przypisanieLayout.setVerticalGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(przypisanieLayout.createSequentialGroup().addContainerGap()
				.addGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblNrUnif, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblPrzypiszDo)
						.addComponent(lblNrLok, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblStrzalka)
						.addComponent(textUnif, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(textLokal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(38, 38, 38)
				.addGroup(przypisanieLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(chkBoxListaABC)
						.addComponent(textListaABC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 30, Short.MAX_VALUE)
				.addComponent(btnPrzypisz, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lblUnofonowiOdpowiadaLokal)
				.addGap(18, 18, 18)
				.addComponent(btnZakoncz, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
				.addContainerGap()) );
		
		// initWnd() shows the modal dialog itself, so the constructor blocks until the dialog
		// closes.
		initWnd();
	}
	
	public void initWnd(){
		Settings settings = MasterSettings.getSettingsInstance();
		
		// The slot for nrUnif under this OPH4 address gives the locale number currently assigned,
		// which is used as the starting value.
		int localeNr = settings.zakresyUnifonow.get( (byte) oph4_adr ).getNr( nrUnif );
		
		// Both ABC-list lookups in this class are keyed by this combined address/channel byte plus
		// the unif number.
		final byte kanAdrOph4 = ListaABC.generateNrAdrOPH4( (byte) oph4_adr, (byte) oph4_ch );
		
		textLokal.setText( Integer.toString(localeNr) );
		textUnif.setText( Integer.toString(nrUnif) );
		lblUnofonowiOdpowiadaLokal.setText( Lang.get("dlg_nusu_odpowiada1") + nrUnif + Lang.get("dlg_nusu_odpowiada2") + localeNr );
		
		// An existing ABC entry pre-checks the box and loads its text. Otherwise the text field
		// stays read-only until the box is ticked.
		if( settings.listaABC.isMember( kanAdrOph4, (short) nrUnif ) ) {
			chkBoxListaABC.setSelected(true);
			textListaABC.setText( settings.listaABC.getBy( kanAdrOph4, (short) nrUnif ).getAbcText() );
			textListaABC.setEditable(true);
		}
		
		// In master mode 2 the ABC option is cleared and disabled, even when an entry exists.
		// Assigning then removes any old entry without adding a new one.
		if( MasterSettings.getMasterInstance().currentTryb == 2 ){
			chkBoxListaABC.setSelected(false);
			textListaABC.setText("");
			chkBoxListaABC.setEnabled(false);
			textListaABC.setEnabled(false);
			textListaABC.setEditable(false);
		}
		
		pack();
		setVisible(true);
		pack();
	}
	
	private void btnPrzypiszActionPerformed(java.awt.event.ActionEvent evt) {
		Settings settings = MasterSettings.getSettingsInstance();
		
		final byte kanAdrOph4 = ListaABC.generateNrAdrOPH4( (byte) oph4_adr, (byte) oph4_ch );
		int uniphone_nr;
		int locale_nr;
		
		try {
			// Integer.valueOf throws NumberFormatException on empty or non-numeric text. That case
			// gets the same message as a value of zero or below.
			uniphone_nr = Integer.valueOf(textUnif.getText());
			locale_nr = Integer.valueOf(textLokal.getText());
			if(locale_nr<=0 || uniphone_nr<=0) {
				Main.alert(Lang.get("dlg_nusu_err_must_be_number"));
				return;
			}
			// Accepted ranges are locale 1..9999 and unif 1..255. Checks run in order, so "0" and
			// "10000" each get their own message.
			if(locale_nr>9999) {
				Main.alert(Lang.get("dlg_nusu_err_over_9999"));
				return;
			}
			if(uniphone_nr>255) {
				Main.alert(Lang.get("dlg_nusu_err_over_255"));
				return;
			}
		} catch (NumberFormatException ex) {
			Main.alert(Lang.get("dlg_nusu_err_must_be_number"));
			return;
		}
		
		
		// Channels returned for this channel's OPH4 address. A locale number counts as taken only
		// when another slot uses it on one of these channels.
		int[] kanaly = settings.tablicaOPH4.getChannelsFor(settings.tablicaOPH4.getAdr((byte)oph4_adr, (byte)oph4_ch), oph4_adr);
		for(int i = 1; i <= 255 ; i++) {
			// Example: editing unif 5 and asking for locale 120. If slot 3 already holds 120 on a
			// channel in kanaly, the request is refused. Slot 5 itself is excused.
			if(settings.zakresyUnifonow.get( (byte) oph4_adr ).getNr(i) == (short)locale_nr) {
				// A null channel list stops the assignment only when some slot already holds the
				// requested locale number.
				if(kanaly == null) { Main.alert(Lang.get("dlg_nusu_non_chlist")); return; }
				for(int j = 0; j < kanaly.length; j++) {
					if(settings.zakresyUnifonow.get( (byte) oph4_adr ).getChannel(i) == (byte)kanaly[j] && i != nrUnif) {
						Main.alert(Lang.get("dlg_nusu_nrloc_zajety"));
						return;
					}
				}
			}
			
			// A target unif number is treated as free only when its slot holds locale 0. For
			// example, renumbering 5 to 7 is refused if slot 7 holds any non-zero number.
			if(uniphone_nr == i && settings.zakresyUnifonow.get( (byte) oph4_adr ).getNr(i) != 0 && i!= nrUnif) {
				Main.alert(Lang.get("dlg_nusu_unif_zajety"));
				return;
			}
		}
		
		// Clears the old slot first. When the unif keeps its number, the same slot is written
		// back; when it changes, the old slot stays empty.
		settings.zakresyUnifonow.get( (byte) oph4_adr ).delNr(nrUnif);
		
		int editingUnifNr;
		if( nrUnif == uniphone_nr ) {
			settings.zakresyUnifonow.get( (byte) oph4_adr ).setNr( nrUnif, (short) locale_nr, (byte) oph4_ch );
			editingUnifNr = nrUnif;
		} else {
			settings.zakresyUnifonow.get( (byte) oph4_adr ).setNr( uniphone_nr, (short) locale_nr, (byte) oph4_ch );
			editingUnifNr = uniphone_nr;
			
			// Renumbering moves the individual settings record, found by the old nrUnif, to the
			// new unif address. The (byte) cast stores 200 as -56.
			final byte nrAdrOPH4 = UstawieniaIndywidualne.generateNrAdrOPH4( (byte) oph4_adr, (byte) oph4_ch );
			settings.ustawieniaIndywidualne.getBy( nrAdrOPH4, (byte) nrUnif ).adres_unifonu = (byte) uniphone_nr;
			
			// The locator-list entry may be absent. When present, it follows the unif to its new
			// number.
			final LocatorList.SingleWpisLocList ll = settings.locList.getBy( (byte) oph4_adr, (byte) oph4_ch, nrUnif );
			if( ll != null ) ll.setNrUnif( uniphone_nr );
		}
		
		// The ABC entry under the old number is always removed. It is re-added below under
		// editingUnifNr only if the box is ticked.
		if( settings.listaABC.isMember( kanAdrOph4, (short) nrUnif ) ) {
			settings.listaABC.deleteBy( kanAdrOph4, (short) nrUnif );
		}
		
		boolean canClose = true;
		if( chkBoxListaABC.isSelected() ) {
			try {
				settings.listaABC.add( kanAdrOph4, (short) editingUnifNr, textListaABC.getText() );
				
			} catch (SettingsException e) {
				Main.exception(e);
				canClose = false;
			}
		}
		
		// The dependent list is rebuilt and the caller refreshed even when the ABC add failed.
		settings.aktualizacjaLocListLogical();
		func.oknoOpened();
		if(canClose) dispose();
	}
	
	private void btnZakonczActionPerformed(java.awt.event.ActionEvent evt) {
		// Closes without saving. Settings change only through the assign button.
		dispose();
	}
	
	private void chkBoxListaABCActionPerformed(java.awt.event.ActionEvent evt) {
		if( chkBoxListaABC.isSelected() ){
			textListaABC.setEnabled(true);
			textListaABC.setEditable(true);
		}
		else {
			textListaABC.setEnabled(false);
			textListaABC.setEditable(false);
		}
		// Every toggle empties the text, so unticking and re-ticking the box discards the
		// previously loaded ABC text.
		textListaABC.setText("");
	}
	
}
