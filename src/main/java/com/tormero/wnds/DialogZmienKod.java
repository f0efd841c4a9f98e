/*
 * Shows a modal dialog that changes a device's numeric access code on a given port and address.
 * One constructor targets a plain device and sets the OPH4 fields to -1. The other targets an OPH4
 * module and channel, and the change is then wrapped in a redirect to that module and a closing
 * redirect afterwards. Clicking change disables all controls and runs validation and communication
 * on a new thread. Validation failures and CommunicationException re-enable the controls through
 * the event thread; success disposes the dialog.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DialogZmienKod extends JDialog {
	private static final long serialVersionUID = -7108660553576038146L;

	private final JPanel panelMain = new JPanel();
	private final JLabel lblInfo = new JLabel();
	private final JLabel lblStatus = new JLabel(); //Informacja o trwającej zmianie kodu
	private final JButton btnZmien= new JButton();
	private final JButton btnKoniec = new JButton();
	private final JPasswordField oldCode = new 	JPasswordField();
	private final JPasswordField newCode = new JPasswordField();
	private final JPasswordField newCodeRepeat = new JPasswordField();
	private final String port;
	/**
	 * Device address passed to changeCode.
	 */
	private final byte adres;
	
	/**
	 * The value -1 marks the plain-device constructor; btnZmienClick tests only oph4_adr against
	 * -1 to decide whether to redirect.
	 */
	private final int oph4_adr;
	private final byte oph4_ext_addr;
	private final int oph4_ch;
	
	//Konstruktor dla OPH
	public DialogZmienKod(String port, byte adres) {
		this.port = port;
		this.adres = adres;
		oph4_adr = -1;
		oph4_ext_addr = -1;
		oph4_ch = -1;
		lblInfo.setText(Lang.get("dlg_zmienkod_lbl1"));
		createGUI();
	}
	
	//Konstruktor dla OPH4
	public DialogZmienKod(String port, byte adres, int oph4_adr, byte oph4_ext_addr, int oph4_ch) {
		super();
		this.port = port;
		this.adres = adres;
		this.oph4_adr = oph4_adr;
		this.oph4_ext_addr = oph4_ext_addr;
		this.oph4_ch = oph4_ch;
		
		String lbl = Lang.get("dlg_zmienkod_lbl2") + " (" + Lang.get("adres") + ": " + oph4_adr;
		if(oph4_adr==Frame.ADRES_OPH4_MASTER)
			lbl += "_"+oph4_ext_addr;
		lbl +=  " , " + Lang.get("kanal") + ": " + oph4_ch + ")";
		lblInfo.setText(lbl);

		createGUI();
	}
	


	//==============================================================================================
	
	
	private void createGUI() {
		// ---- main window ----
		this.setLocationRelativeTo(null);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
		this.setTitle(Lang.get("dlg_zmienkod_title"));
		this.setMinimumSize(new Dimension(328, 190));
		this.setModal(true);
		this.setAlwaysOnTop(true);
		this.setResizable(false);
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		
		// btn zmien
		btnZmien.setText(Lang.get("dlg_zmienkod_btn_zmien"));
		// Controls are disabled before the thread starts, so a second click cannot launch a
		// parallel change; the work runs off the event thread because connecting blocks.
		btnZmien.addActionListener(evt ->{	
			this.enabled(false);
			lblStatus.setText(Lang.get("dlg_zmienkod_wait"));
			Runnable changer = new Runnable() {
				public void run() {
					try {
						btnZmienClick();
					} catch(CommunicationException e) {
						Main.exception(e);
						// This runs on the worker thread, so UI changes are queued on the event
						// thread.
						SwingUtilities.invokeLater(() -> { enabled(true); lblStatus.setText(""); });
					}
				}
			};
			Thread t = new Thread(changer);
			t.start();
		});

		// btn koniec
		btnKoniec.setText(Lang.get("cancel"));
		btnKoniec.addActionListener(evt -> btnKoniecClick());
		
		// ---- panels ----
		JPanel panelOldCode = new JPanel();
		panelOldCode.setLayout(new BoxLayout(panelOldCode, BoxLayout.X_AXIS));
		panelOldCode.add(new JLabel(Lang.get("dlg_zmienkod_old_code")));
		panelOldCode.add(oldCode);
		
		JPanel panelNewCode = new JPanel();
		panelNewCode.setLayout(new BoxLayout(panelNewCode, BoxLayout.X_AXIS));
		panelNewCode.add(new JLabel(Lang.get("dlg_zmienkod_new_code")));
		panelNewCode.add(newCode);
		
		JPanel panelNewCodeRepeat = new JPanel();
		panelNewCodeRepeat.setLayout(new BoxLayout(panelNewCodeRepeat, BoxLayout.X_AXIS));
		panelNewCodeRepeat.add(new JLabel(Lang.get("dlg_zmienkod_new_code_repeat")));
		panelNewCodeRepeat.add(newCodeRepeat);
		
		JPanel panelBtn = new JPanel();
		panelBtn.setLayout(new BoxLayout(panelBtn, BoxLayout.X_AXIS));
		panelBtn.add(btnZmien);
		panelBtn.add(Box.createHorizontalGlue());
		panelBtn.add(btnKoniec);

		panelMain.setLayout(new GridLayout(0,1,5,5));
		panelMain.setBorder(new EmptyBorder(8, 8, 0, 8));
		panelMain.add(lblInfo);
		panelMain.add(panelOldCode);
		panelMain.add(panelNewCode);
		panelMain.add(panelNewCodeRepeat);
		panelMain.add(lblStatus);
		panelMain.add(panelBtn);
		add(panelMain);

		// Modal, so this call blocks the constructor until the dialog is disposed.
		setVisible(true);
		this.pack();
	}
	
	//==============================================================================================
	
	private void btnZmienClick() throws CommunicationException {
		char[] oldPassCh = oldCode.getPassword();
		char[] newPassCh = newCode.getPassword();
		String oldPass = new String(oldPassCh);
		String newPass = new String(newPassCh);
		
		if ((oldPass.trim().length() != 0) && (newPass.trim().length() != 0)) {
			int oldPassInt=0;
			int newPassInt=0;
			try {
				oldPassInt = Integer.parseInt(oldPass);
				newPassInt = Integer.parseInt(newPass);	
			} catch (Exception e) {
				Main.alert(Lang.get("pk_kod_nan"), Lang.get("err"));
				SwingUtilities.invokeLater(() -> { enabled(true); lblStatus.setText(""); });
				return;
			}
			// Compared as text after parsing, so "0012" and "12" count as different even though
			// both parse to 12.
			if (!newPass.equals(new String(newCodeRepeat.getPassword()))) {
				Main.alert(Lang.get("dlg_zmienkod_rozne"), Lang.get("err"));
				SwingUtilities.invokeLater(() -> { enabled(true); lblStatus.setText(""); });
				return;
			}
			
			ConnectionManager c = ConnectionManager.getInstance();
			// If createConnection throws, the try below is never entered; the exception goes to
			// the listener, which reports it and re-enables the controls.
			c.createConnection(port);
			try {
				//dla OPH4 przekierowanie na wskazany moduł i kanał
				if(oph4_adr!=-1) {
					c.redirectOPH(oph4_adr, oph4_ext_addr, oph4_ch);
					// 200 ms pause between the redirect and the code change sent through it.
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
				}
				c.changeCode(adres, oldPassInt, newPassInt);
			} finally {
				//także po błędzie: zamknięcie przekierowania i zwolnienie portu
				try {
					if(oph4_adr!=-1) {
						try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
						c.redirectOPH(oph4_adr, oph4_ext_addr, -1);
					}
				} finally {
					// Inner finally: clearConnection runs even if the closing redirect throws, for
					// every outcome once the connection was created.
					c.clearConnection();
				}
			}
			// Reached only if changeCode and the cleanup finished without an exception.
			dispose();
		} else {
			Main.alert(Lang.get("dlg_zmienkod_empty_code"));
			SwingUtilities.invokeLater(() -> { enabled(true); lblStatus.setText(""); });
		}
	}
	
	private void btnKoniecClick() {
		dispose();
	}
	
    /**
     * Depth-first, each parent before its children. Every Swing component is a Container, so
     * buttons and password fields are descended into as well.
     */
    public List<Component> getAllComponents(final Container c) {
        Component[] comps = c.getComponents();
        List<Component> compList = new ArrayList<>();
        for (Component comp: comps) {
            compList.add(comp);
            if (comp instanceof Container)
                compList.addAll(getAllComponents((Container) comp));
        }
        return compList;
    }
	
	/**
	 * Covers every component below panelMain, including labels, nested panels and Cancel, but not
	 * panelMain itself.
	 */
	public void enabled(boolean e) {
		List<Component> vec = getAllComponents(this.panelMain);
		for(Component c : vec ) {
			c.setEnabled(e);
		}
	}
}
