/*
 * A Swing panel holds the controls for the device at Frame.ADRES_PORTIERNIA: buttons that save
 * settings to its EEPROM, read them back, open the main-settings dialog, refresh and flash, plus a
 * firmware label. Save and read share one flow. They check for a selected port and ask the user to
 * confirm. They then call startProgSyst and hand ConnectionManager a memory operation with a
 * completion callback. That callback calls stopProgSyst, which is also called directly if a
 * CommunicationException is thrown. setTrybProgSyst and enabled change what the user can see and
 * use.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.EEPROMType;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class UstWierszPortiernia extends JPanel {
    private static final long serialVersionUID = 7853521631155665779L;

    // prawy panel
    private final JPanel ustawienia;
    private final JSeparator separatorBok;
    private final JLabel firmwareLbl;

    /**
     * These are kept as fields because setTrybProgSyst changes their visibility after the
     * constructor has run.
     */
    private final JButton btnOdswiez, btnFlash, btnSaveEeprom, btnLoadEeprom, btnLodgeMainSettins;

    /**
     * The refresh event reaches onRefreshClick unchanged, and its action command holds the device
     * address, so the callback can tell which device to refresh.
     */
    public UstWierszPortiernia(final Consumer<ActionEvent> onRefreshClick) {
        final JPanel panelCenter = new JPanel();

        // One row and three columns give the three buttons equal widths, with 20 px between them
        // horizontally.
        panelCenter.setLayout(new GridLayout(1, 3, 20, 10));

        // zapisz ustawienia
        btnSaveEeprom = new JButton(Lang.get("lodge.dev.save"));
        btnSaveEeprom.addActionListener(evt -> zapisz());

        // wczytaj ustawienia
        btnLoadEeprom = new JButton(Lang.get("lodge.dev.read"));
        btnLoadEeprom.addActionListener(evt -> wczytaj());

        // otwórz ustawienia główne portierni
        btnLodgeMainSettins = new JButton(Lang.get("lodge.mainsettings"));
        // Each click builds a new dialog, and no reference to it is kept.
        btnLodgeMainSettins.addActionListener(evt -> new DialogPortierniaMainSettings());

        panelCenter.add(btnSaveEeprom);
        panelCenter.add(btnLoadEeprom);
        panelCenter.add(btnLodgeMainSettins);

        // informacja o firmware
        firmwareLbl = new JLabel(Lang.get("oph4_brak"));
        JPanel panelLabels = new JPanel();
        panelLabels.setLayout(new GridLayout(1, 1, 5, 10));
        // The label area is inside ustawienia, which sits at LINE_END and so gets its preferred
        // width. The 220 px width therefore keeps the panel's width fixed whatever length the
        // firmware text has.
        panelLabels.setPreferredSize(new Dimension(220, 0));
        panelLabels.add(firmwareLbl);

        // nazwa urządzenia
        final JLabel lblAdres = new JLabel("<html><b>" + Lang.get("lodge.name") + "</b></html>");

        // reszta
        final JPanel panelSrodek = new JPanel();
        panelSrodek.setLayout(new BorderLayout(5, 5));
        panelSrodek.add(panelCenter, BorderLayout.CENTER);
        separatorBok = new JSeparator(JSeparator.VERTICAL);
        panelSrodek.add(separatorBok, BorderLayout.LINE_END);

        // przyciski odświeżania i flashowania
        JPanel panelProgSyst = new JPanel();
        panelProgSyst.setLayout(new GridLayout(1, 2, 5, 10));
        btnOdswiez = new JButton(Lang.get("refresh"));
        // Byte.toString puts the address into the action command as decimal text.
        btnOdswiez.setActionCommand(Byte.toString(Frame.ADRES_PORTIERNIA));
        btnOdswiez.addActionListener(evt -> onRefreshClick.accept(evt));
        panelProgSyst.add(btnOdswiez);
        btnFlash = new JButton(Lang.get("oph4_flash"));
        btnFlash.addActionListener(evt -> new DialogFlash(Frame.ADRES_PORTIERNIA, Frame.OPH_EXT_ADDR_0, -2));
        panelProgSyst.add(btnFlash);
        JPanel panelProgSystWithSeparator = new JPanel();
        panelProgSystWithSeparator.setLayout(new BorderLayout(5, 5));
        panelProgSystWithSeparator.add(panelProgSyst, BorderLayout.CENTER);
        panelProgSystWithSeparator.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.LINE_END);
        ustawienia = new JPanel();
        ustawienia.setLayout(new BorderLayout(5, 5));
        ustawienia.add(panelProgSystWithSeparator, BorderLayout.LINE_START);
        ustawienia.add(panelLabels, BorderLayout.CENTER);

        final JPanel panelTop = new JPanel();
        panelTop.setLayout(new BoxLayout(panelTop, BoxLayout.LINE_AXIS));
        panelTop.add(lblAdres);

        this.setLayout(new BorderLayout(5, 5));
        this.setBorder(new EmptyBorder(0, 5, 0, 5));

        this.add(panelTop, BorderLayout.PAGE_START);
        this.add(panelSrodek, BorderLayout.CENTER);
        // BorderLayout gives LINE_END its preferred width and gives the remaining width to
        // panelSrodek in CENTER.
        this.add(ustawienia, BorderLayout.LINE_END);

        // marginesy
        this.add(Box.createRigidArea(new Dimension(7, 7)), BorderLayout.PAGE_END);
    }


    // metoda zwraca wszystkie komponenty od danego kontenera
    public List<Component> getAllComponents(Container c) {
        // The walk is depth-first and recursive, with each parent listed before its children. The
        // container passed in is not added to the list itself. Every Swing component is a
        // Container, so buttons and labels are also searched for children.
        Component[] comps = c.getComponents();
        List<Component> compList = new ArrayList<>();
        for (Component comp : comps) {
            compList.add(comp);
            if (comp instanceof Container)
                compList.addAll(getAllComponents((Container) comp));
        }
        return compList;
    }

    // metoda zmienia dostępność komponentów panelu
    public void enabled(boolean e) {
        // The list holds only descendants, so the enabled state of this panel itself does not
        // change. Nested panels, buttons and labels are all switched.
        List<Component> vec = getAllComponents(this);
        for (Component c : vec) {
            c.setEnabled(e);
        }
    }

    // na podstawie zmiennej isTrybProgSyst zmienia widoczność komponentów panelu
    public void setTrybProgSyst(boolean e) {
        // btnOdswiez and btnFlash are inside ustawienia, so hiding ustawienia already hides them.
        // The save, read and main-settings buttons stay visible in both modes.
        if (e) {
            btnOdswiez.setVisible(true);
            btnFlash.setVisible(true);
            ustawienia.setVisible(true);
            separatorBok.setVisible(true);
        } else {
            btnOdswiez.setVisible(false);
            btnFlash.setVisible(false);
            ustawienia.setVisible(false);
            separatorBok.setVisible(false);
        }
    }

    public void setFirmwareLbl(String firmware) {
        // A null or empty value clears the label. Otherwise the translated prefix and the version
        // are joined with no separator added.
        if (firmware == null || firmware.isEmpty())
            firmwareLbl.setText("");
        else
            firmwareLbl.setText("<html>" + Lang.get("oph4_lbl_ver_firmware") + firmware + "</html>");
    }

    private void zapisz() {
        // When no port is selected, the method alerts the user and returns before any connection
        // is opened.
        final String port = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();

        if (port == null) {
            Main.alert(Lang.get("lodge.err.selectport"), Lang.get("err"));
            return;
        }

        // If the user answers no, the method returns and does not touch the device.
        if (!Main.yesNo(Lang.get("lodge.dev.save.question"))) //odwołaj nadpisanie ustawień
            return;

        ConnectionManager conn = ConnectionManager.getInstance();
        Settings settings = Settings.getInstance();

        // The image to write comes from the current Settings, built before programming mode
        // starts.
        final EEPROM eepromLodge = settings.setEEPROMportiernia();

        try {
            startProgSyst(port);

            // On this path, stopProgSyst runs only inside the completion callback. If it fails
            // there, the error is shown to the user but does not reach zapisz.
            conn.writeMemoryLodge(eepromLodge, () -> {
                Main.debug("After write LODGE EEPROM");
                try {
                    stopProgSyst(port);
                } catch (CommunicationException e2) {
                    e2.printStackTrace();
                    Main.exception(e2);
                }
            });
        } catch (CommunicationException e) {
            // The device is switched back to working mode before the original error is reported.
            // If that stop also fails, it is reported separately, and the original error is still
            // shown afterwards.
            try {
                stopProgSyst(port);
            } catch (CommunicationException e1) {
                e1.printStackTrace();
                Main.exception(e1);
            }

            Main.exception(e);
        }
    }

    private void wczytaj() {
        final String port = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();

        if (port == null) {
            Main.alert(Lang.get("lodge.err.selectport"), Lang.get("err"));
            return;
        }

        if (!Main.yesNo(Lang.get("lodge.dev.read.question"))) //odwołaj nadpisanie ustawień
            return;

        ConnectionManager conn = ConnectionManager.getInstance();
        Settings settings = Settings.getInstance();

        // readMemory fills this empty EEPROM of type PORTIERNIA, and the callback then reads it.
        final EEPROM eepromLodge = new EEPROM(EEPROMType.PORTIERNIA);

        try {
            startProgSyst(port);

            conn.readMemory(Frame.ADRES_PORTIERNIA, eepromLodge, false, () -> {
                Main.debug("After read LODGE EEPROM");
                // The order matters. Settings are loaded and regenerated first, so the combo box
                // and the views refreshed next show the data just read. Only after that does the
                // device go back to working mode.
                settings.fromEEPROMportiernia(eepromLodge);
                settings.regenerate(false);

                WindowManager.getInstance().panelKomunikacji.setComboEEPROMs();
                WindowManager.getInstance().ustawieniaOph4.aktualizuj();
                WindowManager.getInstance().aktualizujOknoOph4();

                try {
                    stopProgSyst(port);
                } catch (CommunicationException e2) {
                    e2.printStackTrace();
                    Main.exception(e2);
                }
            });
        } catch (CommunicationException e) {
            try {
                stopProgSyst(port);
            } catch (CommunicationException e1) {
                e1.printStackTrace();
                Main.exception(e1);
            }

            Main.exception(e);
        }
    }

    /**
     * The method always opens a connection to the port. It sends the start command, closes the
     * port and waits only when system-programmer mode is off. When that mode is on, it leaves the
     * connection open and sends nothing.
     */
    private void startProgSyst(String port) throws CommunicationException {
        ConnectionManager conn = ConnectionManager.getInstance();
        conn.createConnection(port);

        // jeżeli tryb programisty systemowego nie jest aktywny
        if (!MasterSettings.getMasterInstance().isTrybProgSyst) {
            // ustawienie w tryb programowania
            conn.sendOPHstartProg();

            conn.cleanupConnection(); // zamkniecie portu COM

            // pauza
            try {
                // This one-second pause follows the port closing. An interrupt ends it early, and
                // the method carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This mirrors startProgSyst. It opens the connection, and only outside system-programmer mode
     * does it wait one second before the stop command, then close the port and remove the
     * connection from the queue.
     */
    private void stopProgSyst(String port) throws CommunicationException {
        ConnectionManager conn = ConnectionManager.getInstance();
        conn.createConnection(port);

        // jeżeli tryb programisty systemowego nie jest aktywny
        if (!MasterSettings.getMasterInstance().isTrybProgSyst) {
            // pauza
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // ustawienie w tryb pracy
            conn.sendOPHstopProg();

            conn.cleanupConnection(); // zamkniecie portu COM
            // cleanupConnection closes the port, and clearConnection then removes the connection
            // from the queue.
            conn.clearConnection();   // wyrzucenie z kolejki połączeń
        }
    }
}
