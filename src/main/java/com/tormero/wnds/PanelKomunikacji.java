/*
 * Builds a Swing side panel that drives communication with a device. It reads and writes
 * configuration to and from the device or a file, logs in with a service code over a selected
 * port, switches a system-programming mode on and off, and lets the user browse extra EEPROM
 * Settings instances. Button enablement and labels come from shared state: the login flag of the
 * ConnectionManager singleton and the isTrybProgSyst and currentTryb fields of the MasterSettings
 * singleton. Any handler that changes that state calls enableDisableButtons and, where labels
 * depend on it, setTexts. Device work follows createConnection, then the transfer, with
 * clearConnection after login and mode switches. In system-programming mode, reads and writes go
 * through the nested WyborPaneli dialog, which picks connected panels before handing them to
 * SystemProgramming.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.connection.SystemProgramming;
import com.tormero.exceptions.CommunicationException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.MainWnd;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.utils.OptimaFileReader;
import com.tormero.utils.OptimaFileSaver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * All widgets are final fields created up front, so the constructor can attach listeners before
 * doing the layout. The two combo boxes supply the selected port and the displayed Settings
 * instance to every handler.
 */
public class PanelKomunikacji extends JPanel {

	private static final long serialVersionUID = 1678745675213758711L;

	/**
	 * A selected index of -1 means no port is chosen. Device actions check this and show the
	 * wybierz_port alert instead of going on.
	 */
	private final JComboBox<String> comboBoxPort = new JComboBox<String>(); 
	/**
	 * After setComboEEPROMs fills it, index 0 holds the main Settings instance and the master
	 * instances follow.
	 */
	private final JComboBox<Settings> comboBoxEEPROM = new JComboBox<Settings>();
	private final JPanel panelWyborEEPROM;	
	private final JPasswordField passwdKodSerwisowy = new JPasswordField();
	private final JLabel labelNadLogin = new JLabel();
	private final JLabel labelPlikKonf = new JLabel();
	private final JLabel labelPlikKonfVal = new JLabel();	
	private final JButton btnCzytajZPliku = new JButton();
	private final JButton btnWczytajZPanelu = new JButton();
	/**
	 * Serves as both login and logout. Its current text (pk_login or pk_wyloguj) is the state that
	 * the login runnable and wyloguj check.
	 */
	private final JButton btnZaloguj = new JButton();
	private final JButton btnZmienKod = new JButton();
	private final JButton btnZapiszDoPliku = new JButton();
	private final JButton btnZapiszDoPanelu = new JButton();
	private final JButton btnWyjdz = new JButton();
	private final JButton btnOdswiez = new JButton();
	private final JButton btnKodySerwisowe = new JButton();
	private final JButton btnUsunEEPROM = new JButton("Usuń EEPROM");
	private final JButton btnZapiszDoEEPROM = new JButton("Kopiuj do głównego EEPROM");
	private final JToggleButton btnTrybProgSyst = new JToggleButton();
	private final JButton btnRefreshPorts = new JButton("Odśwież porty");
	
	/**
	 * A red foreground marks a logged-in session. The green default below is restored on logout or
	 * on a failed login.
	 */
	private final Color btnZalogujLoggedColor = new Color(238,16,0);
	private final Color btnZalogujDefaultFg = new Color(0,160,37);
	
	/**
	 * Stops comboBoxEEPROMchange from acting, so the events fired while setComboEEPROMs adds and
	 * selects items do not switch the active Settings instance. setComboEEPROMs sets it true only
	 * after a complete fill.
	 */
	private boolean canChangeComboEEPROMs = false;
		
