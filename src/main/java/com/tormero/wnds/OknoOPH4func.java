/*
 * Loads the active Settings data for one OPH4 address and channel into the Swing controls of an
 * OknoOPH4panel, reacts to clicks on its number grid, locator-list grid and RF key table, and
 * writes edits back into that Settings instance. oknoOpened rebuilds the whole view and ends in
 * init_controls and then notSelected, so the per-user controls are disabled after every refresh.
 * Each method that changes the number table, locator list or RF keys calls oknoOpened afterwards
 * to resync the view. Every method fetches Settings through MasterSettings.getSettingsInstance()
 * at call time, because comboBoxEEPROMchange can swap the active instance. The inner
 * ZachowywanieUst frame chooses which field groups saveSingleUser copies, for the selected user or
 * for a range of numbers.
 */
package com.tormero.wnds;

import com.tormero.connection.SystemProgramming;
import com.tormero.connection.SystemProgramming.HubInfo;
import com.tormero.connection.SystemProgramming.HubInfo.ChannelInfo;
import com.tormero.exceptions.ReadWriteException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.EEPROMType;
import com.tormero.settings.LocatorList;
import com.tormero.settings.LocatorList.SingleWpisLocList;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.ListaABC;
import com.tormero.settings.master.ListaABC.ListABCbudynki;
import com.tormero.settings.master.ListaABC.ListABCmieszkania;
import com.tormero.settings.master.UstawieniaIndywidualne;
import com.tormero.settings.master.UstawieniaIndywidualne.UstIndywidualne;
import com.tormero.utils.FileChooserOverwrite;
import com.tormero.utils.ImportRfidParser;
import com.tormero.utils.ImportRfidParser.RfidParsedKeys;
import com.tormero.utils.OptimaFileReader;
import com.tormero.utils.RfidExporter;
import com.tormero.utils.WizytowkiLokatorow;
import com.tormero.wnds.DialogTrybCzytnika.TrybCzytnikaTarget;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class OknoOPH4func {
	/**
	 * Panel whose public controls are read and written directly; this class holds no copies of
	 * their values.
	 */
	private OknoOPH4panel parent;
	
	/**
	 * Physical address of the OPH4 shown; used as the byte key into zakresyUnifonow, opgsm and the
	 * other per-address tables.
	 */
	int oph4_adr;
	/**
	 * Channel of the OPH4 shown; init_controls colours the panel for values 0 to 3, and number
	 * slots are only editable here when their stored channel equals this value.
	 */
	int oph4_ch;
	/**
	 * Value from tablicaOPH4 for this address and channel; the constructor sets it and oknoOpened
	 * reloads it, because the active Settings instance can change in between.
	 */
	int budynekNr;
	
	/**
	 * Physical slot (1 to 255) of the user picked in tableDomofony, or 0 before any pick;
	 * trybCzytnika, usunRF, generujKody and the single-user save all read it.
	 */
	public int current_selected = 0;
	public int current_ll_selected = 0;
	/**
	 * Row of tabelaRF last clicked; it can be -1 when the click falls below the last row.
	 */
	public int current_rf_selected = 0;
	/**
	 * While false, comboBoxEEPROMchange returns at once; oknoOpened clears it while it empties and
	 * refills comboBoxEEPROM and sets it again once the selection is in place.
	 */
	private boolean canChangeComboEEPROMs = false;
	/**
	 * Set by comboBoxEEPROMchange so that the next oknoOpened leaves comboBoxEEPROM as the user
	 * set it; that call clears the flag again, so the skip happens once.
	 */
	private boolean wasChangedEEPROM = false;
	

	/**
	 * Only stores the address, channel and panel; filling the controls is left to oknoOpened.
	 */
	public OknoOPH4func(OknoOPH4panel parent, int adr, int ch) {
		oph4_adr=adr;
		oph4_ch=ch;
		budynekNr = MasterSettings.getSettingsInstance().tablicaOPH4.getAdr((byte)oph4_adr, (byte)oph4_ch);
		
		this.parent = parent;
	}
	
	/**
	 * Full refresh: rebuilds the EEPROM combo, refills the number grid, shows the ABC building
	 * label and the code-table number, then resets the remaining controls through init_controls.
	 * Any code that changes data shown here calls this method again.
	 */
	public void oknoOpened()
	{
		MasterSettings master = MasterSettings.getMasterInstance();
		Settings m = MasterSettings.getSettingsInstance();

		// Hub labels are only re-read when master.isTrybProgSyst is set; otherwise they keep their
		// last text.
		if(master.isTrybProgSyst) {
			refreshHubInfo();
		}
		
		if(!wasChangedEEPROM) {
			// When master or slave instances exist for this address and channel, the combo lists
			// the main instance first and then each of them, and selects Settings.getInstance().
			// When the list is empty, the combo and the copy button are hidden.
			List<Settings> lista = Settings.getMasterAndSlaveInstances(oph4_adr, oph4_ch);
			if(lista.size()>0) {
				canChangeComboEEPROMs = false;
				
				parent.comboBoxEEPROM.removeAllItems();
				parent.comboBoxEEPROM.addItem(Settings.getMainInstance());
				for(int i = 0; i<lista.size(); i++) {
					parent.comboBoxEEPROM.addItem(lista.get(i));
				}
				parent.comboBoxEEPROM.setSelectedItem(Settings.getInstance());
				parent.comboBoxEEPROM.setVisible(true);
				parent.btnKopiujDoGlownejKonfig.setVisible(true);
				// Re-armed only after setSelectedItem, so the item changes caused by the refill
				// itself are ignored by comboBoxEEPROMchange.
				canChangeComboEEPROMs = true;
			} else {
				canChangeComboEEPROMs = false;
				parent.comboBoxEEPROM.removeAllItems();
				parent.comboBoxEEPROM.setVisible(false);
				parent.btnKopiujDoGlownejKonfig.setVisible(false);
			}
		} else wasChangedEEPROM = false;
		
		
		// Read again from m rather than kept from the constructor, since a combo switch may have
		// made a different instance active.
		budynekNr = m.tablicaOPH4.getAdr((byte)oph4_adr, (byte)oph4_ch);
		
		// The grid covers slots 1 to 255: Lw = 255 / 10 + 1 = 26 and Lk = 255 % 10 + 1 = 6, so the
		// last filled cell has linear index (26-1)*11 + 6 = 281, which is row 25, column 6.
		final int max_amount_of_users = 255;
		
		int Lw = max_amount_of_users / 10 + 1;
		int Lk = max_amount_of_users % 10 + 1;
		
		short current_cell_value = 0;
		
		// Walks the table as 11 columns wide, with j = row*11 + col. Column 0 (j % 11 == 0) is
		// skipped, and starting at j = 2 skips cell (0,1). So slot i lands in the cell where
		// row*10 + col - 1 = i. For example, j = 12 is row 1, column 1 and takes slot 10, matching
		// the inverse used in tableDomofonyMouseReleased.
		for(int i=1, j = 2; j < parent.tableDomofony.getRowCount()*parent.tableDomofony.getColumnCount(); j++) {
			if((j % 11 != 0) && (j <= (Lw-1)*11 + Lk) && (i <= max_amount_of_users)) {

				// getNr(i) returns the number stored in physical slot i; i is only advanced for
				// cells that are filled.
				current_cell_value = m.zakresyUnifonow.get((byte)oph4_adr).getNr(i++);
				
				// A stored 0 is shown as an empty cell, and tableDomofonyMouseReleased treats null
				// cells as not selectable.
				if(0 == current_cell_value) parent.tableDomofony.setValueAt(null, j / 11, j % 11);
				else parent.tableDomofony.setValueAt(current_cell_value, j / 11, j % 11);
			}
		}
		parent.tableDomofony.repaint();	
		
		///init the neighboring text labels for custom text ABC
		ListABCbudynki abc = m.listaABC.getBudynekBy(ListaABC.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch));
		// ABC text for the whole address/channel pair; the two per-user ABC labels stay hidden
		// until a user is picked.
		if(abc != null) {
			parent.lblNrOPH4ABC.setVisible(true);
			parent.lblEditNrOPH4ABC.setVisible(true);
			parent.lblEditNrOPH4ABC.setText( abc.getAbcText() );
		} else {
			parent.lblNrOPH4ABC.setVisible(false);
			parent.lblEditNrOPH4ABC.setVisible(false);
		}
		parent.lblNrLokaluABC.setVisible(false);
		parent.lblEditNrLokaluABC.setVisible(false);
		///--- End initial neighboring labels.
		
		parent.textNrTablicyKodow.setText(Integer.toString(m.numeryTablicOPH4.getNr((byte)oph4_adr, (byte)oph4_ch)));
		
		// Must come last: it ends in notSelected, which empties the per-user controls filled by
		// earlier selections.
		init_controls();
	}

	/**
	 * Switches which Settings instance the windows edit. setEEPROM is called on the instance being
	 * left, before the switch, and aktualizujOkna then refreshes the open windows.
	 */
	public void comboBoxEEPROMchange() {
		if(!canChangeComboEEPROMs) return;
		Settings m = MasterSettings.getSettingsInstance();
		m.setEEPROM();
		Settings wybrane = (Settings)parent.comboBoxEEPROM.getSelectedItem();
		System.out.println(wybrane);
		Settings.changeInstance(wybrane);
		wasChangedEEPROM = true;
				
		WindowManager.getInstance().aktualizujOkna(false);
	}
	
	/**
	 * Copies this address/channel's data from the active instance into the main configuration via
	 * Settings.copyOPH4ToMain; nothing on the panel is refreshed here.
	 */
	public void btnKopiujDoGlownejKonfigClick() {
		Settings m = MasterSettings.getSettingsInstance();
		
		Settings.copyOPH4ToMain(m, oph4_adr, oph4_ch);
	}
	
	/**
	 * Only stores the checkbox state in the active instance's locList.sortNumerycznie; the locator
	 * table is not re-sorted here.
	 */
	public void chkSortujNumerycznieChanged()
	{
		MasterSettings.getSettingsInstance().locList.sortNumerycznie = parent.chkSortujNumerycznie.isSelected();
	}
	
	/**
	 * Fills the identity labels and the channel colour, rebuilds tableLL from the locator list,
	 * and finishes with notSelected.
	 */
	public void init_controls()
	{	
		parent.lblEditAdrFizOPH4.setText(Integer.toString(oph4_adr));
		parent.lblEditNrOph4.setText(Integer.toString(budynekNr));
		parent.lblEditKanalOph4.setText(Integer.toString(oph4_ch));
		
		parent.lblLLEditNrOPH4.setText(Integer.toString(oph4_adr));
		parent.lblLLEditKanal.setText(Integer.toString(oph4_ch));
		
		// Channel values outside 0 to 3 leave panelColor with whatever background it already had.
		if(oph4_ch==0) parent.panelColor.setBackground(Color.getHSBColor(0.125f, 0.88f, 1f));
		if(oph4_ch==1) parent.panelColor.setBackground(Color.getHSBColor(0.994f, 1f, 0.734f));
		if(oph4_ch==2) parent.panelColor.setBackground(Color.getHSBColor(0.377f, 0.729f, 0.734f));
		if(oph4_ch==3) parent.panelColor.setBackground(Color.getHSBColor(0.598f, 0.829f, 0.734f));
		
		parent.tableDomofony.setBackground(Color.lightGray);
		
		// tableLL holds five users per row after a label column: user i sits at row i / 5, column
		// i % 5 + 1. For example, user 7 is row 1, column 3. Starting at 1 leaves cell (0,1)
		// untouched.
		for(int i=1; i<=255; ++i) { 		///clear all values in the locator list table
			parent.tableLL.setValueAt(null, i / 5, i%5+1);
		}

		Settings m = MasterSettings.getSettingsInstance();
		
		for(SingleWpisLocList singleLocatorData : m.locList.getAll()) {
			String name = singleLocatorData.getLine1() + " " + singleLocatorData.getLine2();
			int user_nr_fiz = singleLocatorData.getNrUnif();
			int oph4_membership = singleLocatorData.oph4_adr;
			
			if( oph4_adr == oph4_membership ) parent.tableLL.setValueAt(name, user_nr_fiz / 5, user_nr_fiz%5 + 1);
		}
		
		notSelected();
	}
		
	/**
	 * Puts every per-user control back to its empty, disabled state; tableDomofonyMouseReleased
	 * calls it before deciding whether a new pick is valid.
	 */
	public void notSelected()
	{	
		parent.btnUsunKluczRF.setEnabled(false);
		parent.btnTrybCzytnika.setEnabled(false);
		
		//disable the user configuration controls until a user is selected
		parent.btnEdytujPrzypisanieNU_SU.setEnabled(false);
		parent.btnZachowaj.setEnabled(false);
		parent.tableBityKonf.setEnabled(false);
		parent.comboMelodiaDzwGlob.setEnabled(false);
		parent.comboMelodiaDzwLok.setEnabled(false);
		parent.comboGlosnoscDzwonka.setEnabled(false);
		parent.comboCzasSzybkiegoWej.setEnabled(false);
		parent.textCzasDzwonienia.setEnabled(false);
		parent.textKodOtw.setEnabled(false);
		
		parent.lblNrLokaluABC.setVisible(false);
		parent.lblEditNrLokaluABC.setVisible(false);
		
		parent.tableBityKonf.setBackground(parent.getBackground());
		parent.tableBityKonf.setVisible(false);
		// Swapping in a blank JPanel hides the bit table; tableDomofonyMouseReleased puts
		// tableBityKonf back into the viewport when a user is picked.
		parent.scrollTabelaBityKonf.setViewportView(new JPanel());
		
		parent.comboMelodiaDzwGlob.removeAllItems();
		parent.comboMelodiaDzwLok.removeAllItems();
		parent.comboGlosnoscDzwonka.removeAllItems();
		parent.comboCzasSzybkiegoWej.removeAllItems();
		parent.textCzasDzwonienia.setText("");
		parent.textKodOtw.setText("");
		parent.textZakresStart.setText("");
		parent.textZakresEnd.setText("");
		parent.lblRFwykorzystano.setText("");
		
		// When a user is picked, readSingleUser writes "number/slot" here, and
		// btnEdytujPrzypisanie and ZachowywanieUst take the slot from the text after the slash.
		parent.lblEditNU_SU.setText(Lang.get("oph4f_nusu_brak"));
		for(int i=0; i<parent.chkPowiel.length; i++) { 
			parent.chkPowiel[i].setEnabled(false);
			parent.chkPowiel[i].setSelected(false);
		}
		for(int i=0; i<parent.textGSMnr.length; i++) {
			parent.textGSMnr[i].setText("");
			parent.textGSMnr[i].setEnabled(false);
		}
		
		parent.tabelaRF.setEnabled(false);
		// Leaves MAX_ILOSC_RF blank numbered rows, so the table keeps its size when no user is
		// picked.
		clearRF();
	}
		
	/**
	 * Records the clicked RF row. The delete button is enabled only when the table is enabled, a
	 * record exists for current_selected on this address/channel, and that row holds a key.
	 */
	public void tableRfMouseReleased(MouseEvent evt) {
		Settings m = MasterSettings.getSettingsInstance();
		if(!parent.isEnabled) return;
		
		int row = parent.tabelaRF.rowAtPoint(evt.getPoint());
		
		current_rf_selected = row;
		
		if(parent.tabelaRF.isEnabled()) {
			UstIndywidualne single = m.ustawieniaIndywidualne.getBy(UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch), (byte)current_selected);
            if(single != null) {
                if(single.isRFempty(row))
                    parent.btnUsunKluczRF.setEnabled(false);
                else
                    parent.btnUsunKluczRF.setEnabled(true);
            }
            else parent.btnUsunKluczRF.setEnabled(false);
		}
		else {
			parent.btnUsunKluczRF.setEnabled(false);
		}
	}
		
	/**
	 * Maps the clicked cell to slot row*10 + col - 1; for example, row 2, column 5 gives slot 24.
	 * The selection and the controls are reset first, and are only re-enabled when the cell is
	 * neither column 0 nor slot 0, holds a value, and the slot's stored channel equals this
	 * window's channel.
	 */
	public void tableDomofonyMouseReleased(MouseEvent evt)
	{
		Settings m = MasterSettings.getSettingsInstance();
		MasterSettings master = MasterSettings.getMasterInstance();
		
		if(!parent.isEnabled) return;
		
		int row = parent.tableDomofony.rowAtPoint(evt.getPoint());
		int col = parent.tableDomofony.columnAtPoint(evt.getPoint());
		
		int user_number = row*10+col-1;
		
		current_selected = 0;
		
		notSelected();
		
		// The null test uses the table's selected cell, while the channel test below uses the cell
		// under the mouse; both are needed to reach readSingleUser.
		if(!(row==0 && col==1) && parent.tableDomofony.getValueAt(parent.tableDomofony.getSelectedRow(), parent.tableDomofony.getSelectedColumn())!=null)
		{
			if(col==0 || user_number==0) {
				
			}
			else {
				if( 
						oph4_ch == m.zakresyUnifonow.get((byte) oph4_adr).getChannel(user_number)
						&& null != parent.tableDomofony.getValueAt(row, col) 
				)
				{	
					readSingleUser(user_number);
					current_selected = user_number;
					
					parent.btnTrybCzytnika.setEnabled(true);
					parent.btnEdytujPrzypisanieNU_SU.setEnabled(true);
					parent.btnZachowaj.setEnabled(true);
					parent.tableBityKonf.setEnabled(true);
					parent.comboMelodiaDzwLok.setEnabled(true);
					parent.comboGlosnoscDzwonka.setEnabled(true);
					parent.textCzasDzwonienia.setEnabled(true);
					parent.textKodOtw.setEnabled(true);
					
					// currentTryb 0 enables the global combo and 1 or 2 disables it. The
					// fast-entry combo is enabled for 0 or 1 and disabled for 2; any other value
					// leaves both as notSelected left them.
					if(master.currentTryb==0) {
						parent.comboMelodiaDzwGlob.setEnabled(true);
					}
					else if(master.currentTryb == 1 || master.currentTryb == 2) {
						parent.comboMelodiaDzwGlob.setEnabled(false);
					}
					if(master.currentTryb==0 || master.currentTryb==1) {
						parent.comboCzasSzybkiegoWej.setEnabled(true);
					}
					if(master.currentTryb==2) {
						parent.comboCzasSzybkiegoWej.setEnabled(false);
					}
					
					// Shows the ABC text of this user, looked up by the packed address/channel and
					// the slot number.
					ListABCmieszkania abc = m.listaABC.getBy(ListaABC.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch), (short)user_number);
					if(abc != null) {
						parent.lblNrLokaluABC.setVisible(true);
						parent.lblEditNrLokaluABC.setText(abc.getAbcText());
						parent.lblEditNrLokaluABC.setVisible(true);
					} else {
						parent.lblNrLokaluABC.setVisible(false);
						parent.lblEditNrLokaluABC.setVisible(false);
					}
					
					parent.tableBityKonf.setBackground(parent.getBackground());
					parent.tableBityKonf.setVisible(true);
					parent.scrollTabelaBityKonf.setViewportView(parent.tableBityKonf);
					
					// The box for this window's own channel stays disabled, because readSingleUser
					// ticks it and saveSingleUser always stores it as set.
					for(int i=0; i<parent.chkPowiel.length; i++) {
						if(i==parent.oph4_ch) { 
							parent.chkPowiel[i].setEnabled(false);
						}
						else {
							parent.chkPowiel[i].setEnabled(true);
						}
					}
					for(int i=0; i<parent.textGSMnr.length; i++) {
						parent.textGSMnr[i].setEnabled(true);
					}
				}
			}
		}
		
		// Called whether or not the click picked a user, with the clicked row and column.
		parent.make_cell_colours(row, col);
	}

	/**
	 * Handles a click on tableLL, where slot = row*5 + col - 1; for example, row 3, column 2 gives
	 * slot 16. A null event only resets the edit controls and recolours with row and column 0.
	 */
	public void tableLLMouseReleased(MouseEvent evt) {
        int row = 0;
        int col = 0;
        final int max_amount_of_users = 255;

		if(!parent.isEnabled) return;

		current_ll_selected = 0;

		parent.btnLLKasujElement.setEnabled(false);
		parent.btnLLZapiszElement.setEnabled(false);
		parent.textLLLine1.setEnabled(false);
		parent.textLLLine2.setEnabled(false);
		parent.lblLLEditPX_1.setText("--");
		parent.lblLLEditPX_2.setText("--");
		parent.lblLLEditZnakow.setText("--");
		
		if(evt != null) {
			row = parent.tableLL.rowAtPoint(evt.getPoint());
            col = parent.tableLL.columnAtPoint(evt.getPoint());
            int user_number = row*5+col-1;
            if(!(row==0 && col==1)) {
                if(col==0 || user_number==0) {
                }
                else {
                    // Slots above 255 fall on cells that init_controls never fills, so they are
                    // ignored.
                    if(user_number>max_amount_of_users) {
                    }
                    else {

                        // The slot label is set even when the slot is empty or belongs to another
                        // channel; editing is enabled only when the slot holds a nonzero number on
                        // this channel.
                        parent.lblLLEditNrUnif.setText(Integer.toString(user_number));
                        Settings m = MasterSettings.getSettingsInstance();
                        if(m.zakresyUnifonow.get((byte)oph4_adr).getNr(user_number)!= 0 && m.zakresyUnifonow.get((byte)oph4_adr).getChannel(user_number) == oph4_ch)
                        {
                            current_ll_selected = user_number;
                            readSingleLL(user_number);
                            parent.btnLLKasujElement.setEnabled(true);
                            parent.btnLLZapiszElement.setEnabled(true);
                            parent.textLLLine1.setEnabled(true);
                            parent.textLLLine2.setEnabled(true);
                        }
                    }
                }
            }
		}

		parent.make_cell_ll_colours(row, col);
	}

	/**
	 * Loads one slot's record into the per-user controls. Out-of-range values in the record are
	 * replaced with defaults inside the record itself, so the correction stays in Settings even if
	 * the user never saves. Combo indices are the stored value minus 1; for example, dzwonek_lok 4
	 * selects index 3.
	 */
	public void readSingleUser(int nrUnif)
	{
		Settings m = MasterSettings.getSettingsInstance();
		MasterSettings master = MasterSettings.getMasterInstance();
		
		UstawieniaIndywidualne.UstIndywidualne single = m.ustawieniaIndywidualne.getBy(UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch), (byte)nrUnif);

		// Label format is "number/slot"; for example, number 101 stored in slot 5 shows "101/5".
		// Other methods parse the part after the slash.
		parent.lblEditNU_SU.setText(m.zakresyUnifonow.get((byte) oph4_adr).getNr(nrUnif)+"/"+nrUnif);
		
		parent.comboMelodiaDzwGlob.removeAllItems();
		parent.comboMelodiaDzwLok.removeAllItems();
		parent.comboGlosnoscDzwonka.removeAllItems();
		parent.comboCzasSzybkiegoWej.removeAllItems();
		
		parent.tabelaRF.setEnabled(true);
		
		clearRF();
		
		// comboMelodiaDzwGlob only gets items when currentTryb is 0; in the other modes it stays
		// empty and is left out of the selection below.
		if(master.currentTryb==0) {
			parent.comboMelodiaDzwGlob.addItem(Lang.get("oph4f_dzwonek")+" 1");
			parent.comboMelodiaDzwGlob.addItem(Lang.get("oph4f_dzwonek")+" 2");
			parent.comboMelodiaDzwGlob.addItem(Lang.get("oph4f_dzwonek")+" 3");
			parent.comboMelodiaDzwGlob.addItem(Lang.get("oph4f_dzwonek")+" 4");
			parent.comboMelodiaDzwGlob.addItem(Lang.get("oph4f_dzwonek")+" 5");
			parent.comboMelodiaDzwGlob.addItem(Lang.get("oph4f_dzwonek")+" 6");
		}
		
		parent.comboMelodiaDzwLok.addItem(Lang.get("oph4f_dzwonek")+" 1");
		parent.comboMelodiaDzwLok.addItem(Lang.get("oph4f_dzwonek")+" 2");
		parent.comboMelodiaDzwLok.addItem(Lang.get("oph4f_dzwonek")+" 3");
		parent.comboMelodiaDzwLok.addItem(Lang.get("oph4f_dzwonek")+" 4");
		parent.comboMelodiaDzwLok.addItem(Lang.get("oph4f_dzwonek")+" 5");
		parent.comboMelodiaDzwLok.addItem(Lang.get("oph4f_dzwonek")+" 6");

		parent.comboGlosnoscDzwonka.addItem(Lang.get("oph4f_poziom")+" 1");
		parent.comboGlosnoscDzwonka.addItem(Lang.get("oph4f_poziom")+" 2");
		parent.comboGlosnoscDzwonka.addItem(Lang.get("oph4f_poziom")+" 3");
		
		// The three fast-entry items stand for stored values 0, 3 and 7, in that order;
		// saveSingleUser maps indices back to the same values.
		if(master.currentTryb==0 || master.currentTryb==1) {
			parent.comboCzasSzybkiegoWej.addItem(Lang.get("oph4f_czas_szybkiego_0"));
			parent.comboCzasSzybkiegoWej.addItem(Lang.get("oph4f_czas_szybkiego_3"));
			parent.comboCzasSzybkiegoWej.addItem(Lang.get("oph4f_czas_szybkiego_7"));
		}
                
		{
            // Defaults written into the record when the stored value is out of range: gl_dzw 3,
            // dzwonek_lok 3, and dzwonek 2 (the last only when currentTryb is 0).
            if(single.gl_dzw<1 || single.gl_dzw>3) {
				single.gl_dzw = 3;
			}
			if(single.dzwonek_lok<1 || single.dzwonek_lok>6) {
				single.dzwonek_lok = 3;
			}
			if(master.currentTryb==0) {
				if(single.dzwonek<1 || single.dzwonek>6) {
					single.dzwonek = 2;
				}
			}
			if(master.currentTryb==0) {
				parent.comboMelodiaDzwGlob.setSelectedIndex(single.dzwonek-1);
			}
			parent.comboMelodiaDzwLok.setSelectedIndex(single.dzwonek_lok-1);
			parent.comboGlosnoscDzwonka.setSelectedIndex(single.gl_dzw-1);
		
			if(master.currentTryb==0 || master.currentTryb==1) {
				if(single.czas_wej_ez == 0) {
					parent.comboCzasSzybkiegoWej.setSelectedIndex(0);
				}
				else if(single.czas_wej_ez == 3) {
					parent.comboCzasSzybkiegoWej.setSelectedIndex(1);
				}
				else if(single.czas_wej_ez == 7) {
					parent.comboCzasSzybkiegoWej.setSelectedIndex(2);
				}
				else {
					// Any czas_wej_ez other than 0, 3 or 7 is rewritten to 3 and shown as the
					// middle item.
					single.czas_wej_ez = 3;
					parent.comboCzasSzybkiegoWej.setSelectedIndex(1);
				}
			}
		
			parent.textCzasDzwonienia.setText(Integer.toString(single.czas_dzw));
			// kod_otw is shown after MasterSettings.check_code_value rather than as the raw short.
			parent.textKodOtw.setText(MasterSettings.check_code_value(single.kod_otw));

            // Each textGSMnr field i shows entry i of the opgsm config for this slot in the module
            // of parent.oph4_adr.
            for(int i=0; i<parent.textGSMnr.length; i++) {
                String nrTel = m.opgsm.getModule(parent.oph4_adr).getCfg(nrUnif).getNr(i);
                parent.textGSMnr[i].setText(nrTel);
            }
		
			// The own channel's box is always ticked; the others show isDuplicated for their
			// index.
			for(int i=0; i<parent.chkPowiel.length; i++) {
				if(i==parent.oph4_ch) {
					parent.chkPowiel[i].setSelected(true);
				}
				else {
					parent.chkPowiel[i].setSelected(single.isDuplicated(i));
				}
			}
			
			aktualizuj_rf(single);
			
			parent.tableBityKonf.setVisible(true);
			// Rows 0 to 38 of column 1 each show one bit: the first getBit argument names the bit
			// and the second is the byte index. saveSingleUser writes the same rows back with the
			// same pairs, so both lists must be changed together and kept in the same order.
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_ez_przy_odeb, (byte)0), 0, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_u_jako_dzw, (byte)1), 1, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_otw_unif_z, (byte)1), 2, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_otw_klrf_z, (byte)1), 3, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_otw_kod_z, (byte)1), 4, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_potw_klrf_z, (byte)1), 5, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_potw_kod_z, (byte)1), 6, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_potw_bkod_z, (byte)2), 7, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_otw_unif_p, (byte)2), 8, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_otw_mon_p, (byte)0), 9, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_otw_klrf_p, (byte)2), 10, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_otw_kod_p, (byte)2), 11, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_potw_klrf_p, (byte)2), 12, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_potw_kod_p, (byte)2), 13, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_potw_bkod_p, (byte)2), 14, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ui_bit_wyl_unif, (byte)2), 15, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_dzwonek, (byte)3), 16, 1);	
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_dzwonek_lok, (byte)3), 17, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_gl_dzw, (byte)3), 18, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_czas_dzw, (byte)3), 19, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_czas_wej_ez, (byte)3), 20, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_u_jako_dzw, (byte)4), 21, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_otw_unif_z, (byte)4), 22, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_otw_klrf_z, (byte)4), 23, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_otw_kod_z, (byte)4), 24, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_potw_klrf_z, (byte)4), 25, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_potw_kod_z, (byte)4), 26, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_potw_bkod_z, (byte)4), 27, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_otw_unif_p, (byte)5), 28, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_otw_mon_p, (byte)6), 29, 1); 
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_otw_klrf_p, (byte)5), 30, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_otw_kod_p, (byte)5), 31, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_potw_klrf_p, (byte)5), 32, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_potw_kod_p, (byte)5), 33, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_potw_bkod_p, (byte)5), 34, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_kod_otw, (byte)5), 35, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_klucze_rf, (byte)5), 36, 1);
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_wyl_unif, (byte)6), 37, 1);
			
			parent.tableBityKonf.setValueAt(single.getBit(UstIndywidualne.ze_bit_ez_przy_odeb, (byte)6), 38, 1);
		}
        
	}

    /*
     * Resets the RF key table to 20 empty rows.
     */
    public void clearRF()
    {
        DefaultTableModel model = (DefaultTableModel) parent.tabelaRF.getModel();
        // Removing row 0 until the model is empty, then adding MAX_ILOSC_RF rows numbered from 1.
        // DefaultTableModel pads each two-value row with null up to its column count.
        while(model.getRowCount()>0) {
        	model.removeRow(0);
        }
    	for(int i = 0; i < UstIndywidualne.MAX_ILOSC_RF; ++i) {
            model.addRow(new Object[]{ Integer.toString(i+1) ,"" });
        }
    }
    
    /**
     * Rebuilds tabelaRF from the record: one row per key index, holding the 1-based index, the key
     * as text, and its decimal form. The label then shows keys used over MAX_ILOSC_RF.
     */
    public void aktualizuj_rf(UstawieniaIndywidualne.UstIndywidualne single)
    {
        DefaultTableModel model = (DefaultTableModel) parent.tabelaRF.getModel();
      
        //usuwanie
        while(model.getRowCount()>0) {
        	model.removeRow(0);
        }
    	//dodawanie
        for(int i = 0; i < UstIndywidualne.MAX_ILOSC_RF; ++i) {
            String key_str = single.getKluczRFasStr(i);
        	String key_decimal = single.getKluczRFdecStr(i);
            model.addRow(new Object[]{ Integer.toString(i+1) , key_str, key_decimal });
        }
        
        parent.lblRFwykorzystano.setText("Wykorzystano: "+single.iloscRF()+"/"+UstIndywidualne.MAX_ILOSC_RF);
    }
    
    /**
     * Copies the field groups whose flags are true from the panel controls into the slot's record.
     * Returns false without touching anything when the slot has no record on this address/channel.
     * Groups are applied in order, so when a later group throws, the earlier groups stay changed
     * and setEEPROM is not reached.
     */
    public boolean saveSingleUser(int nrUnif, 
    		boolean dzwonki, 
    		boolean bityKonf, 
    		boolean czasSzybkiegoWej, 
    		boolean glosnoscDzw, 
    		boolean czasDzw, 
    		boolean powielNU,
    		boolean pozostale)
			throws SettingsException
    {
    	Settings m = MasterSettings.getSettingsInstance();
    
	    UstIndywidualne single = m.ustawieniaIndywidualne.getBy(UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch), (byte)nrUnif);
	    if(single!=null) {
	    	if(pozostale) {
	    		// Parses the code first, so a bad code like "12a" leaves the record unchanged. Any
	    		// exception other than a SettingsException becomes EX_UI_NOT_NUMBER, while
	    		// SettingsException is passed on as thrown.
	    		try {
		    		single.setKodOtw(Short.parseShort(parent.textKodOtw.getText()));
			    	
                    for(int i=0; i<parent.textGSMnr.length; i++) {
                        String nrTel = parent.textGSMnr[i].getText();
                        m.opgsm.getModule(parent.oph4_adr).getCfg(nrUnif).setNr(nrTel, i);
                    }
                    // The ui_is_opgsm bit mirrors whether this slot's opgsm config holds any entry
                    // after the write.
                    m.opgsm.getModule(parent.oph4_adr).getCfg(nrUnif).nrUnif = (byte)nrUnif;

                    if(m.opgsm.getModule(parent.oph4_adr).getCfg(nrUnif).isEmpty()) {
                        single.setBit(UstIndywidualne.ui_is_opgsm, (byte)0, false);
                    } else {
                        single.setBit(UstIndywidualne.ui_is_opgsm, (byte)0, true);
                    }
	    		}
	    		catch(Exception e) {
	    			if(e instanceof SettingsException) {
	    				throw e;
	    			}
	    			throw new SettingsException(SettingsException.EX_UI_NOT_NUMBER, Lang.get("oph4f_czas_dzw_nan"));
	    		}
	    	}
	    	if(dzwonki) {
				// Index plus 1 gives values 1 to 6. When comboMelodiaDzwGlob is empty (currentTryb
				// not 0), getSelectedIndex is -1 and dzwonek becomes 0.
				single.dzwonek = (byte)(parent.comboMelodiaDzwGlob.getSelectedIndex()+1);
				single.dzwonek_lok = (byte)(parent.comboMelodiaDzwLok.getSelectedIndex()+1);
			}
			if(glosnoscDzw) {
				single.gl_dzw = (byte)(parent.comboGlosnoscDzwonka.getSelectedIndex()+1);
			}
			if(czasSzybkiegoWej) {
				// Index 0, 1, 2 store 0, 3, 7. An empty combo gives -1, which matches none of them
				// and leaves czas_wej_ez as it was.
				if(parent.comboCzasSzybkiegoWej.getSelectedIndex()==0) {
					single.czas_wej_ez = 0;
				}
				if(parent.comboCzasSzybkiegoWej.getSelectedIndex()==1) {
					single.czas_wej_ez = 3;
				}
				if(parent.comboCzasSzybkiegoWej.getSelectedIndex()==2) {
					single.czas_wej_ez = 7;
				}
			}
			if(czasDzw) {
				byte czas;
				try {
					// Parsed as a byte, so text above 127 fails the same way as non-numeric text.
					// The value must then lie in 1 to ustawieniaOgolne.czas_dzwonienia; with a
					// limit of 60, "0" and "61" are rejected and "45" is kept.
					czas = Byte.parseByte(parent.textCzasDzwonienia.getText());
				}
				catch(NumberFormatException e) {
					throw new SettingsException(SettingsException.EX_UI_CZASY_ROZMOW, Lang.get("oph4f_czas_dzw_zaduzy"));
				}
				if(czas<1 || czas>m.ustawieniaOgolne.czas_dzwonienia) {
					throw new SettingsException(SettingsException.EX_UI_CZASY_ROZMOW, Lang.get("oph4f_czas_dzw_zaduzy"));
				}
				single.czas_dzw = czas;
			}
			// The own channel is forced to true whatever its checkbox shows.
			if(powielNU) {
				for(int i=0; i<parent.chkPowiel.length; i++) {
					if(i==parent.oph4_ch) {
						single.setDuplicated(i, true);
					}
					else {
						single.setDuplicated(i, parent.chkPowiel[i].isSelected());
					}
				}
			}
			// Each cell is cast to Boolean; the rows must hold the values placed there by
			// readSingleUser.
			if(bityKonf) {
				single.setBit(UstIndywidualne.ui_bit_ez_przy_odeb, (byte)0, (Boolean)parent.tableBityKonf.getValueAt(0, 1));
				single.setBit(UstIndywidualne.ui_bit_u_jako_dzw, (byte)1, (Boolean)parent.tableBityKonf.getValueAt(1, 1));
				single.setBit(UstIndywidualne.ui_bit_otw_unif_z, (byte)1, (Boolean)parent.tableBityKonf.getValueAt(2, 1));
				single.setBit(UstIndywidualne.ui_bit_otw_klrf_z, (byte)1, (Boolean)parent.tableBityKonf.getValueAt(3, 1));
				single.setBit(UstIndywidualne.ui_bit_otw_kod_z, (byte)1, (Boolean)parent.tableBityKonf.getValueAt(4, 1));
				single.setBit(UstIndywidualne.ui_bit_potw_klrf_z, (byte)1, (Boolean)parent.tableBityKonf.getValueAt(5, 1));
				single.setBit(UstIndywidualne.ui_bit_potw_kod_z, (byte)1, (Boolean)parent.tableBityKonf.getValueAt(6, 1));
				single.setBit(UstIndywidualne.ui_bit_potw_bkod_z, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(7, 1));
				single.setBit(UstIndywidualne.ui_bit_otw_unif_p, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(8, 1));
				single.setBit(UstIndywidualne.ui_bit_otw_mon_p, (byte)0, (Boolean)parent.tableBityKonf.getValueAt(9, 1));
				single.setBit(UstIndywidualne.ui_bit_otw_klrf_p, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(10, 1));
				single.setBit(UstIndywidualne.ui_bit_otw_kod_p, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(11, 1));
				single.setBit(UstIndywidualne.ui_bit_potw_klrf_p, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(12, 1));
				single.setBit(UstIndywidualne.ui_bit_potw_kod_p, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(13, 1));
				single.setBit(UstIndywidualne.ui_bit_potw_bkod_p, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(14, 1));
				single.setBit(UstIndywidualne.ui_bit_wyl_unif, (byte)2, (Boolean)parent.tableBityKonf.getValueAt(15, 1));
				single.setBit(UstIndywidualne.ze_bit_dzwonek, (byte)3, (Boolean)parent.tableBityKonf.getValueAt(16, 1));
				single.setBit(UstIndywidualne.ze_bit_dzwonek_lok, (byte)3, (Boolean)parent.tableBityKonf.getValueAt(17, 1));
				single.setBit(UstIndywidualne.ze_bit_gl_dzw, (byte)3, (Boolean)parent.tableBityKonf.getValueAt(18, 1));
				single.setBit(UstIndywidualne.ze_bit_czas_dzw, (byte)3, (Boolean)parent.tableBityKonf.getValueAt(19, 1));
				single.setBit(UstIndywidualne.ze_bit_czas_wej_ez, (byte)3, (Boolean)parent.tableBityKonf.getValueAt(20, 1));
				single.setBit(UstIndywidualne.ze_bit_u_jako_dzw, (byte)4, (Boolean)parent.tableBityKonf.getValueAt(21, 1));
				single.setBit(UstIndywidualne.ze_bit_otw_unif_z, (byte)4, (Boolean)parent.tableBityKonf.getValueAt(22, 1));
				single.setBit(UstIndywidualne.ze_bit_otw_klrf_z, (byte)4, (Boolean)parent.tableBityKonf.getValueAt(23, 1));
				single.setBit(UstIndywidualne.ze_bit_otw_kod_z, (byte)4, (Boolean)parent.tableBityKonf.getValueAt(24, 1));
				single.setBit(UstIndywidualne.ze_bit_potw_klrf_z, (byte)4, (Boolean)parent.tableBityKonf.getValueAt(25, 1));
				single.setBit(UstIndywidualne.ze_bit_potw_kod_z, (byte)4, (Boolean)parent.tableBityKonf.getValueAt(26, 1));
				single.setBit(UstIndywidualne.ze_bit_potw_bkod_z, (byte)4, (Boolean)parent.tableBityKonf.getValueAt(27, 1));
				single.setBit(UstIndywidualne.ze_bit_otw_unif_p, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(28, 1));
				single.setBit(UstIndywidualne.ze_bit_otw_mon_p, (byte)6, (Boolean)parent.tableBityKonf.getValueAt(29, 1));
				single.setBit(UstIndywidualne.ze_bit_otw_klrf_p, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(30, 1));
				single.setBit(UstIndywidualne.ze_bit_otw_kod_p, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(31, 1));
				single.setBit(UstIndywidualne.ze_bit_potw_klrf_p, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(32, 1));
				single.setBit(UstIndywidualne.ze_bit_potw_kod_p, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(33, 1));
				single.setBit(UstIndywidualne.ze_bit_potw_bkod_p, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(34, 1));
				single.setBit(UstIndywidualne.ze_bit_kod_otw, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(35, 1));
				single.setBit(UstIndywidualne.ze_bit_klucze_rf, (byte)5, (Boolean)parent.tableBityKonf.getValueAt(36, 1));
				single.setBit(UstIndywidualne.ze_bit_wyl_unif, (byte)6, (Boolean)parent.tableBityKonf.getValueAt(37, 1));
				single.setBit(UstIndywidualne.ze_bit_ez_przy_odeb, (byte)6, (Boolean)parent.tableBityKonf.getValueAt(38, 1));
			}
		}
		else {
			return false;
		}
	    
	    // Only reached when the slot has a record and no group threw.
	    m.setEEPROM();
		return true;
    }

    /**
     * Opens DialogOPGSM for this address; the dialog does the rest.
     */
    public void btnOPGSMclick() {
		new DialogOPGSM(oph4_adr);
    }
    
    /**
     * Adds numbers start to stop on this channel, each in a free physical slot with a new record.
     * The range must pass 1 to 9999 at the ends. When start is greater than stop, both loops do
     * nothing and only the prune and refresh run.
     */
    public void addZakres()
    {
    	int start = 0, stop = 0;
		try {
			start = Integer.parseInt(parent.textZakresStart.getText());
			stop = Integer.parseInt(parent.textZakresEnd.getText());
		}
		catch(Exception e) {
			Main.alert(Lang.get("oph4f_zakres_nan"), Lang.get("err"));
			return;
		}
		
		if(start<1 || stop>9999) { 															//number outside the allowed range
			Main.alert(Lang.get("oph4f_zakres_przedzial"), Lang.get("err"));
			return;
		}
    	
    	Settings m = MasterSettings.getSettingsInstance();
    	
		//check for numbers already assigned on this channel
    	for(int i=start; i<=stop; i++) {
    		if( m.zakresyUnifonow.get((byte) oph4_adr).getIndexOf((short)i, (byte) oph4_ch) != -1 ) {
    			Main.alert(Lang.get("oph4f_zakres_powt"));
    			return;
    		}
    	}
    	
    	for(int i=start; i<=stop; i++) {
    		try {
    			// When no slot is free, the numbers added so far stay, and the refresh in the
    			// catch shows them.
    			int wolny = m.zakresyUnifonow.get((byte) oph4_adr).firstEmpty(i);
    			if(wolny==-1) {
    				throw new SettingsException(SettingsException.EX_UI_OVER_255, Lang.get("oph4f_zakres_full"));
    			}
    			m.ustawieniaIndywidualne.add(UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch), (byte)wolny);
    			m.zakresyUnifonow.get((byte) oph4_adr).setNr(wolny, (short)i, (byte) oph4_ch);
    		}
    		catch(SettingsException e) {
    			Main.exception(e);
    			oknoOpened();
    			return;
    		}
		}
    	
		// Runs after the number table changes so that locList.delNieuzywane sees the updated table
		// for this address and channel.
		m.locList.delNieuzywane(m.zakresyUnifonow.get((byte) oph4_adr), (byte) oph4_adr, (byte) oph4_ch);
    	
    	oknoOpened();
    }
    
    /**
     * Removes numbers start to stop from this channel after a yes/no prompt. Every number must
     * exist on this channel, or nothing is removed. For each number, its slot's record and the
     * slot itself are deleted.
     */
    public void delZakres()
    {
    	if(!Main.yesNo(Lang.get("oph4f_zakres_del_ask"))) return;
    	
    	int start = 0, stop = 0;
		try {
			start = Integer.parseInt(parent.textZakresStart.getText());
			stop = Integer.parseInt(parent.textZakresEnd.getText());
		}
		catch(Exception e) {
			Main.alert(Lang.get("oph4f_zakres_nan"), Lang.get("err"));
			return;
		}
		
		if(start<1 || stop>9999) { 															//number outside the allowed range
			Main.alert(Lang.get("oph4f_zakres_przedzial"), Lang.get("err"));
			return;
		}
    	
    	Settings m = MasterSettings.getSettingsInstance();
    	
		byte kanAdrOph4 = UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch);
    	
		//check that every number in the range exists on this channel
    	for(int i=start; i<=stop; i++) {
    		if(m.zakresyUnifonow.get((byte) oph4_adr).getIndexOf((short)i, (byte) oph4_ch) == -1) {
    			Main.alert(Lang.get("oph4f_zakres_del_not_exists"));
    			return;
    		}
    	}
    	
    	int fizUnif;
    	for(int i=start; i<=stop; i++) {
			fizUnif = m.zakresyUnifonow.get((byte) oph4_adr).getIndexOf((short)i, (byte) oph4_ch);
			
			m.ustawieniaIndywidualne.delete(m.ustawieniaIndywidualne.getBy(kanAdrOph4, (byte)fizUnif));
			m.zakresyUnifonow.get((byte) oph4_adr).delNr(fizUnif);
		}
    	
		m.locList.delNieuzywane(m.zakresyUnifonow.get((byte) oph4_adr), (byte) oph4_adr, (byte) oph4_ch);
    	
    	oknoOpened();
    }
    
    /**
     * Deletes every slot 1 to 255 that has a record on this address/channel, together with its
     * number, optionally after a prompt. Slots without such a record are left alone. The debug
     * lines log the counts before and after.
     */
    public void clearTab(boolean pytaj) {
    	if(pytaj) {
	    	if(!Main.yesNo(Lang.get("oph4f_zakres_clear_ask"))) return;
    	}

    	Settings m = MasterSettings.getSettingsInstance();
		
    	byte kanAdrOph4 = UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch);
    	
    	Main.debug("Czyszczenie tablicy numerow, ilosci: ust.ind="+m.ustawieniaIndywidualne.ilosc((byte)oph4_adr, (byte)oph4_ch, false)+"(all:"+m.ustawieniaIndywidualne.ilosc()+
    			") zakresyUnif="+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc((byte)oph4_ch)+"(all addr:"+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc()+")");
 		UstIndywidualne u;
    	for(int i=1; i<=255; i++) {
    		u = m.ustawieniaIndywidualne.getBy(kanAdrOph4, (byte)i);
    		if(u!=null) {
    			m.ustawieniaIndywidualne.delete(u);
    			m.zakresyUnifonow.get((byte) oph4_adr).delNr(i);
    		}
    	}
    	Main.debug("Po czyszczeniu tablicy numerow, ilosci: ust.ind="+
    			m.ustawieniaIndywidualne.ilosc((byte)oph4_adr, (byte)oph4_ch, false)+"(all:"+m.ustawieniaIndywidualne.ilosc()+
    			") zakresyUnif="+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc((byte)oph4_ch)+"(all addr:"+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc()+")");
    	
    	m.locList.delNieuzywane(m.zakresyUnifonow.get((byte) oph4_adr), (byte) oph4_adr, (byte) oph4_ch);
    	
    	oknoOpened();
    }
    
    /**
     * Only acts when the panel is shown as a window. After one prompt it clears the numbers with
     * clearTab(false), so there is no second prompt, then drops the ABC building entry, the
     * tablicaOPH4 and numeryTablicOPH4 entries, refreshes the ustawieniaOph4 window and closes.
     */
    public void deleteKanal() {
    	if(!parent.isWindow()) return;
    	if(!Main.yesNo(Lang.get("oph4f_del_channel_ask"))) return;
    	
    	//remove all numbers assigned to this channel
    	clearTab(false);
    	
    	Settings m = MasterSettings.getSettingsInstance();
    	
    	if(m.listaABC.isMemberBudynek(ListaABC.generateNrAdrOPH4((byte)oph4_adr, (byte) oph4_ch)) ) {
    		m.listaABC.deleteBudynekBy( ListaABC.generateNrAdrOPH4((byte)oph4_adr, (byte) oph4_ch) );
    	}
    	
    	m.tablicaOPH4.delete((byte) oph4_adr, (byte) oph4_ch);
    	m.numeryTablicOPH4.delete((byte)oph4_adr, (byte) oph4_ch);
    	
    	WindowManager.getInstance().ustawieniaOph4.aktualizuj();
    	
    	parent.closeWnd();
    }
    
    public void btnWyjdz() {
    	if(!parent.isWindow()) return;
    	parent.closeWnd();
    }
   
    /**
     * Writes one text line per slot that has a record on this address/channel: label, number, the
     * ABC text in parentheses if any, a second label and the slot, ending in CRLF. Localised
     * labels and ABC text are written as UTF-8 bytes; digits and punctuation go through
     * writeBytes, which keeps only the low byte of each char.
     */
    public void drukujDoPliku() {
		JFileChooser fileChooser = new FileChooserOverwrite();
		fileChooser.setDialogTitle(Lang.get("oph4f_tofile_title"));
		fileChooser.setApproveButtonText(Lang.get("save"));
		if(parent.isWindow()) {
			// In window mode the suggested name carries the address and channel, for example "…
			// oph4_3_1.txt".
			fileChooser.setSelectedFile(new File(Lang.get("oph4f_tofile_fname")+" oph4_"+oph4_adr+"_"+oph4_ch+".txt"));
		}
		else fileChooser.setSelectedFile(new File(Lang.get("oph4f_tofile_fname")+".txt"));
		if(WindowManager.getInstance().currentDirectory != null) {
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
		}
		int ret = fileChooser.showSaveDialog(parent);
		if(ret == JFileChooser.APPROVE_OPTION) {
			// The chosen folder is remembered in WindowManager, and each file dialog here starts
			// from it.
			WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileChooser.getSelectedFile()))) {
				
				Settings m = MasterSettings.getSettingsInstance();
				
				byte kanAdrOph4 = UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch);
				
				UstawieniaIndywidualne.UstIndywidualne u;
				
		    	for(int i=1; i<=255; i++) {
		    		u = m.ustawieniaIndywidualne.getBy(kanAdrOph4, (byte)i);
		    		if(u!=null) {
		    			out.write((Lang.get("oph4f_tofile_nu")+": ").getBytes(StandardCharsets.UTF_8));
		    			out.writeBytes(Integer.toString(m.zakresyUnifonow.get((byte) oph4_adr).getNr(i)));
		    			if(m.listaABC.isMember(kanAdrOph4, (short)i)) {
		    				out.writeBytes(" (");
		    				out.write(m.listaABC.getBy(kanAdrOph4, (short)i).getAbcText().getBytes(StandardCharsets.UTF_8));
		    				out.writeBytes(")");
		    			}
		    			out.write((" "+Lang.get("oph4f_tofile_su")+": ").getBytes(StandardCharsets.UTF_8));
		    			out.writeBytes(Integer.toString(i));
		    			out.writeBytes("\r\n");
		    		}
		    	}
				out.close();
			}
			catch(FileNotFoundException e) {
				Main.alert(Lang.get("oph4f_tofile_err"), Lang.get("err"));
				return;
			}
			catch(IOException e) {
				Main.alert(Lang.get("io_err"), Lang.get("err"));
				return;
			}
		}
    }
    
    /**
     * Asks for a text, then saves the HTML produced by WizytowkiLokatorow from that text, a title
     * with address and channel, and this address/channel. An empty answer still proceeds; only
     * null (cancel or close) stops.
     */
    public void drukujInstrukcjeDlaLokatorow()
    {
    	String indywidualny;
    	// This UIManager setting is global, so it also applies to option panes opened later
    	// elsewhere.
    	UIManager.put("OptionPane.cancelButtonText", Lang.get("cancel"));
    	indywidualny = JOptionPane.showInputDialog(null, Lang.get("oph4f_text_wizytowki"), Lang.get("oph4f_text_wizytowki_title"), JOptionPane.QUESTION_MESSAGE);
    	if(indywidualny==null) return; 			//cancel button is pressed or dialog is closed
    	
    	JFileChooser fileChooser = new FileChooserOverwrite();
		fileChooser.setDialogTitle(Lang.get("oph4f_wiz_title"));
		fileChooser.setApproveButtonText(Lang.get("save"));
		if(parent.isWindow()) {
			fileChooser.setSelectedFile(new File(Lang.get("oph4f_wiz_fname")+" oph4_"+oph4_adr+"_"+oph4_ch+".html"));
		}
		else fileChooser.setSelectedFile(new File(Lang.get("oph4f_wiz_fname")+".html"));
		if(WindowManager.getInstance().currentDirectory != null) {
			fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
		}
		int ret = fileChooser.showSaveDialog(parent);
		if(ret == JFileChooser.APPROVE_OPTION) {
			try {
				WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
				
				// PrintWriter with a charset name throws FileNotFoundException for an unusable
				// path; an unknown charset would surface as the IOException branch.
				PrintWriter pw = new PrintWriter(fileChooser.getSelectedFile().getAbsolutePath(), "utf-8");
				String title = Lang.get("oph4f_wiz_html_title")+" OPH4_"+oph4_adr+"_"+oph4_ch;
				
				WizytowkiLokatorow wizytowki = new WizytowkiLokatorow(title, indywidualny, oph4_adr, oph4_ch);
				
				pw.println(wizytowki.generate());
				
				pw.flush();
				pw.close();
			}
			catch(FileNotFoundException e) {
				Main.alert(Lang.get("oph4f_tofile_err"), Lang.get("err"));
				return;
			}
			catch(IOException e) {
				Main.alert(Lang.get("io_err"), Lang.get("err"));
				return;
			}
		}
    }
	
	/**
	 * Takes the slot from the text after the last slash of lblEditNU_SU; "101/5" gives 5. The
	 * button is only enabled while a user is picked, so the label holds that format. The dialog
	 * receives this object.
	 */
	public void btnEdytujPrzypisanie()
	{
		int uniphon_nr = Integer.valueOf(parent.lblEditNU_SU.getText().replaceFirst(".*/", ""));

		new DialogPrzypisanieNU_SU(oph4_adr, oph4_ch, uniphon_nr, this);
	}
    
    /**
     * Stores the code-table number from textNrTablicyKodow, then calls regenerateKodOtw on every
     * record of this address/channel. A parse failure alerts and regenerates nothing. The picked
     * user, if any, is reloaded so the new code shows.
     */
    public void generujKody() {
    	Settings m = MasterSettings.getSettingsInstance();
    	UstIndywidualne u = null;
    	
    	try {
    		m.numeryTablicOPH4.setOwnNumer((byte)oph4_adr, (byte)oph4_ch, Integer.parseInt(parent.textNrTablicyKodow.getText()));
    	}
    	catch(Exception e) {
    		Main.alert(Lang.get("oph4f_value_nan"), Lang.get("err"));
    		return;
    	}
    	
		for(int i=0; i<m.ustawieniaIndywidualne.ilosc(); i++) {
			u = m.ustawieniaIndywidualne.get((short)i);
			if(u.getKanAdrOPH4() == UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch)) {
				u.regenerateKodOtw();
			}
		}
		if(current_selected != 0) readSingleUser(current_selected);
    }
    
    /**
     * Replaces the locator entry of one slot. The two lines are read before kasujLL, because
     * kasujLL empties those fields and refreshes the panel. Slot 0 is ignored.
     */
    public void zapiszLL(int userNr) throws SettingsException {
    	if(userNr == 0) return;					///skipping next lines if empty position selected
    	
    	Settings m = MasterSettings.getSettingsInstance();
    	
    	String line1 = parent.textLLLine1.getText();
    	String line2 = parent.textLLLine2.getText();
    	
    	kasujLL(userNr);
    	
    	m.locList.add(line1,  line2, (byte)oph4_adr, (byte)oph4_ch, userNr);
    	
    	oknoOpened();
    }
    
    /**
     * Deletes the slot's locator entry if one exists, clears the edit fields and labels, and
     * refreshes the panel.
     */
    public void kasujLL(int userNr)
    {
    	Settings m = MasterSettings.getSettingsInstance();
    	
    	SingleWpisLocList wpis = m.locList.getBy((byte)oph4_adr, (byte)oph4_ch, userNr);
    	if(wpis != null) m.locList.delete(wpis);
    	
    	parent.btnLLKasujElement.setEnabled(false);
    	parent.textLLLine1.setText("");
    	parent.textLLLine2.setText("");
    	parent.lblLLEditPX_1.setText("--");
    	parent.lblLLEditPX_2.setText("--");
    	parent.lblLLEditZnakow.setText("--");
    	
    	oknoOpened();
    }
    
    /**
     * On confirmation, runs kasujLL for slots 0 to 255; each call refreshes the panel.
     */
    public void clearTabLL() {
        if (Main.yesNo(Lang.get("oph4f_ll_clear_msg_body"), Lang.get("oph4f_ll_clear_msg_head"))) {
            for (int i = 0; i < 256; i++) {
                kasujLL(i);
            }
        }
    }
    
    /**
     * Fills the two line fields from the slot's locator entry, or empties them when there is none.
     */
    public void readSingleLL(int userNr)
    {
    	Settings m = MasterSettings.getSettingsInstance();
    	
    	SingleWpisLocList wpis = m.locList.getBy((byte)oph4_adr, (byte)oph4_ch, userNr);

    	if(wpis!=null) {
    		parent.textLLLine1.setText(wpis.getLine1());
    		parent.textLLLine2.setText(wpis.getLine2());
    	}
    	else {
    		parent.textLLLine1.setText("");
    		parent.textLLLine2.setText("");
    	}
    }

	/**
	 * Opens DialogNapisPowitalny; nothing else is done here.
	 */
	public void napisPowitalnyLL() {	
		new DialogNapisPowitalny();
}
	
	/**
	 * Collects every slot 1 to 255 of this address with a nonzero number, on any channel. Passes
	 * that list, the picked slot and the master isTrybProgSyst flag to DialogTrybCzytnika.
	 */
	public void trybCzytnika() {
		Settings m = MasterSettings.getSettingsInstance();
		
		List<Integer> unifNumbers = new ArrayList<>();
		for(int i=1; i<=255; i++) {
				int num = m.zakresyUnifonow.get((byte) oph4_adr).getNr(i);
				if(num>0) unifNumbers.add(i);
		}
		
		new DialogTrybCzytnika(TrybCzytnikaTarget.RF_INDYWIDUALNE, oph4_adr, current_selected, unifNumbers, MasterSettings.getMasterInstance().isTrybProgSyst);	
	}
	
	/**
	 * Deletes the key in the selected row of the picked user's record and rebuilds the RF table.
	 * The delete button is only enabled after a row with a key was clicked while a user was
	 * picked.
	 */
	public void usunRF() {
		UstIndywidualne single = MasterSettings.getSettingsInstance().ustawieniaIndywidualne.getBy(UstawieniaIndywidualne.generateNrAdrOPH4((byte)oph4_adr, (byte)oph4_ch), (byte)current_selected);
		
		int row = parent.tabelaRF.getSelectedRow();
		
		single.deleteKluczRF(row);
		
		aktualizuj_rf(single);
	}
	
	/**
	 * Exports the RF keys of every record whose getAdrOPH4 equals this address, whatever the
	 * channel. There is one node per record and every key index up to MAX_ILOSC_RF is copied. A
	 * failed save only alerts.
	 */
	public void exportRF() {
		JFileChooser FileChooser = new FileChooserOverwrite();
		FileChooser.setApproveButtonText(Lang.get("save"));
		FileChooser.setDialogTitle(Lang.get("oph4f_rf_save_title"));
		if(WindowManager.getInstance().currentDirectory != null) {
			FileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
		}
		
		int result = FileChooser.showSaveDialog(parent);
		if(result == JFileChooser.APPROVE_OPTION) {
			WindowManager.getInstance().currentDirectory = FileChooser.getCurrentDirectory().toString();
			
			Settings m = MasterSettings.getSettingsInstance();
			
			RfidExporter exporter = new RfidExporter(FileChooser.getSelectedFile().toString());

			UstIndywidualne u;
	        for(int id=0; id < m.ustawieniaIndywidualne.ilosc(); id++) {
	            u = m.ustawieniaIndywidualne.get((short) id);
	            
	            if(u.getAdrOPH4() == oph4_adr) {
	            	// Masking turns the signed byte into 0 to 255; for example, a byte of -5
	            	// becomes slot 251.
	            	int nrUnif = 0xFF & u.adres_unifonu;
		            RfidExporter.RfKeysToExport node = exporter.createNode(nrUnif);
		            for(int i=0; i<UstIndywidualne.MAX_ILOSC_RF; i++) {
		            	byte[] key = u.getKluczRF(i);
		            	node.setKey(key, i);
		            }
	            }
	        }
			
	        try {
				exporter.save();
			} catch (IOException e) {
		        Main.alert(Lang.get("tofile_err"), Lang.get("err"));
			}
		}	
	}

	/**
	 * Reads an RF file and, for each parsed entry, overwrites all MAX_ILOSC_RF keys of the record
	 * matching this address and the entry's slot. The tabelaRF on screen is not rebuilt here.
	 */
	public void importRF() {
		JFileChooser FileChooser = new JFileChooser();
		FileChooser.setApproveButtonText(Lang.get("open"));
		FileChooser.setDialogTitle(Lang.get("oph4f_rf_open_title"));
		if(WindowManager.getInstance().currentDirectory != null) {
			FileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
		}
		
		int result = FileChooser.showOpenDialog(parent);
		if(result == JFileChooser.APPROVE_OPTION)	{
			try {
				WindowManager.getInstance().currentDirectory = FileChooser.getCurrentDirectory().toString();
				ImportRfidParser parser = new ImportRfidParser(FileChooser.getSelectedFile().toString());
				
				Settings m = MasterSettings.getSettingsInstance();
				
				UstIndywidualne ust;
				RfidParsedKeys un;
				
				int iloscUnif = m.zakresyUnifonow.get((byte)oph4_adr).ilosc();
				int parsed = 0;
				
				for(int i=0; i<parser.ilosc(); i++) {
					un = parser.get(i);
					ust = m.ustawieniaIndywidualne.getByUnif((byte)oph4_adr, (byte)(un.unifNr));
					if(ust!=null) {
						for(int j=0; j<UstIndywidualne.MAX_ILOSC_RF; j++) {
							ust.setKluczRF(j, un.getKlucz(j));
						}
						parsed++;
					}
				}
				
				// Two separate warnings. The first is shown when the address has more slots than
				// the file has entries. The second is shown when some entries matched no record.
				// For example, 10 slots, 8 entries and 7 matches show both.
				if(iloscUnif>parser.ilosc()) Main.alert(Lang.get("oph4f_rf_open_ilosc1"));
				if(parsed<parser.ilosc()) Main.alert(Lang.get("oph4f_rf_open_ilosc2"));
			}
			catch(ReadWriteException e) {
				Main.exception(e);
			}
		}	
	}
	
	/**
	 * Replaces this channel's numbers and settings with those read from a slave EEPROM file; only
	 * available when currentTryb is 0 and after a prompt. The file is fully read into tmpSlave
	 * before clearTab runs, so a read error leaves the current data in place.
	 */
	public void btnWczytajUstawienia() {
		Settings m = MasterSettings.getSettingsInstance();
		
		if(MasterSettings.getMasterInstance().currentTryb!=0) return;
		
		if(!Main.yesNo(Lang.get("oph4f_import_ask"))) return;
		
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(Lang.get("oph4f_import_title"));
        if (WindowManager.getInstance().currentDirectory != null) {
            fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
        }
        int returnVal = fileChooser.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
            
            try (DataInputStream in = new DataInputStream(new FileInputStream(fileChooser.getSelectedFile()))) {
                
                EEPROM tmpSlave = new EEPROM(EEPROMType.SLAVE);
                
                byte[] pcms = new byte[4];
                for (int i = 0; i < 4; i++) {
                    pcms[i] = in.readByte();
                }
                // New format: "PCMS", a NUL-terminated version string that is read but not used, a
                // mode byte that must be 1 or 2, three skipped bytes, and a big-endian int that
                // must equal 1<<16 (65536). After that come 512 pages of getPageSize bytes each.
                if(pcms[0]=='P' && pcms[1]=='C' && pcms[2]=='M' && pcms[3]=='S') {
                    String ver = "";
                    char znak;
                    while(true) {
                        znak = (char)in.readByte();
                        if(znak=='\0') {
                            break;
                        }
                        ver += znak;
                    }
                		
                    byte typTrybu = in.readByte();
                		
                    if(typTrybu != 1 && typTrybu != 2) {
                        Main.alert(Lang.get("oph4f_import_cannot_read"), Lang.get("err"));
                        in.close();
                        return;
                    }
                    // A file that ends early raises EOFException, which the IOException branch
                    // reports.
                    in.skipBytes(3);
                    int lenEEPROM = in.readInt();
                    if(lenEEPROM != 1<<16) {
                        Main.alert(Lang.get("oph4f_import_eesize_slave"), Lang.get("err"));
                        in.close();
                        return;
                    }
                    
					for(int i=0; i<512; i++) {
                    	for(int j=0; j<tmpSlave.getPageSize(); j++) {
                    		tmpSlave.set_byte(in.readByte(), i, j);
                    	}
                    }
                }
                else {
                    // Without the "PCMS" header, the user is asked whether to read the file as the
                    // older format. The four bytes already read are handed to
                    // OptimaFileReader.oldFileRead with the rest of the stream.
                    if(!Main.yesNo("<html>"+Lang.get("oph4f_import_notnew1")+" "+"PC-Optima"+"! <br>"+Lang.get("oph4f_import_notnew2"))) {
                        in.close();
                        return;
                    }
                    else {
                    	OptimaFileReader.oldFileRead(in, null, null, tmpSlave, pcms, false);
                    }
                }
                
                in.close();
                
                // The channel is emptied first, so fromEEPROMslave_oneChannel loads into free
                // slots instead of merging with old numbers.
                clearTab(false);
                
                Main.debug("Wczytywanie ustawien SL->MA, ilosci: ust.ind="+
                			m.ustawieniaIndywidualne.ilosc((byte)oph4_adr, (byte)oph4_ch, false)+"(all:"+m.ustawieniaIndywidualne.ilosc()+
                			") zakresyUnif="+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc((byte)oph4_ch)+"(all addr:"+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc()+")");
                m.fromEEPROMslave_oneChannel(oph4_adr, oph4_ch, tmpSlave, true);
                Main.debug("Po wczytaniu ustawien SL->MA, ilosci: ust.ind="+
    		 			m.ustawieniaIndywidualne.ilosc((byte)oph4_adr, (byte)oph4_ch, false)+"(all:"+m.ustawieniaIndywidualne.ilosc()+
    		 			") zakresyUnif="+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc((byte)oph4_ch)+"(all addr:"+ m.zakresyUnifonow.get((byte) oph4_adr).ilosc()+")");
                
				oknoOpened();
            }
            catch (FileNotFoundException e) {
                Main.alert(Lang.get("oph4f_import_fopen_err"), Lang.get("err"));
                return;
            }
            catch (IOException e) {
                Main.alert(Lang.get("io_err"), Lang.get("err"));
                return;
            }
        }
	}

	/**
	 * Opens the ZachowywanieUst frame; saving happens only when its OK button is pressed.
	 */
	public void btnZachowaj() {
		new ZachowywanieUst();
	}
	
	/**
	 * Non-static frame that reads the outer panel's controls and calls the outer saveSingleUser.
	 * With the group box unticked it saves every field group of current_selected. With it ticked
	 * it applies the ticked groups, taken from the controls of the user on screen, to a range of
	 * numbers on this channel.
	 */
	public class ZachowywanieUst extends JFrame {
	    private static final long serialVersionUID = 2158705446672326541L;

	    final JCheckBox chkZachowajUstDlaGrp = new JCheckBox();
	    final JCheckBox chkDzwonki = new JCheckBox();
	    final JCheckBox chkBityKonf = new JCheckBox();
	    final JCheckBox chkCzasSzybkiegoWej = new JCheckBox();
	    final JCheckBox chkGlosnoscDzw = new JCheckBox();
	    final JCheckBox chkCzasDzw = new JCheckBox();
	    final JCheckBox chkPowielNU = new JCheckBox();
	    final JLabel lblZakres1 = new JLabel();
	    final JLabel lblZakres2 = new JLabel();
	    final JTextField textZakresStart = new JTextField();
	    final JTextField textZakresEnd = new JTextField();
	    final JButton btnOK = new JButton();
	    
	    /**
	     * Slot number taken from the text after the slash of lblEditNU_SU; used only in the window
	     * title.
	     */
	    String nrUser = null;
	    
	    public ZachowywanieUst()
	    {
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
			setResizable(false);
			setAlwaysOnTop(true);
	        	        
	        // Read once when the frame opens, so a later pick in the panel does not change the
	        // title.
	        nrUser = parent.lblEditNU_SU.getText().replaceFirst(".*/", "");

			if(MasterSettings.getMasterInstance().currentTryb==0) {
				chkZachowajUstDlaGrp.setText(Lang.get("oph4f_zachowaj_grp1")+" "+Lang.get("oph4f_zachowaj_grp2"));
			}
			else {
				chkZachowajUstDlaGrp.setText(Lang.get("oph4f_zachowaj_grp1"));
			}
	        // Each group checkbox calls chkCheck, so OK is disabled whenever no group is ticked.
	        chkZachowajUstDlaGrp.addActionListener(new java.awt.event.ActionListener() {
		        public void actionPerformed(java.awt.event.ActionEvent evt) {
		    	    chkZachowajDlaGrpClicked();
		        }
	        });
	        
	        // Every group starts ticked, so OK is enabled when the frame opens.
	        chkDzwonki.setSelected(true);
	        chkDzwonki.setText(Lang.get("oph4f_zachowaj_dzw"));
	        chkDzwonki.addActionListener(new java.awt.event.ActionListener() {
		        public void actionPerformed(java.awt.event.ActionEvent evt) {
		    	    chkCheck();
		    	}
	        });
	        
	        chkBityKonf.setSelected(true);
	        chkBityKonf.setText(Lang.get("oph4f_zachowaj_bk"));
	        chkBityKonf.addActionListener(new java.awt.event.ActionListener() {
		        public void actionPerformed(java.awt.event.ActionEvent evt) {
		    	    chkCheck();
		    	}
	        });
	        
	        lblZakres1.setText(Lang.get("oph4f_zachowaj_zakres")+"   <");
	        lblZakres2.setText(">");
	        
	        btnOK.setText(Lang.get("OK"));
	        btnOK.addActionListener(new java.awt.event.ActionListener() {
			    public void actionPerformed(java.awt.event.ActionEvent evt) {
			    	try {
						okClick();
					}
			    	catch(SettingsException e) {
			    		Main.exception(e);
			    	}
			    }
			});
	        
	        chkCzasSzybkiegoWej.setSelected(true);
	        chkCzasSzybkiegoWej.setText(Lang.get("oph4f_zachowaj_csw"));
	        chkCzasSzybkiegoWej.addActionListener(new java.awt.event.ActionListener() {
			    public void actionPerformed(java.awt.event.ActionEvent evt) {
			    	chkCheck();
			    }
			});
	        
	        chkGlosnoscDzw.setSelected(true);
	        chkGlosnoscDzw.setText(Lang.get("oph4f_zachowaj_gd"));
	        chkGlosnoscDzw.addActionListener(new java.awt.event.ActionListener() {
			    public void actionPerformed(java.awt.event.ActionEvent evt) {
			    	chkCheck();
			    }
	        });
	        
	        chkCzasDzw.setSelected(true);
	        chkCzasDzw.setText(Lang.get("oph4f_zachowaj_czas_dzw"));
	        chkCzasDzw.addActionListener(new java.awt.event.ActionListener() {
			    public void actionPerformed(java.awt.event.ActionEvent evt) {
			    	chkCheck();
			    }
	        });
	        
	        chkPowielNU.setSelected(true);
	        chkPowielNU.setText(Lang.get("oph4f_zachowaj_powiel_nu"));
	        chkPowielNU.addActionListener(new java.awt.event.ActionListener() {
			    public void actionPerformed(java.awt.event.ActionEvent evt) {
			    	chkCheck();
			    }
	        });
	        
	        textZakresStart.setColumns(4);
	        textZakresEnd.setColumns(4);
	        
	        JLabel lblZakres = new JLabel("<html><font color=\"#999999\">"+Lang.get("oph4f_zachowaj_zakresnu")+":</font></html>");
	        
	        JPanel panelChks = new JPanel(new GridLayout(0, 1, 5, 5));
	        panelChks.add(chkZachowajUstDlaGrp);
	        panelChks.add(new JPanel());
	        panelChks.add(chkDzwonki);
	        panelChks.add(chkGlosnoscDzw);
	        panelChks.add(chkBityKonf);
	        panelChks.add(chkCzasSzybkiegoWej);
	        panelChks.add(chkCzasDzw);
	        panelChks.add(chkPowielNU);

	        JPanel panelZakresWybor = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
	        panelZakresWybor.add(lblZakres); 
	        panelZakresWybor.add(lblZakres1);
	        panelZakresWybor.add(textZakresStart);
	        panelZakresWybor.add(textZakresEnd);
	        panelZakresWybor.add(lblZakres2);
	        
	        JPanel panelBtn = new JPanel(new GridLayout(1, 2, 10, 10));
	        panelBtn.add(btnOK);

	        
	        JPanel panelAll = new JPanel();
	        panelAll.setBorder(new EmptyBorder(15, 15, 15, 15));
	        panelAll.setLayout(new BoxLayout(panelAll, BoxLayout.PAGE_AXIS));
	        
	        panelAll.add(panelChks);
	        panelAll.add(Box.createVerticalStrut(20));
	        panelAll.add(panelZakresWybor);
	        panelAll.add(Box.createVerticalStrut(7));
	        panelAll.add(panelBtn);
	        
	        add(panelAll);
	        setTitle(Lang.get("oph4f_zachowaj_title"));
	        
	        // Run once before showing, so the enabled state and the title match the unticked group
	        // box.
	        chkZachowajDlaGrpClicked();
	        

			// The frame is made visible before pack sizes it.
			setVisible(true); 
	        pack();
	    }
	    
	    /**
	     * Enables the group boxes and range fields only in group mode and sets the matching title.
	     * When currentTryb is 2, the fast-entry group is disabled and unticked in both modes.
	     */
	    public void chkZachowajDlaGrpClicked() {
	    	if(chkZachowajUstDlaGrp.isSelected()) {
		        setTitle(Lang.get("oph4f_zachowaj_title")+" "+Lang.get("oph4f_zachowaj_title_grp"));
		        chkDzwonki.setEnabled(true);
		        chkBityKonf.setEnabled(true);
		        chkCzasSzybkiegoWej.setEnabled(true);
		        chkGlosnoscDzw.setEnabled(true);
		        chkCzasDzw.setEnabled(true);
		        chkPowielNU.setEnabled(true);
		        textZakresStart.setEnabled(true);
		        textZakresEnd.setEnabled(true);
		        lblZakres1.setEnabled(true);
		        lblZakres2.setEnabled(true);
	    	}
	    	else {
	    		setTitle(Lang.get("oph4f_zachowaj_title")+" "+Lang.get("oph4f_zachowaj_title_user")+": "+nrUser);
		        chkDzwonki.setEnabled(false);
		        chkBityKonf.setEnabled(false);
		        chkCzasSzybkiegoWej.setEnabled(false);
	    		chkDzwonki.setEnabled(false);
		        chkBityKonf.setEnabled(false);
		        chkCzasSzybkiegoWej.setEnabled(false);
		        chkGlosnoscDzw.setEnabled(false);
		        chkCzasDzw.setEnabled(false);
		        chkPowielNU.setEnabled(false);
		        textZakresStart.setEnabled(false);
		        textZakresEnd.setEnabled(false);
		        lblZakres1.setEnabled(false);
		        lblZakres2.setEnabled(false);
	    	}
	    	if(MasterSettings.getMasterInstance().currentTryb==2) {
	    		chkCzasSzybkiegoWej.setEnabled(false);
	    		chkCzasSzybkiegoWej.setSelected(false);
	    	}
	    }
	    
	    /**
	     * OK stays enabled while at least one of the six group boxes is ticked.
	     */
	    public void chkCheck() {
	    	if(!chkDzwonki.isSelected() &&
		      !chkBityKonf.isSelected() &&
	          !chkCzasSzybkiegoWej.isSelected() &&
	          !chkGlosnoscDzw.isSelected() &&
	          !chkCzasDzw.isSelected() &&
	          !chkPowielNU.isSelected() ) {
	    		btnOK.setEnabled(false);
	    	}
	    	else {
	    		btnOK.setEnabled(true);
	    	}
	    }
	    
	    /**
	     * Group mode parses the range and needs stop - start > 0, so a range like 5..5 is refused.
	     * Each number is looked up on this channel and saved with pozostale false, so code and
	     * textGSMnr values are not copied. A SettingsException leaves the frame open, because
	     * dispose is skipped and the OK listener reports the exception.
	     */
	    public void okClick() throws SettingsException {
	    	Settings m = MasterSettings.getSettingsInstance();
	    	int start, stop;
	    	int fizUnif;
	    	boolean resp;
	    	if(chkZachowajUstDlaGrp.isSelected()) {
	    		start = 0;
	    		stop = 0;
	    		try {
	    			start = Integer.valueOf(textZakresStart.getText());
	    			stop = Integer.valueOf(textZakresEnd.getText());
	    		}
	    		catch(Exception e) {
	    			Main.alert(Lang.get("oph4f_zakres_nan"));
	    			return;
	    		}
			
	    		if(stop-start>0) {
	    			boolean notaktualizowano = false;
	    			for(int i=start; i<=stop; i++) {
	    				fizUnif = m.zakresyUnifonow.get((byte) oph4_adr).getIndexOf((short)i, (byte) oph4_ch);
	    				resp = saveSingleUser(fizUnif, chkDzwonki.isSelected(), chkBityKonf.isSelected(), chkCzasSzybkiegoWej.isSelected(), chkGlosnoscDzw.isSelected(), chkCzasDzw.isSelected(), chkPowielNU.isSelected(), false);
	    				// A false result means the number had no record on this channel; one alert
	    				// is shown after the loop, however many failed.
	    				if(resp==false) {
	    					notaktualizowano = true;
	    				}
	    			}
	    			if(notaktualizowano==true) {
	    				Main.alert(Lang.get("oph4f_zachowaj_notakt"));
	    			}
	    		}
	    		else {
	    			Main.alert(Lang.get("oph4f_zachowaj_zakres_popr"));
	    		}
	    	}
	    	else {
	    		// Single mode saves every group, including code and textGSMnr, for the user picked
	    		// in the panel.
	    		saveSingleUser(current_selected, true, true, true, true,true, true, true);
	    	}
	    	dispose();
	    }
	}
	
	/**
	 * Sets the three hub labels from SystemProgramming's info for this address. When there is no
	 * info or the hub is not connected, all three are set to empty text. Otherwise they show the
	 * panel firmware or the no-panel text, the iloscOPJ4 count, and the isList state.
	 */
	public void refreshHubInfo()
	{
		SystemProgramming sp = SystemProgramming.getInstance();
		HubInfo hi = sp.getHubInfoOph(parent.oph4_adr);
		
		String etykietaFirmware = "";
		String etykietaOpj4 = "";
		String etykietaLista = "";
		
		if(hi != null && hi.isConnected()) {
			ChannelInfo chi = hi.getChannelInfo(parent.oph4_ch);
			if(chi.isPanel) {
				etykietaFirmware = Lang.get("oph4f_panel_ver")+
									": "+
									hi.getPanelFirmware(parent.oph4_ch);
			} else {
				etykietaFirmware = Lang.get("oph4f_panel_none");
			}
			
			etykietaOpj4 = 	Lang.get("oph4f_ilosc_opj4")+
							": "+
							chi.iloscOPJ4;
			
			if(chi.isList) {
				etykietaLista = Lang.get("oph4f_opel_connect");
			} else {
				etykietaLista = Lang.get("oph4f_opel_not_connect");
			}
		}
		parent.lblHubFirmware.setText(etykietaFirmware);
		parent.lblHubOpj4.setText(etykietaOpj4);
		parent.lblHubLista.setText(etykietaLista);
	}
	
}
