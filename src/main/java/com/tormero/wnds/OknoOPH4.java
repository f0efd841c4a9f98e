/*
 * Window that hosts an OknoOPH4panel for the given adr and ch and calls its oknoOpened at
 * creation. Closing always goes through closeWnd, which clears WindowManager's record of the
 * window, refreshes ustawieniaOph4 and disposes the frame.
 */
package com.tormero.wnds;

import com.tormero.main.Lang;
import com.tormero.main.WindowManager;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class OknoOPH4 extends JFrame{
	static final long serialVersionUID = 8579108883267228923L;
	private OknoOPH4panel panel;
	
	public OknoOPH4(int adr,int ch){
		super(Lang.get("oph4_konfiguracja"));
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
		panel = new OknoOPH4panel(adr,ch,this);
		add(panel);
		panel.getFunc().oknoOpened();
		setVisible(true);
		pack();
		// The close button does nothing by itself; the listener below routes it to closeWnd.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				closeWnd();
			}
		});
	}
	
	public OknoOPH4func getFunc(){return panel.getFunc();}
	
	public void closeWnd(){
		WindowManager.getInstance().clearOpenedOknoOPH4();
		WindowManager.getInstance().ustawieniaOph4.aktualizuj();
		dispose();
	}
}