	public PanelKomunikacji() 
	{
		
		
		btnZaloguj.setText(Lang.get("pk_login"));		
		btnZaloguj.addActionListener( (evt) -> btnZalogujActionPerformed() );
		btnZaloguj.setForeground(btnZalogujDefaultFg);
				
		btnZmienKod.setText("Zmień kod serwisowy");		
		btnZmienKod.addActionListener( (evt) -> btnZmienKodClick() );
		btnZmienKod.setEnabled(false);
		
		btnCzytajZPliku.setText(Lang.get("pk_read_from_file"));		
		// A SettingsException from the file read is reported through Main.exception instead of
		// leaving the listener.
		btnCzytajZPliku.addActionListener( (evt) -> {
			try {
				wczytajZPliku();
			} catch( SettingsException e ) {
				Main.exception(e);
			}
		});
		
		btnZapiszDoPliku.setText(Lang.get("pk_save_to_file"));
		// The general settings form is committed first through saveBtnClick. If that throws, the
		// save dialog never opens, so a half-applied form is not written.
		btnZapiszDoPliku.addActionListener( (evt) -> {
			try {
				WindowManager.getInstance().ustawieniaOgolne.saveBtnClick();
			} catch (SettingsException e) {
				Main.exception(e);
				return;
			}
			zapiszDoPliku(); 
		});
				
		btnZapiszDoPanelu.setText(Lang.get("pk_save_master"));
		// Same ordering as the file save: the general settings are committed before anything is
		// sent to the device, and a failure there stops the write.
		btnZapiszDoPanelu.addActionListener( (evt) -> {
			try {
				WindowManager.getInstance().ustawieniaOgolne.saveBtnClick();
			} catch (SettingsException e) {
				Main.exception(e);
				return;
			}
			zapiszDoPanelu(); 
		});
		// The panel read and write buttons start disabled. enableDisableButtons turns them on once
		// the user is logged in or system programming is active.
		btnZapiszDoPanelu.setEnabled(false);
		
		btnWczytajZPanelu.setText(Lang.get("pk_read_master"));
		btnWczytajZPanelu.addActionListener( (evt) -> wczytajZPaneluClick() );
		btnWczytajZPanelu.setEnabled(false);
		
		btnWyjdz.setText(Lang.get("exit"));
		btnWyjdz.addActionListener( (evt) -> MainWnd.getInstance().windowClose() );
		
		labelNadLogin.setText(Lang.get("pk_lbl_podajkod_master"));
		
		labelPlikKonf.setText(Lang.get("pk_lbl_plikkonf"));
		labelPlikKonfVal.setText(Lang.get("pk_lbl_plikkonf_brak"));
		
		btnTrybProgSyst.setText(Lang.get("pk_enable_syst_prog"));
		btnTrybProgSyst.addActionListener( (evt) -> btnTrybProgSystClicked() );

		btnOdswiez.setText(Lang.get("refresh"));
		btnOdswiez.setEnabled(false);
		btnOdswiez.addActionListener( (evt) -> {
			try {
				btnOdswiez();
			} catch (CommunicationException e) {
				Main.exception(e);
			}
		});
		
		btnKodySerwisowe.setText(Lang.get("pk_btn_kodyserwis"));
		btnKodySerwisowe.addActionListener((evt) -> {
			
			// After refreshPorts the combo may have no selection, and getSelectedItem would then
			// return null. The index is checked before the name is taken.
			if( comboBoxPort.getSelectedIndex() == -1 )
			{
				Main.alert( Lang.get("wybierz_port"), Lang.get("err"));
				return;
			}
			
			String port = comboBoxPort.getSelectedItem().toString();
			
			new DialogKodySerwisowe( port );
			
		});
		btnKodySerwisowe.setEnabled(false);
		
		
		
		btnUsunEEPROM.addActionListener( (evt) -> btnUsunEEPROM() );
		btnZapiszDoEEPROM.addActionListener( (evt) -> btnZapiszDoEEPROM() );
		
		
		btnRefreshPorts.addActionListener( (evt) -> refreshPorts() );
		
		
		
		// A horizontal box holds one vertical column (panelKom), padded by 10-pixel rigid areas on
		// both sides.
		this.setLayout( new BoxLayout(this,BoxLayout.X_AXIS) );
		
		JPanel panelKom = new JPanel();
		panelKom.setLayout( new BoxLayout(panelKom, BoxLayout.Y_AXIS) );
		
		JPanel panelBtns = new JPanel();
		// Four equal rows, one per transfer button. The preferred height is 150; the preferred
		// width of 0 leaves the width to the enclosing BoxLayout.
		panelBtns.setLayout( new GridLayout(4,1,5,5) );
		
		panelBtns.add(btnWczytajZPanelu);
		panelBtns.add(btnZapiszDoPanelu);
		panelBtns.add(btnZapiszDoPliku);
		panelBtns.add(btnCzytajZPliku);
		panelBtns.setPreferredSize( new Dimension(0,150) );
		
		JPanel panelKodPort = new JPanel();
		panelKodPort.setLayout(new GridLayout(1,2,5,5));
		panelKodPort.add(passwdKodSerwisowy);
		panelKodPort.add(comboBoxPort);
		
		JPanel panelLogin = new JPanel();
		// Five rows: the prompt label, the code field beside the port combo, then the login,
		// port-refresh and change-code buttons.
		panelLogin.setLayout( new GridLayout(5,1,5,5) );
		panelLogin.add( labelNadLogin );
		panelLogin.add(panelKodPort);
		panelLogin.add(btnZaloguj);
		panelLogin.add(btnRefreshPorts);
		panelLogin.add(btnZmienKod);

		JPanel panelPlikKonf = new JPanel();
		panelPlikKonf.setLayout( new GridLayout(2,1,5,5) );
		panelPlikKonf.add( labelPlikKonf );
		panelPlikKonf.add( labelPlikKonfVal );
		
		JPanel panelBtnWyjdz = new JPanel( new GridLayout(1,1) );
		panelBtnWyjdz.add( btnWyjdz );
		panelBtnWyjdz.setPreferredSize(new Dimension(0,30) );
		
		JPanel panelTrybProgSyst = new JPanel( new GridLayout(3,1,5,5) );
		panelTrybProgSyst.add( btnTrybProgSyst );
		panelTrybProgSyst.add( btnOdswiez );
		panelTrybProgSyst.add( btnKodySerwisowe );
		
		// A row count of 0 lets GridLayout add one row per component. The whole group stays hidden
		// until setComboEEPROMs finds additional Settings instances.
		panelWyborEEPROM = new JPanel(new GridLayout(0,1,5,5));
		panelWyborEEPROM.add(new JLabel("Przeglądaj ustawienia EEPROM:"));
		panelWyborEEPROM.add(comboBoxEEPROM);
		panelWyborEEPROM.add(btnUsunEEPROM);
		panelWyborEEPROM.add(btnZapiszDoEEPROM);
		panelWyborEEPROM.setVisible(false);
		btnZapiszDoEEPROM.setVisible(false);
			
		// The listener also fires on programmatic changes such as addItem and removeAllItems,
		// which is why canChangeComboEEPROMs gates it.
		comboBoxEEPROM.addActionListener((evt) -> comboBoxEEPROMchange());
		
		
		
		panelKom.add(Box.createRigidArea( new Dimension(5,10) ));
		panelKom.add(panelBtns);
		panelKom.add(Box.createRigidArea( new Dimension(5,20) ));
		panelKom.add(panelLogin);
		panelKom.add(Box.createRigidArea( new Dimension(5,20) ));
		panelKom.add(panelPlikKonf);
		panelKom.add(Box.createRigidArea( new Dimension(5,20) ));
		panelKom.add(panelBtnWyjdz);
		panelKom.add(Box.createRigidArea( new Dimension(5,25) ));
		panelKom.add(panelTrybProgSyst);
		panelKom.add(Box.createRigidArea( new Dimension(5,25) ));
		panelKom.add(panelWyborEEPROM);
				
		this.add( Box.createRigidArea( new Dimension(10,5) ) );
		this.add(panelKom);
		this.add( Box.createRigidArea( new Dimension(10,5) ) );
		
		// Runs after the tree is built, because setFont walks the component hierarchy as it exists
		// when called.
		setFont();
		
		
		// Fills the port combo and leaves it with no selection.
		refreshPorts();
	}

	
	/**
	 * Walks the tree depth-first in pre-order and returns every descendant of c, but not c itself,
	 * with each container listed before its children. JComponent extends Container, so the
	 * recursion also reaches the internal children of Swing widgets such as combo boxes.
	 */
	public List<Component> getAllComponents(final Container c) 
	{
	    Component[] comps = c.getComponents();
	    List<Component> compList = new ArrayList<Component>();
	    for (Component comp : comps) 
	    {
	        compList.add(comp);
	        if (comp instanceof Container)
	            compList.addAll(getAllComponents((Container) comp));
	    }
	    return compList;
	}
	
