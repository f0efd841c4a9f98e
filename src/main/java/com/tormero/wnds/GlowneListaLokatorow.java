/*
 * Swing panel that writes the locator list to a device over a port chosen in its combo.
 * btnZapiszDoListy prepares the list through Settings, opens the connection and writes it.
 * refreshPorts fills the port combo from WindowManager and runs both at construction and from its
 * own button.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class GlowneListaLokatorow extends JPanel {
	private static final long serialVersionUID = -7615243320807380994L;
	private final JComboBox<String> comboBoxPort = new JComboBox<String>();

	public GlowneListaLokatorow() {
		
		JLabel labelInfo = new JLabel(Lang.get("ll_info"));
		
		JButton btnZapiszDoListy = new JButton(Lang.get("ll_save"));
		btnZapiszDoListy.addActionListener(evt -> btnZapiszDoListy());
	
		JButton btnRefreshPorts = new JButton("Odśwież porty");
		btnRefreshPorts.addActionListener(evt -> refreshPorts());
		refreshPorts();
		
		JPanel panelLocList = new JPanel();
		panelLocList.setLayout(new BoxLayout(panelLocList, BoxLayout.LINE_AXIS));
		panelLocList.add(comboBoxPort);
		panelLocList.add(Box.createRigidArea(new Dimension(10, 10)));
		panelLocList.add(btnZapiszDoListy);
		panelLocList.add(Box.createRigidArea(new Dimension(20, 10)));
		panelLocList.add(btnRefreshPorts);
		
		JPanel grid = new JPanel();
		grid.setLayout(new GridLayout(2, 1, 15, 15));
		grid.add(labelInfo);
		grid.add(panelLocList);
		
		JPanel container = new JPanel();
		container.setLayout(new FlowLayout());
		container.setBorder(new EmptyBorder(20, 20, 20, 20));
		container.add(grid);
		
		setLayout(new BorderLayout());
		add(container, BorderLayout.BEFORE_LINE_BEGINS);
		add(Box.createHorizontalGlue());
	}
	
	/**
	 * Unlike the firmware panel, every nested component is set straight to e with no memory of
	 * earlier state, so enabled(true) also turns on components that were off before.
	 */
	public void enabled(boolean e) {
		Vector<Component> vec = new Vector<Component>();
		vec.addAll(WindowManager.getInstance().panelKomunikacji.getAllComponents(this));
		
		for (Component c : vec) {
			c.setEnabled(e);
		}
	}

	// sets selected index to -1, use when device list changed
	public void refreshPorts() {
		ArrayList<String> porty = WindowManager.getInstance().getPorts();
		
		comboBoxPort.removeAllItems();
		for (int i = 0; i < porty.size(); i++) {
			comboBoxPort.addItem(porty.get(i));
		}
		// After the rebuild no port is chosen; only ProgSystem mode preselects the current one.
		comboBoxPort.setSelectedIndex(-1);
		
		// select current port in ProgSystem mode
		if (MasterSettings.getMasterInstance().isTrybProgSyst) {
			String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
			if (currentPort != null) {
				comboBoxPort.setSelectedItem(currentPort);
			}
		}
	}
	
	public void btnZapiszDoListy() {
		Settings m = MasterSettings.getSettingsInstance();
		ConnectionManager c = ConnectionManager.getInstance();	
		
		// Runs before the port check, so the EEPROM list is prepared even when saving stops for
		// lack of a port.
		m.setEEPROMloclist();
		
		if (comboBoxPort.getSelectedIndex() == -1) {
			Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
			return;
		}
		
		try {
			// Connecting and writing share one try, so a failure in either is reported through
			// Main.exception.
			c.createConnection(comboBoxPort.getSelectedItem().toString());
			c.writeMemoryLocList(m.eeprom_ll);	
		} catch (CommunicationException e) {
			Main.exception(e);
		}
	}
}
