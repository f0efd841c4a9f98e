package com.tormero.wnds;

import com.tormero.connection.Frame;
import com.tormero.connection.RFIDKeys;
import com.tormero.exceptions.CommunicationException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.RFIDdev;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaIndywidualne;
import com.tormero.settings.master.UstawieniaSerwisowe;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerListModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class DialogTrybCzytnika extends javax.swing.JDialog implements ActionListener
{	
	private static final long  serialVersionUID   = -4245982458829248830L;
	private final JTable       tabela             = new JTable();
	private final JButton      btn                = new JButton();
	private final JSpinner     spinnerNrUnif      = new JSpinner();
	private final JComboBox<String> comboBoxPort       = new JComboBox<String>();
	private final JComboBox<TrybCzytnikaDevice> comboBoxDevice     = new JComboBox<TrybCzytnikaDevice>();
    private final JLabel       lblWolneKlucze     = new JLabel();
    
    private final int adrOph4;
    /**
     * Written by the spinner listener on the event thread and read by the reading thread, so each
     * stored key goes to the unifon selected at that moment.
     */
    private volatile int adrUnif;
    /**
     * Keeps the unifon the dialog was opened for; the final refresh of the individual settings
     * window uses this, not the spinner value.
     */
    private final int startAdrUnif;
    private final List<Integer> unifonNumbers;
    private final TrybCzytnikaTarget target;
    private final boolean isTrybProgSyst;
    private KeysInFly keysInFly;
    private Thread thKeysInFly;
    
	public DialogTrybCzytnika(TrybCzytnikaTarget target, boolean isTrybProgSyst)
	{
		this(target, -1, -1, Collections.<Integer>emptyList(), isTrybProgSyst);
	}
    
    public DialogTrybCzytnika(TrybCzytnikaTarget target, int adrOph4, int adrUnif, List<Integer> unifonNumbers, boolean isTrybProgSyst)
    {
    	this.adrOph4 = adrOph4;
    	this.adrUnif = adrUnif;
    	startAdrUnif = this.adrUnif;
    	this.target  = target;
    	this.unifonNumbers = unifonNumbers;
    	this.isTrybProgSyst = isTrybProgSyst;
    	
    	// The spinner gets a model only for a real unifon address; SpinnerListModel.setValue
    	// throws IllegalArgumentException when adrUnif is not in unifonNumbers.
    	if(adrUnif > -1)
    	{
    		SpinnerListModel spinnerModel = new SpinnerListModel(unifonNumbers);
        	spinnerNrUnif.setModel(spinnerModel);
        	spinnerModel.setValue(adrUnif);
        	spinnerModel.addChangeListener(val -> {
				this.adrUnif = (Integer) spinnerModel.getValue();
				aktualizujLblWolneKlucze();
			});
    	}
    	
    	createGui();
		pack();
		// The dialog is modal, so this call, and the constructor, return only after the dialog is
		// disposed.
		setVisible(true);
    }
    
    
    private void createGui()
    {
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
		setTitle(Lang.get("dlg_czyt_tryb"));
		setAlwaysOnTop(true);
		setSize(480,520);
		setLocation(20,20);
		setModal(true);
		setResizable(true);
		
		JLabel lblTrybCzytnika = new JLabel(Lang.get("dlg_czyt_tryb"));
	    JPanel panelLblTrybCzytnika = new JPanel(new GridLayout(1,1));
	    panelLblTrybCzytnika.add(lblTrybCzytnika);
	    
	    JLabel lblInfo = new JLabel();
	    if(target == TrybCzytnikaTarget.RF_DEV)
	    	lblInfo.setText( Lang.get("dlg_czyt_info_czyt"));
	    else
	    	lblInfo.setText( Lang.get("dlg_czyt_info"));
	    JPanel panelLblInfo = new JPanel(new GridLayout(1,1));
	    panelLblInfo.add(lblInfo);
	    
		//<editor-fold defaultstate="collapsed" desc=" <TABELA> ">
		tabela.setModel(new javax.swing.table.DefaultTableModel(
				new Object [][] {
				},
				new String [] {
						Lang.get("dlg_czyt_l_p"),
						Lang.get("dlg_czyt_kl_rf"),
						Lang.get("dlg_czyt_kl_rf_dec"),
						Lang.get("dlg_czyt_nrunif")
				}
				)
		{
			private static final long serialVersionUID = 1L;
			// All cells are read-only; the number column is declared as Integer but rows put a
			// String there.
			Class[] types = new Class [] { java.lang.String.class, java.lang.String.class, java.lang.String.class , Integer.class};
			boolean[] canEdit = new boolean [] { false, false, false , false};
			
			public Class getColumnClass(int columnIndex) { return types [columnIndex]; }
			public boolean isCellEditable(int rowIndex, int columnIndex) { return canEdit [columnIndex]; }
		});
		
		if (tabela.getColumnModel().getColumnCount() > 0)
		{
			tabela.getColumnModel().getColumn(0).setMinWidth(5);
			tabela.getColumnModel().getColumn(0).setPreferredWidth(5);
			tabela.getColumnModel().getColumn(1).setPreferredWidth(100);
			tabela.getColumnModel().getColumn(2).setPreferredWidth(100);
			tabela.getColumnModel().getColumn(3).setPreferredWidth(80);
			
			// The column is removed only from the view; the model keeps four columns and rows fill
			// the first three.
			if(adrUnif == -1)
				tabela.getColumnModel().removeColumn(tabela.getColumnModel().getColumn(3));
		}
		
		JScrollPane scrollTabela = new JScrollPane();
		scrollTabela.setViewportView(tabela);
		
		//</editor-fold>		
		
		JPanel tabelaPanel = new JPanel();
		tabelaPanel.setLayout(new BoxLayout(tabelaPanel, BoxLayout.LINE_AXIS));
		tabelaPanel.add(scrollTabela);
		tabelaPanel.add(Box.createRigidArea(new Dimension(40, 5)));
		
		aktualizujLblWolneKlucze();
	    JPanel panelLblWolneKlucze = new JPanel(new GridLayout(1,1));
	    panelLblWolneKlucze.add(lblWolneKlucze);
		
		JButton btnRefreshPorts = new JButton("Odśwież porty");
		btnRefreshPorts.addActionListener(evt -> {
			refreshPorts();
		});
		// Filled before the listener is added, so the initial button state is set once further
		// down.
		refreshPorts();
		comboBoxPort.addActionListener(this);
		
		
		
		for(TrybCzytnikaDevice item : TrybCzytnikaDevice.getForTarget(target, isTrybProgSyst))
			comboBoxDevice.addItem(item);
		
		// Registered before the default selection below, so that selection already runs
		// actionPerformed.
		comboBoxDevice.addActionListener(this);
		
        
        MasterSettings master = MasterSettings.getMasterInstance();
        
        // A device missing from the list for this target is ignored by setSelectedItem and leaves
        // the first entry selected.
        if(master.isTrybProgSyst)
        	comboBoxDevice.setSelectedItem(TrybCzytnikaDevice.CZYTNIK_RFID_BIURKOWY);
        else if(target == TrybCzytnikaTarget.RF_DEV)
        	comboBoxDevice.setSelectedItem(TrybCzytnikaDevice.CZYTNIK_RFID);
        else
        {
        	//Jeżeli aktualny tryb to tryb 1 bądź 2 to ustaw domyślnie SL255 w przeciwnym wypadku MA765 - inicjacja
        	if (master.currentTryb == 1 || master.currentTryb == 2) 
            	comboBoxDevice.setSelectedItem(TrybCzytnikaDevice.SL255);
	        else
	        	comboBoxDevice.setSelectedItem(TrybCzytnikaDevice.MA765);
        }
        
        JPanel panelWybor = new JPanel();
        panelWybor.setLayout(new GridLayout(4, 2, 5, 5));
        
        // Empty labels keep the 4x2 grid in the same rows when there is no unifon to choose.
        if(unifonNumbers.size() > 0)
        	{	panelWybor.add(new JLabel(Lang.get("dlg_czyt_lbl_select_unifnr")));
        		panelWybor.add(spinnerNrUnif);
        	}
        else
    	{	panelWybor.add(new JLabel());
    		panelWybor.add(new JLabel());
    	}
        
        panelWybor.add(new JLabel(Lang.get("dlg_czyt_lbl_port")));
        panelWybor.add(comboBoxPort);
        panelWybor.add(new JPanel());
        panelWybor.add(btnRefreshPorts);
        panelWybor.add(new JLabel(Lang.get("dlg_czyt_lbl_dev")));
        panelWybor.add(comboBoxDevice);        
        
        
        btn.setText(Lang.get("dlg_czyt_btn_run"));
        // Reading needs both a port and a device; actionPerformed keeps this rule up to date after
        // every combo change.
        btn.setEnabled(comboBoxPort.getSelectedItem() != null && comboBoxDevice.getSelectedItem() != null);
		btn.addActionListener(evt -> {
			buttonClick();
		});
		
        JPanel panelBtn = new JPanel(new GridLayout(1,1));
        panelBtn.add(btn);
        
        JPanel panelCaly  = new JPanel();
		panelCaly.setLayout(new BoxLayout(panelCaly, javax.swing.BoxLayout.PAGE_AXIS));
		
		
        panelCaly.add(Box.createRigidArea(new Dimension(5, 5))); 
        
		
        panelCaly.add(panelLblTrybCzytnika); 
        
        panelCaly.add(Box.createRigidArea(new Dimension(5, 5))); 
        
		panelCaly.add(new JSeparator());

        panelCaly.add(Box.createRigidArea(new Dimension(5, 5))); 
        
        
		panelCaly.add(panelLblInfo);
		
		panelCaly.add(Box.createRigidArea(new Dimension(10, 10)));
		
		panelCaly.add(tabelaPanel);
		
		panelCaly.add(Box.createRigidArea(new Dimension(7, 7)));
		
		panelCaly.add(panelLblWolneKlucze);
        
		panelCaly.add(Box.createRigidArea(new Dimension(12, 12)));
		
		
        panelCaly.add(panelWybor);
        
        
        panelCaly.add(Box.createRigidArea(new Dimension(5, 5)));
        
        
        
		panelCaly.add(panelBtn);
		
        panelCaly.add(Box.createRigidArea(new Dimension(5, 5)));
		
	     
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.LINE_AXIS));
			
        add(Box.createRigidArea(new Dimension(5, 5)));
		add(panelCaly);
        add(Box.createRigidArea(new Dimension(5, 5)));
    }
    	    
    protected void refreshPorts()
	{
    	ArrayList<String> porty = WindowManager.getInstance().getPorts();
		// Once the listener is registered, clearing the list fires it and disables the button
		// until a port is chosen again.
		comboBoxPort.removeAllItems();
		
    	for(int i = 0 ; i<porty.size(); i++)
    		comboBoxPort.addItem(porty.get(i));
    	// No port is preselected, so the user must pick one, except in system programming mode,
    	// where the port chosen in the communication panel is used when there is one.
    	comboBoxPort.setSelectedIndex(-1);
    	
    	if(MasterSettings.getMasterInstance().isTrybProgSyst)
    	{
    		String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
    		if(currentPort != null)
    			comboBoxPort.setSelectedItem(currentPort);
    	}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String port = null;
		TrybCzytnikaDevice device = null;
		
		if (comboBoxPort.getSelectedItem() != null)
			port = comboBoxPort.getSelectedItem().toString();
		if (comboBoxDevice.getSelectedItem() != null)
			device = (TrybCzytnikaDevice) comboBoxDevice.getSelectedItem();
		
		if (port != null && device != null)
			btn.setEnabled(true);
		else
			btn.setEnabled(false);
	}
	
	private void buttonClick()
	{
		Settings m = MasterSettings.getSettingsInstance();
		
		// The button text is the dialog state: run starts reading, stop switches the text to the
		// finish label, and the finish label refreshes the owner window and closes.
		if(btn.getText().equals( Lang.get("dlg_czyt_btn_run") ) )
		{
			int toRead = getKeysToRead();
			
			// A full target never starts reading.
			if(toRead == 0)
			{
				Main.alert("Brak miejsc na klucze RF!");
				return;
			}
			
			// While the reading thread runs, the window cannot be closed; it ends only through the
			// button, and the finally block in run resets the text.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			btn.setText( Lang.get("dlg_czyt_btn_stop"));
			
			tabela.removeAll();
			TrybCzytnikaDevice device = (TrybCzytnikaDevice) comboBoxDevice.getSelectedItem();
			keysInFly = new KeysInFly(device.getAdres(), comboBoxPort.getSelectedItem().toString(), target);
			thKeysInFly = new Thread( keysInFly );
			thKeysInFly.start();
		}
		else if(btn.getText().equals( Lang.get("dlg_czyt_btn_stop") ) )
		{
			btn.setText( Lang.get("zakoncz") );
		}
		else
		{
			if(target == TrybCzytnikaTarget.RF_OGOLNE)
				WindowManager.getInstance().ustawieniaOgolne.aktualizuj_ogolne_rf();
			else if(target == TrybCzytnikaTarget.RF_DEV)
				WindowManager.getInstance().glowneRFID.aktualizujIlosc();
			else if(target == TrybCzytnikaTarget.RF_SERWISOWE)
				WindowManager.getInstance().ustawieniaOgolne.aktualizuj_serwis_rf();
			else 
				WindowManager.getInstance().getOknoOPH4func().aktualizuj_rf( m.ustawieniaIndywidualne.getByUnif((byte) adrOph4, (byte) startAdrUnif) );
			dispose();
		}
		
		tabela.updateUI();
	}
	
	private void aktualizujLblWolneKlucze()
	{
		lblWolneKlucze.setText( Lang.get("dlg_czyt_lbl_ilosc1") + " "  + getKeysToRead() + " " + Lang.get("dlg_czyt_lbl_ilosc2") );
	}
	
	/**
	 * Free key slots for the target: capacity minus keys already stored, e.g. capacity 10 with 7
	 * stored gives 3. Zero means the target is full.
	 */
	private int getKeysToRead()
	{
		Settings m = MasterSettings.getSettingsInstance();
		int toRead = 0;
		
		if(target == TrybCzytnikaTarget.RF_OGOLNE)
			toRead = m.ustawieniaOgolne.getMaxRfForCurrentTryb() - m.ustawieniaOgolne.iloscRF();
		else if(target == TrybCzytnikaTarget.RF_DEV)
		 	toRead = RFIDdev.MAX_RF - m.rfiddev.ilosc();
		else if(target == TrybCzytnikaTarget.RF_SERWISOWE)
			toRead = UstawieniaSerwisowe.ILOSC_RF - m.ustawieniaSerwisowe.iloscRF();
		else
		{
			UstawieniaIndywidualne.UstIndywidualne u = m.ustawieniaIndywidualne.getByUnif((byte)adrOph4, (byte)adrUnif);		
			toRead = UstawieniaIndywidualne.UstIndywidualne.MAX_ILOSC_RF - u.iloscRF();
		}
		
		return toRead;
	}
	
	/**
	 * Background reader: reads keys one at a time until the target is full or the user stops, then
	 * stores them and refreshes the table.
	 */
	private class KeysInFly implements Runnable
	{
		private RFIDKeys rf;
		/**
		 * Settings are fetched once when reading starts and used for the whole run.
		 */
		private Settings m = MasterSettings.getSettingsInstance();
		private byte adres;
		private TrybCzytnikaTarget target;
		private List<Integer> indexes = new ArrayList<>();
		
		KeysInFly(byte adres, String port, TrybCzytnikaTarget target)
		{
			this.adres  = adres;
			this.target = target;
			
			rf = new RFIDKeys(port);
		}
		
		private void startReading() throws CommunicationException
		{
			rf.startKeysInFly(adres);
		}
		
		private void stopReading() throws CommunicationException
		{
			// The autonomous reader gets two stop commands with false and then one with true;
			// every other device gets a single stop with true.
			if(adres == Frame.ADRES_RFID_DEV)
			{
				rf.stopKeysInFly(adres, false);
				rf.stopKeysInFly(adres, false);
				rf.stopKeysInFly(adres, true);
			}
			else
				rf.stopKeysInFly(adres, true);
		}
		
		@Override
		public void run()
		{
			try
			{
				startReading();
				int emptyKeys = getKeysToRead();
				int readedKeys = 0;
				
				
				while( emptyKeys > 0 )
				{
					// Recomputed before every read, so the loop ends as soon as the target fills
					// up.
					emptyKeys = getKeysToRead();
					if(emptyKeys == 0)
						break;
					
					byte[] key = null;
					KeyExistsWhere where = null;
					
					int whereAddr    = -1;
					int whereChannel = -1;
					SwingUtilities.invokeLater(() -> aktualizujLblWolneKlucze());
					// Polls the reader until a key arrives or the button leaves the stop state;
					// clicking stop ends both this loop and the outer one.
					while(key == null && btn.getText().equals(Lang.get("dlg_czyt_btn_stop")))
						key = rf.readSingleKey(adres, (short) (readedKeys+1) );
					
					// Stop was clicked while waiting, so no key is processed.
					if(!btn.getText().equals(Lang.get("dlg_czyt_btn_stop")))
						break;
					
					//Sprawdzamy, czy odczytany klucz już istnieje
					if(target != TrybCzytnikaTarget.RF_DEV)
					{
						for(int i=0; i < m.ustawieniaIndywidualne.ilosc(); i++)
						{
							UstawieniaIndywidualne.UstIndywidualne u = m.ustawieniaIndywidualne.get( (short) i);
							if( u.keyRFexists(key) )
							{
								where = KeyExistsWhere.EXISTS_INDYWIDUALNE;
								whereAddr    = u.getAdrOPH4();
								whereChannel = u.getChannel();
								break;
							}
						}
						// Checks run in order and later matches overwrite earlier ones, so service
						// keys win over general, and general over individual, in the message
						// shown.
						if( m.ustawieniaOgolne.keyRFexists(key) )
							where = KeyExistsWhere.EXISTS_OGOLNE;
						
						if( m.ustawieniaSerwisowe.keyRFexists(key) )
							where = KeyExistsWhere.EXISTS_SERWISOWE;
					}
					else if(target == TrybCzytnikaTarget.RF_DEV)
					{
						if(m.rfiddev.exists(key))
							where = KeyExistsWhere.EXISTS_RF_DEV;
					}
					
					
					
					// A key found anywhere is reported and not stored.
					if( where != null )
					{
						if(where == KeyExistsWhere.EXISTS_SERWISOWE)
							Main.alert("Podany klucz już istnieje w kluczach serwisowych!");
						else if(where == KeyExistsWhere.EXISTS_OGOLNE)
							Main.alert("Podany klucz już istnieje w ustawieniach ogólnych!");
						else if(where == KeyExistsWhere.EXISTS_INDYWIDUALNE)
							Main.alert("Podany klucz już istnieje w ustawieniach indywidualnych! Adres " + whereAddr + ", kanał " + whereChannel);
						else if(where == KeyExistsWhere.EXISTS_RF_DEV)
							Main.alert("Podany klucz już istnieje w autonomicznym czytniku RFID!");
					}
					else
					{
						try 
						{
							if(target == TrybCzytnikaTarget.RF_OGOLNE)
								m.ustawieniaOgolne.addKluczRF(key);
							else if(target == TrybCzytnikaTarget.RF_SERWISOWE)
								m.ustawieniaSerwisowe.addKluczRF(key);
							else if(target == TrybCzytnikaTarget.RF_DEV)
							{
								int ind = m.rfiddev.add(key);
								// Remembers the slots filled in this session so the table for the
								// autonomous reader shows only those keys.
								indexes.add(ind);
							}
							else
								m.ustawieniaIndywidualne.getByUnif((byte)adrOph4, (byte) adrUnif).addKluczRF(key);
							
							readedKeys++;
						}
						catch (SettingsException e) 
						{
							Main.exception(e);
						}
					}
					
					// The table is rebuilt on the event thread; for the other targets it lists
					// every non-empty stored slot, numbered from 1 without gaps.
					SwingUtilities.invokeLater(() -> {
						DefaultTableModel model = (DefaultTableModel) tabela.getModel();
						while( model.getRowCount() > 0)
				    		model.removeRow(0);
					
						int keynum = 1;					
						if(target != TrybCzytnikaTarget.RF_DEV)
						{
							int keysToShown = 0;
							if(target == TrybCzytnikaTarget.RF_OGOLNE)
								keysToShown = m.ustawieniaOgolne.getMaxRfForCurrentTryb();
							else if(target == TrybCzytnikaTarget.RF_INDYWIDUALNE)
								keysToShown = UstawieniaIndywidualne.UstIndywidualne.MAX_ILOSC_RF;
							else if(target == TrybCzytnikaTarget.RF_SERWISOWE)
								keysToShown = UstawieniaSerwisowe.ILOSC_RF;
						
							for(int i=0; i<keysToShown; i++)
							{
								String key_str;
								String key_decimal;
								if(target == TrybCzytnikaTarget.RF_OGOLNE)
								{
									key_str = m.ustawieniaOgolne.getKluczRFasStr(i);
									key_decimal = m.ustawieniaOgolne.getKluczRFdecStr(i);
								}
								else if(target == TrybCzytnikaTarget.RF_SERWISOWE)
								{
									key_str = m.ustawieniaSerwisowe.getKluczRFasStr(i);
									key_decimal = m.ustawieniaSerwisowe.getKluczRFdecStr(i);
								}
								else
								{
									key_str = m.ustawieniaIndywidualne.getByUnif((byte)adrOph4, (byte) adrUnif).getKluczRFasStr(i);
									key_decimal = m.ustawieniaIndywidualne.getByUnif((byte)adrOph4, (byte) adrUnif).getKluczRFdecStr(i);
								}
							
								if( ! (key_str.equals("")) )
									model.addRow(new Object[] { Integer.toString(keynum), key_str, key_decimal });
								else
									continue;
								keynum++;
							}
						}
						else if(target == TrybCzytnikaTarget.RF_DEV)
						{
							for(int i = 0; i < indexes.size(); i++)
							{
								int ind = indexes.get(i);
								String key_str = m.rfiddev.getKeyAsStr(ind);
								String key_decimal = m.rfiddev.getKluczRFdecStr(ind);
							
								// Slots reading as empty or "P" are left out and do not take a
								// number.
								if( ! (key_str.equals("")) && !(key_str.equals("P")) )
									model.addRow(new Object[] { Integer.toString(keynum), key_str, key_decimal });
								else
									continue;
								keynum++;
							}
						}
					});
					
					emptyKeys = getKeysToRead();
				}
				
				try
				{
					// The stop command in finally is sent only after this 1.5 s pause.
					Thread.sleep(1500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}			
			}
			catch(CommunicationException e )
			{
				Main.exception(e);
				blad("CommunicationException w DialogTrybCzytnika, STACK TRACE:", e);
			}
			catch (NullPointerException e)
			{
				Main.alert( Lang.get("dlg_czyt_brak_portu") );
				blad("NullPointerException w DialogTrybCzytnika, STACK TRACE:", e);
			}
			finally
			{
				try
				{
					stopReading();
				} catch (CommunicationException e) {
					Main.alert( Lang.get("dlg_czyt_err_after"), Lang.get("err"));
					blad("CommunicationException w DialogTrybCzytnika(finally), STACK TRACE:", e);
				}
				catch (NullPointerException e) {
					Main.alert( Lang.get("dlg_czyt_err_after"), Lang.get("err"));
					blad("NullPointerException w DialogTrybCzytnika(finally), STACK TRACE:", e);
				}
				SwingUtilities.invokeLater(() -> btn.setText( Lang.get("zakoncz") ));
			}
		}
		
		private void blad(String s, Exception e)
		{
			StringWriter errors = new StringWriter();
			e.printStackTrace( new PrintWriter(errors));
			Main.debug(s + " " + errors.toString());
		}
	}
	
	/**
	 * Reader devices offered in the combo box; the name is the shown label and the address selects
	 * the device in frames.
	 */
	private static enum TrybCzytnikaDevice
	{
		MA765("MA765", Frame.ADRES_MA765),
		SL255("(SL)255", Frame.ADRES_SL255),
		CZYTNIK_RFID(Lang.get("dlg_czyt_autonomiczny"), Frame.ADRES_RFID_DEV),
		CZYTNIK_RFID_BIURKOWY(Lang.get("dlg_czyt_biurkowy"), Frame.ADRES_RFID_BIURKOWY);
		
		private final String name;
		private final byte adres;
		
		TrybCzytnikaDevice(String name, byte adres)
		{
			this.name  = name;
			this.adres = adres;
		}

		byte getAdres()
		{
			return adres;
		}

		@Override
		public String toString()
		{
			return name;
		}
		
		/**
		 * System programming mode offers only the desk reader; the autonomous reader target has no
		 * MA765 or SL255, and service keys have no autonomous reader.
		 */
		static List<TrybCzytnikaDevice> getForTarget(TrybCzytnikaTarget target, boolean isTrybProgSyst)
		{
			List<TrybCzytnikaDevice> ret = new ArrayList<>();
			if(isTrybProgSyst)
				ret.add(CZYTNIK_RFID_BIURKOWY);
			else
			{
				if(target == TrybCzytnikaTarget.RF_OGOLNE || target == TrybCzytnikaTarget.RF_INDYWIDUALNE)
				{
					ret.add(MA765);
					ret.add(SL255);
					ret.add(CZYTNIK_RFID);
					ret.add(CZYTNIK_RFID_BIURKOWY);
				}
				else if(target == TrybCzytnikaTarget.RF_DEV)
				{
					ret.add(CZYTNIK_RFID);
					ret.add(CZYTNIK_RFID_BIURKOWY);
				}
				else if(target == TrybCzytnikaTarget.RF_SERWISOWE)
				{
					ret.add(MA765);
					ret.add(SL255);
					ret.add(CZYTNIK_RFID_BIURKOWY);
				}
			}
			return ret;
		}
	}

	public static enum TrybCzytnikaTarget
	{
		RF_SERWISOWE,
		RF_OGOLNE,
		RF_INDYWIDUALNE,
		RF_DEV
	}
	
	public static enum KeyExistsWhere
	{
		EXISTS_SERWISOWE,
		EXISTS_OGOLNE,
		EXISTS_INDYWIDUALNE,
		EXISTS_RF_DEV
	}
}