	/**
	 * An overload of Component.setFont(Font), not an override. It gives each descendant a new
	 * plain 11-point Tahoma font and leaves this panel's own font unchanged.
	 */
	public void setFont()
	{
		List<Component> vec = getAllComponents( this );
		for( Component c : vec )
			c.setFont( new Font("Tahoma", Font.PLAIN, 11) );
	}
	
	
	/**
	 * Rebuilds the list from WindowManager.getPorts. removeAllItems runs first, so repeated
	 * refreshes do not duplicate entries.
	 */
	protected void refreshPorts()
	{
		ArrayList<String> porty = WindowManager.getInstance().getPorts();
		
		comboBoxPort.removeAllItems();
		for( int i=0; i<porty.size(); i++ )
			comboBoxPort.addItem( porty.get(i) );
		
		// Forces an empty selection even when ports exist, so the user must pick a port again
		// after every refresh.
		comboBoxPort.setSelectedIndex(-1);
	}
	
	/**
	 * Returns null when nothing is selected; otherwise it returns the displayed port name.
	 */
	String getCurrentSelectedPort()
	{
		if( comboBoxPort.getSelectedIndex() == -1 )
			return null;
		
		return comboBoxPort.getSelectedItem().toString();
	}
	
	/**
	 * false disables every descendant. true enables everything and then reapplies the rules in
	 * enableDisableButtons, which switches the controls that must stay off back off.
	 */
	public void enabled( boolean e )
	{
		List<Component> vec = getAllComponents(this);
		for( Component c : vec )
			c.setEnabled(e);
		
		if( e )
			enableDisableButtons();
	}
	
	/**
	 * Deselects the system-programming toggle, recomputes enablement from the shared state, then
	 * relabels the buttons for the given tryb.
	 */
	public void setTrybPracy( int tryb )
	{
		btnTrybProgSyst.setSelected(false);
		enableDisableButtons();
		setTexts( tryb );
	}
	
	/**
	 * Works in two passes, and later calls win. The first pass sets the transfer buttons from the
	 * login and system-programming state; the second, keyed on currentTryb, overrides the login
	 * controls. For example, with currentTryb 0, isTrybProgSyst true and no login, the transfer,
	 * refresh and service-code buttons are enabled and the code field, login, change-code and port
	 * controls are disabled.
	 */
	private void enableDisableButtons()
	{
		MasterSettings m = MasterSettings.getMasterInstance();
		
		if( ConnectionManager.getInstance().isLogged() == false && m.isTrybProgSyst == false )
		{
			btnZapiszDoPanelu.setEnabled(false);
			btnWczytajZPanelu.setEnabled(false);
			btnZmienKod.setEnabled(false);
			btnRefreshPorts.setEnabled(true);
		}
		else
		{
			btnZapiszDoPanelu.setEnabled( true );
			btnWczytajZPanelu.setEnabled( true );
			btnZmienKod.setEnabled( true );
			btnRefreshPorts.setEnabled(false);
		}
		
		
		// In any nonzero mode the system-programming toggle and its buttons stay off. Only the
		// login controls are offered, and they are locked once a session exists.
		if( m.currentTryb != 0 ) 
		{
			btnTrybProgSyst.setEnabled(false);
			btnOdswiez.setEnabled(false);
			btnKodySerwisowe.setEnabled(false);
			passwdKodSerwisowy.setEnabled(true);
			btnZaloguj.setEnabled(true);
			btnZmienKod.setEnabled(false);
			comboBoxPort.setEnabled(true);
		
			if( ConnectionManager.getInstance().isLogged() )
			{
				btnZmienKod.setEnabled(true);
				comboBoxPort.setEnabled(false);
				passwdKodSerwisowy.setEnabled(false);
			}
		}
		else if( m.currentTryb == 0 )
		{
			btnTrybProgSyst.setEnabled(true);
			
			if( m.isTrybProgSyst ) 
			{
				btnOdswiez.setEnabled(true);
				btnKodySerwisowe.setEnabled(true);
				passwdKodSerwisowy.setEnabled(false);
				btnZaloguj.setEnabled(false);
				btnZmienKod.setEnabled(false);
				comboBoxPort.setEnabled(false);
			}
			else
			{
				btnOdswiez.setEnabled(false);
				btnKodySerwisowe.setEnabled(false);
				passwdKodSerwisowy.setEnabled(true);
				btnZaloguj.setEnabled(true);
				btnZmienKod.setEnabled(false);
				comboBoxPort.setEnabled(true);
				
				
				// When logged in under mode 0, the mode toggle is also locked, so system
				// programming cannot start during a session.
				if( ConnectionManager.getInstance().isLogged() )
				{
					btnZmienKod.setEnabled(true);
					comboBoxPort.setEnabled(false);
					passwdKodSerwisowy.setEnabled(false);
					btnTrybProgSyst.setEnabled(false);
				}
			}
			
		}
	}
	
