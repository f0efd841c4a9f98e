/*
 * Keeps one shared registry of the application's tool windows and forwards calls to them: mode
 * changes, enabling and disabling around device reads and writes, port refreshes and status bar
 * updates all go through here. It also keeps at most one OPH4 window reference and one OPH4 panel
 * reference. It returns null instead of creating a second one, and hands out the active one's
 * OknoOPH4func, with the window taking priority. createWnds and setStatusBar must both be called
 * before the methods that use the windows or the status bar, because those fields start null.
 */
package com.tormero.main;

import com.tormero.wnds.GlowneAktualizacjaUrzadzen;
import com.tormero.wnds.GlowneListaLokatorow;
import com.tormero.wnds.GlowneRFID;
import com.tormero.wnds.OknoOPH4;
import com.tormero.wnds.OknoOPH4func;
import com.tormero.wnds.OknoOPH4panel;
import com.tormero.wnds.PanelKomunikacji;
import com.tormero.wnds.UstawieniaOgolneWnd;
import com.tormero.wnds.UstawieniaOph4;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class WindowManager {
	private static WindowManager instance = null;
        
            //Okna
            public UstawieniaOgolneWnd ustawieniaOgolne;
            public UstawieniaOph4 ustawieniaOph4;
            public GlowneAktualizacjaUrzadzen glowneAktualizacjaUrzadzen;
            public GlowneListaLokatorow glowneListaLokatorow;
            public GlowneRFID glowneRFID;
            public PanelKomunikacji panelKomunikacji;
        
            //Okna OPH4
            private OknoOPH4 oknoOPH4;
            private OknoOPH4panel oknoOPH4panel;
        
            //Statusbar
            private JProgressBar statusProgress;
            private JLabel statusLabel;
            
            //Klasa singletonowa
            public static WindowManager getInstance() {
                if(instance == null) {
		    instance = new WindowManager();
		}
		  return instance;
            }
        
            public String currentDirectory = null;
	
	private WindowManager() {}
        
            //Tworzymy okna
            public void createWnds() {
                ustawieniaOgolne = new UstawieniaOgolneWnd();
                ustawieniaOph4 = new UstawieniaOph4();
                glowneAktualizacjaUrzadzen = new GlowneAktualizacjaUrzadzen();
                glowneListaLokatorow = new GlowneListaLokatorow();
                glowneRFID = new GlowneRFID();
                panelKomunikacji = new PanelKomunikacji();
            }
            
            //Obsługa wyjścia
            public void closeMainWnd() {
                // In debug mode the process exits without asking; otherwise it exits only if the
                // user answers yes.
                if(Main.isDebug()) {
                    System.exit(0);
                }
                else {
                    if(Main.yesNo(Lang.get("really_exit"), Lang.get("closing"))) {
                        System.exit(0);
                    }
                }
            }
            
            //Porty COM
            public ArrayList<String> getPorts() {
                ArrayList<String> ports = new ArrayList<String>();

                Enumeration pList = CommPortIdentifier.getPortIdentifiers();
                CommPortIdentifier cpi;
                while(pList.hasMoreElements()) {
                    cpi = (CommPortIdentifier)pList.nextElement();
                    if(cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                        ports.add(cpi.getName());
                    }
                }
                return ports;
            }
            
            /**
             * Only these three windows are asked to refresh their port lists.
             */
            public void refreshPortsInChildren() {
                glowneAktualizacjaUrzadzen.refreshPorts();
                glowneListaLokatorow.refreshPorts();
                glowneRFID.refreshPorts();
            }
	
            //Ustawiamy tryb pracy
            public void setTrybPracy(int tryb) {
                closeOknoOph4();
                unregisterOknoOPH4panel();
                aktualizujOkna();
                
                panelKomunikacji.wyloguj();
                ustawieniaOgolne.setTrybPracy(tryb);
                panelKomunikacji.setTrybPracy(tryb);
                glowneAktualizacjaUrzadzen.setTrybPracy(tryb);
                glowneRFID.setTrybPracy(tryb);
            }
            
            /**
             * The six windows always follow the flag. The OPH4 panel follows it only when
             * registered, and the OPH4 window is not touched.
             */
            public void setEnabled(boolean enabled) {
                ustawieniaOgolne.enabled(enabled);
                ustawieniaOph4.enabled(enabled);
                glowneAktualizacjaUrzadzen.enabled(enabled);
                glowneListaLokatorow.enabled(enabled);
                panelKomunikacji.enabled(enabled);
                glowneRFID.enabled(enabled);

                if(isRegisteredOknoOPH4panel()) {
                    oknoOPH4panel.enabled(enabled);
                }
            }
	
            //Aktualizujemy okna
            public void aktualizujOkna() {
                aktualizujOkna(true);
            }
            
            /**
             * Passing false skips reloading the EEPROM combo in panelKomunikacji while the other
             * windows are still refreshed.
             */
            public void aktualizujOkna(boolean setComboEE) {
                if(setComboEE) {
                    panelKomunikacji.setComboEEPROMs();
                }
                ustawieniaOph4.aktualizuj();
                ustawieniaOgolne.init();
                aktualizujOknoOph4();
            }
            
            public void aktualizujOknoOph4() {
                if(isRegisteredOknoOPH4panel() || isOpenedOknoOPH4()) {
                    getOknoOPH4func().oknoOpened();
                }
            }
             
            /**
             * Disables every window for a device read or write. afterReadWrite has to be called
             * when it ends, failures included, or the windows stay disabled.
             */
            public void beforeReadWrite() {
                this.setEnabled(false);
            }

            public void afterReadWrite() {
                this.setEnabled(true);
            }
            
            //Statusbar
            public void setProgress(int value) {
                statusProgress.setValue(value);
            }
            
            public void setStatusText(String text) {
                statusLabel.setText(text);
            }
            
            public void startProgress(String text) {
                setProgress(0);
                setStatusText(text);
            }
            
            /**
             * startProgress and finishProgress both reset the bar to 0 and differ only in the
             * text; the no-argument form uses the localized finished message.
             */
            public void finishProgress(String text) {
                setProgress(0);
                setStatusText(text);
            }
            
            public void finishProgress() {
                finishProgress(Lang.get("finished"));
            }
            
            public void setStatusBar(JProgressBar progressBar, JLabel label) {
                statusProgress = progressBar;
                statusLabel = label;
            }
            
            //Obsługa Opened OPH4
            public void clearOpenedOknoOPH4() {
                oknoOPH4 = null;
            }
            
            /**
             * Asks the window to close but does not clear oknoOPH4 itself, so isOpenedOknoOPH4
             * stays true until clearOpenedOknoOPH4 is called.
             */
            public void closeOknoOph4() {
                if(oknoOPH4 != null) {
                    oknoOPH4.closeWnd();
                }
            }
            
            public boolean isOpenedOknoOPH4() {
                return oknoOPH4 != null;
            }
            
            /**
             * Returns null if an OPH4 window is already held. A registered panel does not stop a
             * window from being created.
             */
            public OknoOPH4 createOknoOPH4(int adr, int ch) {
                if(isOpenedOknoOPH4()) {
                    return null;
                }
                
                OknoOPH4 okno = new OknoOPH4(adr, ch);
                oknoOPH4 = okno;
                
                return okno;
            }
            
            //Obsługa Panel OPH4
            public OknoOPH4panel registerOknoOPH4panel() {
                if(isOpenedOknoOPH4()) {
                    return null;
                }
                if(isRegisteredOknoOPH4panel()) {
                    return null;
                }
                
                oknoOPH4panel = new OknoOPH4panel(1, 0, null);
                oknoOPH4panel.getFunc().oknoOpened();
                
                return oknoOPH4panel;
            }
            
            public boolean isRegisteredOknoOPH4panel() {
                return oknoOPH4panel != null;
            }
            
            public void unregisterOknoOPH4panel() {
                oknoOPH4panel = null;
            }
            
            //Obsługa obu jednocześnie
            public OknoOPH4func getOknoOPH4func() {
                if(!isOpenedOknoOPH4()) {
                    if(!isRegisteredOknoOPH4panel()) {
                        return null;
                    }
                    return oknoOPH4panel.getFunc();
                }
                return oknoOPH4.getFunc();
            }
}