	/**
	 * Only tryb 0, 1 and 2 change the labels; any other value leaves the current texts. In mode 0
	 * the labels also depend on isTrybProgSyst, so callers that change that flag call this again.
	 */
	private void setTexts( int tryb )
	{
		MasterSettings m = MasterSettings.getMasterInstance();
		
		if( tryb == 0 )
		{
			if( m.isTrybProgSyst )
			{
				btnZapiszDoPanelu.setText(Lang.get("pk_save_system"));
				btnWczytajZPanelu.setText(Lang.get("pk_read_system"));
				labelNadLogin.setText(Lang.get("pk_tryb_syst_prog"));
			}
			else
			{
				btnZapiszDoPanelu.setText(Lang.get("pk_save_master"));
				btnWczytajZPanelu.setText(Lang.get("pk_read_master"));
				labelNadLogin.setText( Lang.get("pk_lbl_podajkod_master") );
			}
		}
		else if( tryb == 1 )
		{
			btnZapiszDoPanelu.setText(Lang.get("pk_save_sl255"));
			btnWczytajZPanelu.setText(Lang.get("pk_read_sl255"));
			labelNadLogin.setText(Lang.get("pk_lbl_podajkod_sl255"));
		}
		else if( tryb == 2 )
		{
			btnZapiszDoPanelu.setText(Lang.get("pk_save_255v2"));
			btnWczytajZPanelu.setText(Lang.get("pk_read_255v2"));
			labelNadLogin.setText(Lang.get("pk_lbl_podajkod_255v2"));
		}
		
	}
	
	/**
	 * Acts only when the button currently shows the logout text. The logout itself runs on the
	 * worker thread that btnZalogujActionPerformed starts, so it finishes after this returns.
	 */
	public void wyloguj()
	{
		if( btnZaloguj.getText().equals(Lang.get("pk_wyloguj")) )
			btnZalogujActionPerformed();
	}
	
	/**
	 * Needs a selected port. It does nothing in system-programming mode, sends to the master
	 * address in mode 0 and to the slave address in any other mode.
	 */
	private void btnZmienKodClick()
	{
		
		if( comboBoxPort.getSelectedIndex() == -1 )
		{
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}
		
		String port = comboBoxPort.getSelectedItem().toString();		
		MasterSettings m = MasterSettings.getMasterInstance();
		
		if( m.isTrybProgSyst )
			return;
		
		byte adres=Frame.ADRES_MA765;
		
		if( m.currentTryb != 0 )
			adres = Frame.ADRES_SL255;
		
		new DialogZmienKod( port, adres );
		
	}
	
	/**
	 * Makes the chosen item the active Settings instance and refreshes the windows with
	 * aktualizujOkna(false). Index 0, the main instance, cannot be deleted, so the delete button
	 * is disabled while it is shown.
	 */
	public void comboBoxEEPROMchange()
	{
		if( canChangeComboEEPROMs == false )
			return;
		
		Settings wybranyEEPROM = (Settings)comboBoxEEPROM.getSelectedItem();
		System.out.println(wybranyEEPROM);
		Settings.changeInstance( wybranyEEPROM );
		
		WindowManager.getInstance().aktualizujOkna(false);
		
		if( comboBoxEEPROM.getSelectedIndex() == 0 )
			btnUsunEEPROM.setEnabled(false);
		else
			btnUsunEEPROM.setEnabled(true);

	}
	
	/**
	 * Refills the combo with the main instance first, then the master instances, then selects the
	 * current instance. The guard flag stays false for the whole fill and becomes true only at the
	 * end, so the combo's own events cannot call Settings.changeInstance during the rebuild.
	 */
	public void setComboEEPROMs()
	{
		
		if( Settings.hasMoreInstances() == false )
		{
			canChangeComboEEPROMs = false;
			comboBoxEEPROM.removeAllItems();
			panelWyborEEPROM.setVisible(false);
			btnZapiszDoEEPROM.setVisible(false);
			canChangeComboEEPROMs = false;			
			return;			
		}
		
		canChangeComboEEPROMs = false;
		
		comboBoxEEPROM.removeAllItems();
		comboBoxEEPROM.addItem( Settings.getMainInstance() );
		
		List<Settings> set = Settings.getMasterInstances();
		
		for( int i=0; i<set.size(); i++ )
			comboBoxEEPROM.addItem( set.get(i) );
		
		// If the current instance is not in the list, the selection stays on index 0, which
		// addItem selected when the list was empty.
		comboBoxEEPROM.setSelectedItem( Settings.getInstance() );
		
		if( comboBoxEEPROM.getSelectedIndex() == 0 )
			btnUsunEEPROM.setEnabled(false);
		else
			btnUsunEEPROM.setEnabled(true);
		
		canChangeComboEEPROMs = true;
		
		panelWyborEEPROM.setVisible(true);
		btnZapiszDoEEPROM.setVisible(true);
	}
	
	/**
	 * Deletes the selected extra instance, switches back to the main one and rebuilds the combo
	 * before refreshing the windows. The main instance at index 0 is never deleted.
	 */
	public void btnUsunEEPROM()
	{
		if( comboBoxEEPROM.getSelectedIndex() == 0 )
			return;
		
		Settings wybranyEEPROM = (Settings)comboBoxEEPROM.getSelectedItem();
		
		Settings.delInstance( wybranyEEPROM );
		Settings.changeInstanceToMain();
		
		setComboEEPROMs();
		WindowManager.getInstance().aktualizujOkna();
	}
	
	/**
	 * Copies the selected extra instance into the main one and then deletes it. Afterwards the
	 * combo holds one fewer entry and shows the main instance.
	 */
	public void btnZapiszDoEEPROM()
	{
		if( comboBoxEEPROM.getSelectedIndex() == 0 )
			return;
		
		Settings wybranyEEPROM = (Settings)comboBoxEEPROM.getSelectedItem();
		
		Settings.copyInstanceToMain( wybranyEEPROM );
		Settings.delInstance( wybranyEEPROM );
		Settings.changeInstanceToMain();
		
		setComboEEPROMs();
		WindowManager.getInstance().aktualizujOkna();
	}
	
	/**
	 * Any click first logs out. Switching on needs a port: it connects, sends the start command
	 * and disconnects before setting isTrybProgSyst, and on a CommunicationException it reverts
	 * the toggle and leaves the flag unchanged. Switching off sends the stop command only if the
	 * mode was active, clears the flag even if that send fails, and locks the toggle for four
	 * seconds through ProgSystWaiter.
	 */
	public void btnTrybProgSystClicked()
	{
		
		MasterSettings m = MasterSettings.getMasterInstance();
		ConnectionManager c = ConnectionManager.getInstance();
		
		btnZaloguj.setText( Lang.get("pk_login") );
		c.unlogin();
		
		if( btnTrybProgSyst.isSelected() )
		{
			if( comboBoxPort.getSelectedIndex() == -1 )
			{
				Main.alert( Lang.get("wybierz_port"), Lang.get("err") );
				btnTrybProgSyst.setSelected(false);
				return;
			}
			
			String port = comboBoxPort.getSelectedItem().toString();
			
			// The port is stored in ConnectionManager, so the stop command sent later goes to the
			// same port.
			c.setPortSystemProgramming(port);
			try {
				
				c.createConnection( c.getPortSystemProgramming() );
				c.sendOPHstartProg();
				c.clearConnection();
			} catch (CommunicationException e) {
				Main.exception(e);
				btnTrybProgSyst.setSelected(false);
				return;
			}
			
			m.isTrybProgSyst=true;
			
			passwdKodSerwisowy.setText("");
			enableDisableButtons();
			btnTrybProgSyst.setText(Lang.get("pk_disable_syst_prog"));
			
			// The device-update window is disabled while system programming is active and enabled
			// again when it ends. Child windows then reload their port lists.
			WindowManager.getInstance().glowneAktualizacjaUrzadzen.enabled(false);
			WindowManager.getInstance().refreshPortsInChildren();
		}
		else
		{
			if( m.isTrybProgSyst )
			{
				try {
					c.createConnection( c.getPortSystemProgramming() );
					c.sendOPHstopProg();
					c.clearConnection();
				} catch (CommunicationException e) {
					Main.exception(e);
				}
			}
			
			m.isTrybProgSyst=false;
			
			passwdKodSerwisowy.setText("");
			enableDisableButtons();
			btnTrybProgSyst.setText(Lang.get("pk_enable_syst_prog"));
			
			WindowManager.getInstance().glowneAktualizacjaUrzadzen.enabled(true);
			WindowManager.getInstance().refreshPortsInChildren();
			
			ProgSystWaiter psw = new ProgSystWaiter( btnTrybProgSyst );
			Thread t = new Thread( psw );
			t.start();
			
		}
		// Labels are recomputed after either branch, using the updated isTrybProgSyst.
		setTexts( m.currentTryb );
		
		
		
		WindowManager.getInstance().ustawieniaOph4.aktualizuj();
		WindowManager.getInstance().glowneRFID.aktualizuj();
		
	}
	
	/**
	 * Asks MasterSettings to rescan the connected panels. A CommunicationException propagates to
	 * the listener, which reports it.
	 */
	public void btnOdswiez() throws CommunicationException
	{
		MasterSettings m = MasterSettings.getMasterInstance();
		
		m.refreshConnectedPanels();
	}

	/**
	 * Ignored in system-programming mode. The button is disabled before the worker thread starts
	 * and re-enabled when the runnable ends, so a second click cannot start a parallel login.
	 */
	public void btnZalogujActionPerformed()
	{
		ConnectionManager c = ConnectionManager.getInstance();
		MasterSettings m = MasterSettings.getMasterInstance();
		
		if( m.isTrybProgSyst ) return;
		
		Runnable loginRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The button text decides the direction: pk_login means log in; any other text
				// means log out.
				if( btnZaloguj.getText().equals(Lang.get("pk_login")) )
				{			
					if( comboBoxPort.getSelectedIndex() == -1 )
					{
						Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
						btnZaloguj.setEnabled(true);
						return;
					}
					
					
					String port = comboBoxPort.getSelectedItem().toString();
					
					try {
						
						c.createConnection(port);
						char[] haslo = passwdKodSerwisowy.getPassword();
						boolean status = false;
						
						try {
							
							// Mode 0 logs in to the master, and modes 1 and 2 to the slave. For
							// any other mode, status stays false and the attempt counts as failed.
							if( m.currentTryb == 0 )
								status = c.loginMaster( new String(haslo) );
							else if( m.currentTryb == 1 || m.currentTryb == 2 )
								status = c.loginSlave( new String(haslo) );
							
						} catch( Exception e ) {
							
							// Communication errors are rethrown to the outer handler. Any other
							// exception shows the pk_kod_nan alert and leaves status false, so the
							// failure alert below follows as well.
							if( e instanceof CommunicationException )
								throw e;
							
							Main.alert( Lang.get("pk_kod_nan"), Lang.get("err") );
						}
						
						if( status )
						{
							
							labelNadLogin.setText(Lang.get("pk_logged_ok"));
							btnZaloguj.setText(Lang.get("pk_wyloguj"));
							btnZaloguj.setForeground( btnZalogujLoggedColor );
								
						}
						else
						{
							btnZaloguj.setText(Lang.get("pk_login"));
							btnZaloguj.setForeground( btnZalogujDefaultFg );
							setTexts( m.currentTryb );
							
							// unlogin makes ConnectionManager's login flag match the failed result
							// before the buttons are recomputed.
							c.unlogin();
							
							Main.alert( Lang.get("pk_login_fail"), Lang.get("err") );
						}
						
						enableDisableButtons();
						// The connection is closed before the optional read, because
						// wczytajZPanelu opens its own.
						c.clearConnection();
				
						// Offered only after a successful login. Confirming clears the extra
						// Settings instances and reads device memory into the main settings.
						if( status )
							if( Main.yesNo( Lang.get("pk_login_to_panel_question"), Lang.get("pk_login_to_panel") ) )
							{
								wczytajZPanelu();
							}						
						
					} catch (CommunicationException e) {
						Main.exception(e);
						enableDisableButtons();
					}
					
				}
				else
				{
					// Logout path: restores the default text and colour, relabels for the current
					// mode, clears the login flag, then recomputes enablement.
					btnZaloguj.setText( Lang.get("pk_login") );
					btnZaloguj.setForeground( btnZalogujDefaultFg );
					setTexts( m.currentTryb );
					
					c.unlogin();					
					enableDisableButtons();
				}
				
				btnZaloguj.setEnabled(true);
			}
		};
		

		btnZaloguj.setEnabled(false);
		Thread t = new Thread( loginRunnable );
		t.start();
		
		
	}
	
	/**
	 * On a non-null file name the label shows it; a null result leaves the previous label.
	 */
	public void zapiszDoPliku() 
	{
		
		String fName = OptimaFileSaver.saveFile(this);
		
		if( fName != null )
			labelPlikKonfVal.setText( fName );
	}
	
	public void wczytajZPliku() throws SettingsException
	{
		
		String fName = OptimaFileReader.readFile(this);
		
		if( fName != null )
			labelPlikKonfVal.setText( fName );
	}
	
	/**
	 * Three paths. In system-programming mode it opens the panel-selection dialog for saving. With
	 * a login, after confirmation, it packs the settings into the eeprom buffers and writes to the
	 * master (mode 0) or the slave (modes 1 and 2). Otherwise it shows the unlogged alert.
	 */
	public void zapiszDoPanelu() {

		ConnectionManager c = ConnectionManager.getInstance();
		MasterSettings master = MasterSettings.getMasterInstance();
		Settings m = MasterSettings.getMainSettingsInstance();
		
		
		if( comboBoxPort.getSelectedIndex() == -1 )
		{
			Main.alert( Lang.get("wybierz_port"), Lang.get("err") );
			return;
		}
		
		if( master.isTrybProgSyst )
		{
			new WyborPaneli( true, comboBoxPort.getSelectedItem().toString() );
		}
		else if( c.isLogged() )
		{
			if( Main.yesNo( Lang.get("pk_msg_save_body"), Lang.get("pk_msg_save_head") ) )
			{
				// Both buffers are prepared before connecting, because either one may be written
				// depending on currentTryb.
				m.setEEPROM();
				m.setEEPROMslaveJednowejsciowy();
				
				try {
					c.createConnection( comboBoxPort.getSelectedItem().toString() );		
					
					if( master.currentTryb == 0 )
						c.writeMemoryMaster( m.eeprom, true );
					else if( master.currentTryb == 1 || master.currentTryb == 2 )
						c.writeMemorySlave( m.eeprom_sl );
					
				} catch( CommunicationException e ) {
					Main.exception(e);
				}
				
			}

		}
		else
		{
			
			Main.alert( Lang.get("unlogged") );
			
		}
		
	}
	
	/**
	 * Same three-way choice as zapiszDoPanelu, but for reading. The logged-in path asks for
	 * confirmation before calling wczytajZPanelu.
	 */
	private void wczytajZPaneluClick()
	{
		ConnectionManager c = ConnectionManager.getInstance();
		MasterSettings master = MasterSettings.getMasterInstance();
		
		if( comboBoxPort.getSelectedIndex() == -1 )
		{
			Main.alert( Lang.get("wybierz_port"), Lang.get("err") );
			return;
		}
		
		if( master.isTrybProgSyst )
		{
			new WyborPaneli( false, comboBoxPort.getSelectedItem().toString() );
		}
		else if( c.isLogged() )
		{
			if( Main.yesNo(Lang.get("pk_msg_read_body"), Lang.get("pk_msg_read_head") ) )
				wczytajZPanelu();
		}
		else
		{
			
			Main.alert( Lang.get("unlogged") );
			
		}
		
	}
	
	/**
	 * Precondition: a port is selected. Both callers check this before calling. The read goes to
	 * the master address in mode 0 and to the slave address in modes 1 and 2.
	 */
	private void wczytajZPanelu()
	{
		ConnectionManager c = ConnectionManager.getInstance();
		MasterSettings master = MasterSettings.getMasterInstance();
		
		Settings m = MasterSettings.getMainSettingsInstance();
		
		if( c.isLogged() )
		{	
			
			
			// Extra Settings instances are dropped before reading, so only the main instance is
			// left to receive the memory.
			Settings.clearInstances();
			
			try {
				c.createConnection( comboBoxPort.getSelectedItem().toString() );		
				
				if( master.currentTryb == 0 )
					c.readMemory( Frame.ADRES_MA765, m.eeprom, true );
				else if( master.currentTryb == 1 || master.currentTryb == 2 )
					c.readMemory( Frame.ADRES_SL255, m.eeprom_sl, true );
				
			} catch( CommunicationException e ) {
				Main.exception(e);
			}
		}
		else
		{
			
			Main.alert( Lang.get("unlogged") );
					
		}
	}
	
	/**
	 * A modal dialog that lists the panels reported by SystemProgramming, each with a checkbox. OK
	 * passes the checked panels to writeSystem or readSystem on the given port. Because the dialog
	 * is modal, the constructor blocks in setVisible until it closes.
	 */
	private static class WyborPaneli extends JDialog 
	{
		
		private static final long serialVersionUID = 2629437429033541542L;
		
		private static final int SZEROKOSC = 400;
		private static final int WYSOKOSC = 400;
		
		/**
		 * A static list shared by all dialog instances and rebuilt on each OK.
		 */
		public static List<SystemProgramming.ConnectedPanel> selected = new ArrayList<SystemProgramming.ConnectedPanel>();
		
		private SystemProgramming sp = SystemProgramming.getInstance();
		
		JTable tabela = new JTable();
		
		private List<SystemProgramming.ConnectedPanel> panels;
		
		private boolean isSaving;
		private String port;
		
		
		public WyborPaneli( boolean isSaving, String port )
		{
		
			Rectangle obszarEkranu = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			
			this.setIconImage( Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/elfon.png")) );
			
			this.setResizable(false);
			this.setModal(true);
			this.setAlwaysOnTop(true);
			
			this.isSaving = isSaving;
			this.port = port;
			
			setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
			// Centres the dialog in the usable screen area. For example, a 1920x1040 area gives
			// (1920-400)/2 = 760 and (1040-400)/2 = 320.
			setLocation( (obszarEkranu.width-SZEROKOSC)/2 , (obszarEkranu.height-WYSOKOSC)/2 );
			setSize( SZEROKOSC, WYSOKOSC );
			
			panels = sp.getConnectedPanels();
			
			// With no connected panels, the user is alerted and the constructor returns before
			// building content or showing the dialog.
			if( panels.size() <= 0 )
			{
				Main.alert( Lang.get("pk_brak_paneli"));
				return;
			}
			
			
			JPanel panel = new JPanel();
			panel.setLayout( new BorderLayout(10,10) );
			
			JLabel lblIndInfo = new JLabel( Lang.get("pk_wybierz_panele_system"), SwingConstants.CENTER );
			lblIndInfo.setFont( new Font("Tahoma", Font.PLAIN, 13) );
			lblIndInfo.setPreferredSize( new Dimension(300, 30) );
			panel.add(lblIndInfo, BorderLayout.PAGE_START );
			
			
			// Column 0 holds the row object, whose toString gives the label; column 1 holds the
			// checkbox state.
			Object[][] wiersze = new Object[ panels.size() ][2];
			
			
			// The shared row name is refreshed once before the rows are built, so every row uses
			// the current naming choice.
			TableWiersz.aktualizujNazwa();
			
			for( int i=0; i<panels.size(); i++ )
			{
				SystemProgramming.ConnectedPanel connPanel = panels.get(i);
				boolean isSelected = false;
				
				if( selected.contains( connPanel ) )
					isSelected=true;
				
				TableWiersz row = new TableWiersz( connPanel );
				
				wiersze[i][0] = row;
				wiersze[i][1] = isSelected;
			}
			
			String[] columnNames = { Lang.get("GlowneRFID.tbl_numer"), Lang.get("GlowneRFID.tbl_yn") } ;			
			
			// The model fixes the column classes, so JTable renders column 1 as a checkbox and
			// column 0 through toString. Only column 1 is editable.
			tabela.setModel( new DefaultTableModel( wiersze,columnNames )
			{
				private static final long serialVersionUID = 2043588207015443167L;

				Class<?>[] columnTypes = new Class<?>[] { TableWiersz.class, Boolean.class };

				@Override
				public Class<?> getColumnClass( int columnIndex )
				{
					return columnTypes[columnIndex];
				}

				boolean[] canEdit = new boolean [] { false, true };

				@Override
				public boolean isCellEditable( int rowIndex, int columnIndex )
				{
					return canEdit[columnIndex];
				}

			});
			
			tabela.setDoubleBuffered(true);
			tabela.setEnabled(true);
			tabela.setName("Tabela");
			
			tabela.getColumnModel().getColumn(0).setPreferredWidth(300);
			tabela.getColumnModel().getColumn(1).setPreferredWidth(40);
			tabela.getColumnModel().getColumn(0).setResizable(false);
			tabela.getColumnModel().getColumn(1).setResizable(false);
			
			JScrollPane tabelaScroll = new JScrollPane();
			tabelaScroll.setViewportView(tabela);
			
			JPanel panelTable = new JPanel();
			panelTable.setLayout(new BorderLayout());
			
			panelTable.add( tabela.getTableHeader(), BorderLayout.PAGE_START );
			panelTable.add(tabelaScroll, BorderLayout.CENTER);
			
			panel.add(panelTable, BorderLayout.CENTER);
			
			
			JPanel panelUnder = new JPanel();
			panelUnder.setLayout( new FlowLayout() );
			
			JButton zaznacz = new JButton( Lang.get("GlowneRFID.select_all") );
			zaznacz.addActionListener( (evt2) -> {
				zaznaczOdznaczClick( true );
			});
			panelUnder.add(zaznacz);
			JButton odznacz = new JButton( Lang.get("GlowneRFID.deselect_all") );
			odznacz.addActionListener( (evt2) -> {
				zaznaczOdznaczClick( false );
			});
			panelUnder.add(odznacz);
			
			JButton btnOK;
			
			if( isSaving )
				btnOK = new JButton(Lang.get("save"));
			else
				btnOK = new JButton(Lang.get("read"));
			
			btnOK.addActionListener( (evt2) -> {
				try {
					okClick();
				} catch (SettingsException e) {
					Main.exception(e);
				} catch( CommunicationException e2 ) {
					Main.exception(e2);
				}
			});
			
			panelUnder.add(btnOK);
			
			panel.add(panelUnder, BorderLayout.PAGE_END );
		
			
			this.add( panel );
			
			this.setTitle( Lang.get("pk_odczyt_zapis_system") );
			
			// pack replaces the earlier setSize with the content's preferred size.
			pack();
			
			// Checks every row by default, overwriting the initial state taken from selected.
			zaznaczOdznaczClick(true);
			
			// Blocks here until the modal dialog is closed.
			this.setVisible(true);
		}
		
		/**
		 * setValueAt on the table writes through to the model, so the checkboxes update at once.
		 */
		public void zaznaczOdznaczClick( boolean zaznaczone )
		{
			for( int i=0; i<panels.size(); i++ )
				tabela.setValueAt( zaznaczone, i, 1 );
		}
	
		/**
		 * Rebuilds selected from the checked rows in table order, clears the extra Settings
		 * instances, opens the port and runs the system write or read. dispose is reached only if
		 * none of these throws; on an exception the dialog stays open for another attempt.
		 */
		public void okClick() throws SettingsException, CommunicationException
		{
			
			
			selected.clear();
			
			for( int z=0; z<panels.size(); z++ )
			{
				TableWiersz row = (TableWiersz)tabela.getValueAt(z, 0);
				// The cast and unboxing rely on column 1 always holding a Boolean, which the
				// constructor and zaznaczOdznaczClick both store.
				boolean is_sel = (boolean)tabela.getValueAt(z, 1);
				
				if( is_sel )
					selected.add( row.getConnectedPanel() );				
			}
			
			
			Settings.clearInstances();
			ConnectionManager.getInstance().createConnection( this.port );
			
			if( isSaving )
				sp.writeSystem( selected );
			else
				sp.readSystem( selected );
			
			this.dispose();
		}
		
		public static class TableWiersz
		{
			
			public int adres, kanal;
			public byte ext_addr;
			public short numer;
			
			private SystemProgramming.ConnectedPanel connPanel = null;
			
			/**
			 * A label prefix shared by all non-master rows, set by aktualizujNazwa.
			 */
			private static String nazwa;
			
			public static void aktualizujNazwa()
			{
				String[] nazwy = { 
						Lang.get("name_budynek"), 
						Lang.get("name_blok"), 
						Lang.get("name_pietro"), 
						Lang.get("name_klatka") };
				
				try {
					
					// wyb2et_nazwa indexes the four names. An out-of-range index, or any other
					// exception, falls back to the number column label.
					nazwa = nazwy[ MasterSettings.getSettingsInstance().ustawieniaOgolne.wyb2et_nazwa ];
					
				} catch (Exception e) {
					nazwa = Lang.get("GlowneRFID.tbl_numer");
				}
				
			}
			
			public TableWiersz( SystemProgramming.ConnectedPanel conn )
			{
				adres = conn.adres;
				kanal = conn.kanal;
				ext_addr = conn.ext_addr;
				// Looks up the shown number by a flattened index of four channels per address. For
				// example, adres 3 and kanal 2 give 3*4+2 = 14.
				numer = MasterSettings.getSettingsInstance().tablicaOPH4.getNumByIndex(adres * 4 + kanal);
				
				connPanel = conn;
				
			}
			
			@Override
			public String toString()
			{
				String napis;
				
				// Master rows show only the channel, with a different label when ext_addr is not
				// OPH_EXT_ADDR_0. Other rows show the name, number, address and channel.
				if( adres == Frame.ADRES_OPH4_MASTER )
				{
					if( ext_addr == Frame.OPH_EXT_ADDR_0 )
						napis = Lang.get("pk_system_master") + " (" + Lang.get("GlowneRFID.kanal") + kanal + ")";
					else
						napis = Lang.get("pk_system_master_ext") + " (" + Lang.get("GlowneRFID.kanal") + kanal + ")";
				}
				else
				{
					napis = nazwa + " " + numer + Lang.get("GlowneRFID.adres") + adres + ", "
							+ Lang.get("GlowneRFID.kanal") + kanal + ")";
				}
				
				// Panels flagged isList get an extra bracketed suffix.
				if( connPanel.isList )
				{
					napis = napis+" ["+Lang.get("pk_system_lista")+"]";
				}
				
				return napis;
			}
			
			public SystemProgramming.ConnectedPanel getConnectedPanel()
			{
				return connPanel;
			}
		}
	}
	
	// Keeps the given component disabled for a few seconds.
	private class ProgSystWaiter implements Runnable
	{

		/**
		 * The component to lock; this panel passes the system-programming toggle.
		 */
		private JComponent comp;
		
		public ProgSystWaiter( JComponent comp )
		{
			this.comp = comp;
		}
		
		/**
		 * Runs on its own thread. Both enable changes are posted to the Swing event thread and the
		 * 4000 ms sleep happens off it, so the UI stays responsive. If the sleep is interrupted,
		 * the component is re-enabled immediately.
		 */
		@Override
		public void run()
		{
			SwingUtilities.invokeLater( () -> this.comp.setEnabled(false) );
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SwingUtilities.invokeLater( () -> this.comp.setEnabled(true) );
			
		}
		
	}
	
}
