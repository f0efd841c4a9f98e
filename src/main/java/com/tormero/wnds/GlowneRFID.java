/*
 * A Swing panel for editing the RFID key list kept in the shared settings and moving it to and
 * from a reader device over a serial port. The checkboxes and the Indywidualne dialog merge key
 * sets from the general and individual settings into rfiddev. Buttons delete one key or all keys,
 * import and export text files, and open reader mode. wczytaj fills eeprom_rf from the device
 * through ConnectionManager, and afterReading decodes that buffer back into rfiddev, the spinners
 * and the key list. In system programming mode a device-address selector appears, and aktualizuj
 * labels each address with the OP-H4 address reported by SystemProgramming. All data lives in the
 * MasterSettings singletons, and aktualizujIlosc rebuilds the key combo after every change.
 */
package com.tormero.wnds;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.connection.SystemProgramming;
import com.tormero.exceptions.CommunicationException;
import com.tormero.exceptions.ReadWriteException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.RFIDdev;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaIndywidualne;
import com.tormero.utils.ImportRfidParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The panel keeps no key data of its own; every action reads or changes
 * MasterSettings.getSettingsInstance().rfiddev and then redraws from it.
 */
public class GlowneRFID extends JPanel {

    private static final long serialVersionUID = -3743087107038200000L;

    /**
     * Holds display strings of the form "number: key", rebuilt from scratch by aktualizujIlosc;
     * usunKlucz parses the key back out of the selected string.
     */
    private final JComboBox<String> comboBoxRF = new JComboBox<>();
    /**
     * Filled by refreshPorts; wczytaj and zapisz refuse to run while its selection index is -1.
     */
    private final JComboBox<String> comboBoxPort = new JComboBox<>();
    /**
     * Holds device addresses 1 to 63, created once in createGui and labelled by aktualizuj; shown
     * only in system programming mode.
     */
    private final JComboBox<RfidAddress> comboBoxRfidAddr = new JComboBox<>();
    /**
     * Shown and hidden together with comboBoxRfidAddr in aktualizuj.
     */
    private final JLabel lblAddr = new JLabel(Lang.get("adres"));
    private JCheckBox chkKluczeOgolne;
    /**
     * Shown instead of btnKluczeIndywidualne when setTrybPracy receives mode 1 or 2.
     */
    private JCheckBox chkKluczeIndywidualne;
    private JButton btnKluczeIndywidualne;
    private JButton btnUsunKlucz;
    private JButton btnTrybCzytnika;
    private JButton btnUsunWszystko;
    private JButton btnImportPlik;
    private JButton btnExportPlik;
    /**
     * The initial "0/2000" text is replaced by aktualizujIlosc with the current count and
     * RFIDdev.MAX_RF.
     */
    private JLabel lblEdtIloscKluczy;
    /**
     * This and the two spinners below write their values into rfiddev through spinnerChanged on
     * every change, so the settings always follow the spinners.
     */
    private JSpinner spinnerFazaRfid;
    private JSpinner spinnerCzasOtwEZ;
    private JSpinner spinnerOpoznienieKontaktronu;

    public GlowneRFID() {
        createGui();
    }

    private void createGui() {
        JLabel lblInfo = new JLabel(Lang.get("GlowneRFID.lblInfo"));
        JPanel panelLblInfo = new JPanel(new GridLayout(1, 1));
        panelLblInfo.add(lblInfo);
        chkKluczeOgolne = new JCheckBox(Lang.get("GlowneRFID.chk_rf_ogolne"));
        // Exceptions from the key merge are reported through Main.exception rather than thrown out
        // of the Swing event.
        chkKluczeOgolne.addActionListener((ActionEvent evt) -> {
            try {
                chkOgolneAction();
            } catch (SettingsException e) {
                Main.exception(e);
            }
        });
        chkKluczeIndywidualne = new JCheckBox(Lang.get("GlowneRFID.chk_rf_ind"));
        chkKluczeIndywidualne.addActionListener((ActionEvent evt) -> {
            try {
                chkIndywidualneAction();
            } catch (SettingsException e) {
                Main.exception(e);
            }
        });
        btnKluczeIndywidualne = new JButton(Lang.get("GlowneRFID.btn_rf_ind"));
        // The dialog builds and shows itself inside its constructor, so creating it is the whole
        // action.
        btnKluczeIndywidualne.addActionListener((ActionEvent evt) -> new Indywidualne());
        JPanel panelWybierzKlucze = new JPanel();
        panelWybierzKlucze.setBorder(BorderFactory.createTitledBorder(null, Lang.get("GlowneRFID.panel_wybierz"), javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION));
        panelWybierzKlucze.setLayout(new javax.swing.BoxLayout(panelWybierzKlucze, javax.swing.BoxLayout.PAGE_AXIS));
        panelWybierzKlucze.add(chkKluczeOgolne);
        panelWybierzKlucze.add(Box.createRigidArea(new Dimension(10, 10)));
        panelWybierzKlucze.add(chkKluczeIndywidualne);
        panelWybierzKlucze.add(btnKluczeIndywidualne);
        panelWybierzKlucze.add(Box.createRigidArea(new Dimension(5, 5)));
        JLabel labelNrKlucza = new JLabel(Lang.get("GlowneRFID.lbl_nr_klucza"));
        btnUsunKlucz = new JButton(Lang.get("GlowneRFID.btn_del_rf"));
        btnUsunKlucz.addActionListener((ActionEvent evt) -> usunKlucz());
        btnTrybCzytnika = new JButton(Lang.get("GlowneRFID.btn_tryb_czyt"));
        btnTrybCzytnika.addActionListener((ActionEvent evt) -> {
            // Reader mode is refused once the stored key count has reached RFIDdev.MAX_RF, since a
            // newly read key would have no free slot.
            if (MasterSettings.getSettingsInstance().rfiddev.ilosc() >= RFIDdev.MAX_RF) {
                Main.alert(Lang.get("GlowneRFID.info_brak_miejsca"));
                return;
            }
            new DialogTrybCzytnika(DialogTrybCzytnika.TrybCzytnikaTarget.RF_DEV, MasterSettings.getMasterInstance().isTrybProgSyst);
        });
        btnUsunWszystko = new JButton(Lang.get("GlowneRFID.btn_del_all"));
        btnUsunWszystko.addActionListener((ActionEvent evt) -> usunWszystkieRf());
        btnUsunWszystko.setForeground(Color.RED);
        JButton btnRefreshPorts = new JButton(Lang.get("refreshports"));
        btnRefreshPorts.addActionListener((ActionEvent evt) -> refreshPorts());
        // Filled at build time so the port combo has entries before the panel is first shown; this
        // needs WindowManager to be reachable during construction.
        refreshPorts();

        JPanel panelZarzadzanieGora = new JPanel();
        panelZarzadzanieGora.setLayout(new javax.swing.BoxLayout(panelZarzadzanieGora, javax.swing.BoxLayout.LINE_AXIS));
        panelZarzadzanieGora.add(Box.createRigidArea(new Dimension(5, 5)));
        panelZarzadzanieGora.add(labelNrKlucza);
        panelZarzadzanieGora.add(Box.createRigidArea(new Dimension(5, 5)));
        panelZarzadzanieGora.add(comboBoxRF);
        panelZarzadzanieGora.add(Box.createRigidArea(new Dimension(5, 5)));
        panelZarzadzanieGora.add(btnUsunKlucz);
        panelZarzadzanieGora.add(Box.createRigidArea(new Dimension(5, 5)));
        JPanel panelZarzadzanieDol = new JPanel();
        panelZarzadzanieDol.setLayout(new javax.swing.BoxLayout(panelZarzadzanieDol, javax.swing.BoxLayout.LINE_AXIS));
        panelZarzadzanieDol.add(Box.createRigidArea(new Dimension(5, 5)));
        panelZarzadzanieDol.add(btnUsunWszystko);
        panelZarzadzanieDol.add(Box.createHorizontalGlue());
        panelZarzadzanieDol.add(btnTrybCzytnika);
        panelZarzadzanieDol.add(Box.createRigidArea(new Dimension(5, 5)));
        JPanel panelZarzadzanie = new JPanel();
        panelZarzadzanie.setBorder(BorderFactory.createTitledBorder(null, Lang.get("GlowneRFID.panel_zarzadzanie"), javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION));
        panelZarzadzanie.setLayout(new javax.swing.BoxLayout(panelZarzadzanie, javax.swing.BoxLayout.PAGE_AXIS));
        panelZarzadzanie.add(panelZarzadzanieGora);
        panelZarzadzanie.add(Box.createRigidArea(new Dimension(5, 5)));
        panelZarzadzanie.add(panelZarzadzanieDol);
        panelZarzadzanie.add(Box.createRigidArea(new Dimension(5, 5)));

        JPanel panelKlucze = new JPanel();
        panelKlucze.setLayout(new javax.swing.BoxLayout(panelKlucze, javax.swing.BoxLayout.LINE_AXIS));
        panelKlucze.add(panelWybierzKlucze);
        panelKlucze.add(Box.createRigidArea(new Dimension(5, 5)));
        panelKlucze.add(panelZarzadzanie);
        panelKlucze.add(Box.createHorizontalGlue());

        JLabel lblIloscKluczy = new JLabel(Lang.get("GlowneRFID.lbl_ilosc_kluczy"));
        lblIloscKluczy.setFont(new java.awt.Font("Tahoma", 0, 12));
        lblEdtIloscKluczy = new JLabel("0/2000");
        lblEdtIloscKluczy.setFont(new java.awt.Font("Tahoma", 0, 12));

        JLabel lblFazaRfid = new JLabel(Lang.get("GlowneRFID.lbl_faza_rfid"));
        spinnerFazaRfid = new JSpinner();
        // Phase goes from -32 to 32 in steps of 4, which fits the byte that spinnerChanged narrows
        // it to; the two timing spinners allow 1 to 30.
        spinnerFazaRfid.setModel(new SpinnerNumberModel(RFIDdev.DEFAULT_FAZA_RFID, -32, 32, 4));
        spinnerFazaRfid.addChangeListener(evt -> spinnerChanged());
        spinnerCzasOtwEZ = new JSpinner();
        spinnerCzasOtwEZ.setModel(new SpinnerNumberModel(RFIDdev.DEFAULT_CZAS_OTW_EZ, 1, 30, 1));
        spinnerCzasOtwEZ.addChangeListener(evt -> spinnerChanged());
        spinnerOpoznienieKontaktronu = new JSpinner();
        spinnerOpoznienieKontaktronu.setModel(new SpinnerNumberModel(RFIDdev.DEFAULT_OPOZNIENIE_KONTAKTRONU, 1, 30, 1));
        spinnerOpoznienieKontaktronu.addChangeListener(evt -> spinnerChanged());
        JPanel panelIloscFaza = new JPanel();
        // The empty JPanels fill grid cells so that labels and spinners fall into the intended
        // columns.
        panelIloscFaza.setLayout(new GridLayout(3, 6, 5, 5));
        panelIloscFaza.add(lblIloscKluczy);
        panelIloscFaza.add(lblEdtIloscKluczy);
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(lblFazaRfid);
        panelIloscFaza.add(spinnerFazaRfid);
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JLabel(Lang.get("GlowneRFID.cz_otw_ez")));
        panelIloscFaza.add(spinnerCzasOtwEZ);
        panelIloscFaza.add(new JPanel());
        // dekoracyjne:
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JPanel());
        panelIloscFaza.add(new JLabel(Lang.get("GlowneRFID.opo_kon")));
        panelIloscFaza.add(spinnerOpoznienieKontaktronu);
        panelIloscFaza.add(new JPanel());

        JLabel lblPort = new JLabel(Lang.get("port"));
        JButton btnZapisz = new JButton(Lang.get("GlowneRFID.btn_save"));
        btnZapisz.addActionListener((ActionEvent evt) -> zapisz());
        JButton btnWczytaj = new JButton(Lang.get("GlowneRFID.btn_read"));
        btnWczytaj.addActionListener((ActionEvent evt) -> wczytaj());
        JPanel panelPortZapisOczyt = new JPanel();
        panelPortZapisOczyt.setLayout(new javax.swing.BoxLayout(panelPortZapisOczyt, javax.swing.BoxLayout.LINE_AXIS));
        panelPortZapisOczyt.add(lblPort);
        panelPortZapisOczyt.add(Box.createHorizontalStrut(10));
        panelPortZapisOczyt.add(comboBoxPort);
        panelPortZapisOczyt.add(Box.createHorizontalStrut(15));
        panelPortZapisOczyt.add(lblAddr);
        panelPortZapisOczyt.add(Box.createHorizontalStrut(10));
        panelPortZapisOczyt.add(comboBoxRfidAddr);
        panelPortZapisOczyt.add(Box.createHorizontalGlue());
        panelPortZapisOczyt.add(btnZapisz);
        panelPortZapisOczyt.add(Box.createHorizontalStrut(10));
        panelPortZapisOczyt.add(btnWczytaj);
        panelPortZapisOczyt.add(Box.createHorizontalStrut(100));

        JPanel panelImportExport = new JPanel();
        panelImportExport.setLayout(new javax.swing.BoxLayout(panelImportExport, javax.swing.BoxLayout.LINE_AXIS));
        btnImportPlik = new JButton(Lang.get("GlowneRFID.textfile_import"));
        // The finally block refreshes the count even when the import throws partway, so keys added
        // before the failure are shown.
        btnImportPlik.addActionListener((ActionEvent evt) -> {
            try {
                btnImportPlikClick();
            } catch (SettingsException | ReadWriteException e) {
                Main.exception(e);
            } finally {
                aktualizujIlosc();
            }
        });
        btnExportPlik = new JButton(Lang.get("GlowneRFID.textfile_export"));
        btnExportPlik.addActionListener((ActionEvent evt) -> btnExportPlikClick());
        panelImportExport.add(btnRefreshPorts);
        panelImportExport.add(Box.createHorizontalGlue());
        panelImportExport.add(btnImportPlik);
        panelImportExport.add(Box.createRigidArea(new Dimension(10, 10)));
        panelImportExport.add(btnExportPlik);
        panelImportExport.add(Box.createRigidArea(new Dimension(100, 5)));

        JPanel panelAll = new JPanel();
        panelAll.setLayout(new javax.swing.BoxLayout(panelAll, javax.swing.BoxLayout.PAGE_AXIS));
        panelAll.add(Box.createRigidArea(new Dimension(10, 10)));
        panelAll.add(panelLblInfo);
        panelAll.add(Box.createRigidArea(new Dimension(20, 20)));
        panelAll.add(panelKlucze);
        panelAll.add(Box.createRigidArea(new Dimension(15, 15)));
        panelAll.add(panelIloscFaza);
        panelAll.add(Box.createRigidArea(new Dimension(20, 20)));
        panelAll.add(panelPortZapisOczyt);
        panelAll.add(Box.createRigidArea(new Dimension(10, 10)));
        panelAll.add(panelImportExport);
        panelAll.add(Box.createRigidArea(new Dimension(10, 10)));

        JPanel container = new JPanel();
        container.setLayout(new FlowLayout());
        container.add(panelAll);
        
        // The content is placed at LINE_START so it stays left-aligned, and the glue added without
        // a constraint takes the CENTER region.
        setLayout(new java.awt.BorderLayout());
        add(container, java.awt.BorderLayout.LINE_START);
        add(Box.createHorizontalGlue());

        // The selection is cleared after filling, so the user must pick an address explicitly
        // before reading or writing in system programming mode.
        for (int i = 1; i <= 63; i++) {
            comboBoxRfidAddr.addItem(new RfidAddress(i));
        }
        comboBoxRfidAddr.setSelectedIndex(-1);
        aktualizuj();
    }

    /**
     * Dostosowywuje widoczność przyciskow i odświeża przypisane adresy OP-H4.
     */
    public void aktualizuj() {
        // Called at the end of createGui and public so that it can be run again when the
        // programming mode changes.
        MasterSettings master = MasterSettings.getMasterInstance();
        SystemProgramming sp = SystemProgramming.getInstance();

        // In system programming mode the address selector is shown and reader mode is disabled;
        // outside it, the reverse.
        if (master.isTrybProgSyst) {
            comboBoxRfidAddr.setVisible(true);
            lblAddr.setVisible(true);
            btnTrybCzytnika.setEnabled(false);
        } else {
            comboBoxRfidAddr.setVisible(false);
            lblAddr.setVisible(false);
            btnTrybCzytnika.setEnabled(true);
        }

        // All OP-H4 labels are cleared first, so that after leaving system programming mode no
        // stale labels remain, and toString shows only the bare number.
        for (int i = 0; i < comboBoxRfidAddr.getItemCount(); i++) {
            comboBoxRfidAddr.getItemAt(i).setOph4Addr(null);
        }
        if (master.isTrybProgSyst) {
            // Each device address is looked up in SystemProgramming. A non-null result makes
            // wczytaj read through that OP-H4 instead of reading the device directly.
            for (int i = 0; i < comboBoxRfidAddr.getItemCount(); i++) {
                RfidAddress rfAddr = comboBoxRfidAddr.getItemAt(i);
                String addrOph = sp.getOph4AddrForRfidDev(rfAddr.getAddress());
                rfAddr.setOph4Addr(addrOph);
            }
        }
    }

    /**
     * Walks the tree depth first. Every Swing component is a Container, so this reaches every
     * nested panel, button and spinner, and the returned list includes the containers themselves.
     */
    private List<Component> getAllComponents(final Container c) {
        Component[] comps = c.getComponents();
        List<Component> compList = new ArrayList<>();
        for (Component comp : comps) {
            compList.add(comp);
            if (comp instanceof Container) {
                compList.addAll(getAllComponents((Container) comp));
            }
        }
        return compList;
    }

    /**
     * Sets the enabled state of every descendant but not of the panel itself. This overrides the
     * per-button states set by aktualizuj and aktualizujIlosc until those run again.
     */
    public void enabled(boolean e) {

        List<Component> vec = getAllComponents(this);
        for (Component c : vec) {
            c.setEnabled(e);
        }
    }

    public void refreshPorts() {//wypełnianie listy rozwijalnej w porty
        ArrayList<String> porty = WindowManager.getInstance().getPorts();
        // The list is emptied before refilling, so repeated calls never duplicate ports, and the
        // selection is reset to none.
        comboBoxPort.removeAllItems();
        for (int i = 0; i < porty.size(); i++) {
            comboBoxPort.addItem(porty.get(i));
        }
        comboBoxPort.setSelectedIndex(-1);

        // In system programming mode the port already chosen in the communication panel is
        // preselected. For a non-editable JComboBox, setSelectedItem ignores a value that is not
        // in the list, so the selection stays empty.
        if (MasterSettings.getMasterInstance().isTrybProgSyst) {
            String currentPort = WindowManager.getInstance().panelKomunikacji.getCurrentSelectedPort();
            if (currentPort != null) {
                comboBoxPort.setSelectedItem(currentPort);
            }
        }
    }

    /**
     * Ustawia tryb pracy zakladki i czyści zapisane klucze
     *
     * @param tryb tryb kluczy
     */
    public void setTrybPracy(int tryb) {
        // Mode 0 offers the per-OP-H4 selection dialog, and modes 1 and 2 offer the single
        // individual-keys checkbox. Any other value leaves visibility unchanged, but the keys are
        // still cleared and the phase is reset.
        if (tryb == 0) {
            btnKluczeIndywidualne.setVisible(true);
            chkKluczeIndywidualne.setVisible(false);
        } else if (tryb == 1 || tryb == 2) {
            btnKluczeIndywidualne.setVisible(false);
            chkKluczeIndywidualne.setVisible(true);
        }
        clearKeys(true);
        aktualizujIlosc();
    }

    /**
     * Aktualizuje ilość zapisanych kluczy, wyświetla je w combo box.
     */
    public void aktualizujIlosc() {
        Settings m = MasterSettings.getSettingsInstance();
        int ilosc = m.rfiddev.ilosc();
        // The label counts stored keys, while the combo below lists slot positions, so numbers in
        // the combo can skip values.
        lblEdtIloscKluczy.setText(ilosc + " / " + RFIDdev.MAX_RF);
        boolean isKey = false;
        comboBoxRF.removeAllItems();
        for (int i = 0; i < m.rfiddev.listSize(); i++) {
            String key_str = m.rfiddev.getKeyAsStr(i);
            // Empty slots and slots whose text is "P" are not listed. The number shown is the slot
            // position plus one, zero-padded by formatNumer.
            if (!key_str.equals("") && !key_str.equals("P")) {
                key_str = formatNumer(i + 1) + ": " + key_str;
                comboBoxRF.addItem(key_str);
                isKey = true;
            }
        }
        // When no key is listed, a "-" placeholder keeps the combo non-empty and the delete button
        // is disabled, so usunKlucz never parses the placeholder.
        if (isKey) {
            btnUsunKlucz.setEnabled(true);
        } else {
            comboBoxRF.addItem("-");
            btnUsunKlucz.setEnabled(false);
        }
    }

    /**
     * Uzupełnia numer klucza zerami wiodącymi zależnie od ilości kluczy.
     */
    private String formatNumer(int index) {

        // The pad width comes from the number of digits in the stored key count, not in the slot
        // index. With 150 keys zer is 2, so index 7 becomes "007", index 42 becomes "042" and
        // index 120 stays "120".
        int ile = MasterSettings.getSettingsInstance().rfiddev.ilosc();
        int zer = 0;
        if (ile < 10) {
            zer = 0;
        } else if (ile < 100) {
            zer = 1;
        } else if (ile < 1000) {
            zer = 2;
        } else if (ile < 10000) {
            zer = 3;
        } else {
            zer = 4;
        }
        StringBuilder ret = new StringBuilder("");
        // When the index has as many digits as the count or more, the loop bound is zero or
        // negative and nothing is padded; for example, count 5 with index 12 gives "12". Indexes
        // of 10000 or more are never padded.
        if (index < 10) {
            for (int i = 0; i < zer; i++) {
                ret.append("0");
            }
        } else if (index < 100) {
            for (int i = 0; i < zer-1; i++) {
                ret.append("0");
            }
        } else if (index < 1000) {
            for (int i = 0; i < zer-2; i++) {
                ret.append("0");
            }
        } else if (index < 10000) {
            for (int i = 0; i < zer-3; i++) {
                ret.append("0");
            }
        }
        ret.append(index);
        return ret.toString();
    }

    /**
     * Wczytuje dane z czytnika
     */
    private void wczytaj() {
        final MasterSettings master = MasterSettings.getMasterInstance();
        final Settings m = MasterSettings.getSettingsInstance();
        final SystemProgramming sp = SystemProgramming.getInstance();
        final ConnectionManager c = ConnectionManager.getInstance();
        // Both checks run before any connection is opened, so a missing port or address only
        // raises an alert.
        if (comboBoxPort.getSelectedIndex() == -1) {
            Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
            return;
        }
        if (master.isTrybProgSyst && comboBoxRfidAddr.getSelectedIndex() == -1) {
            Main.alert(Lang.get("GlowneRFID.err.selectaddr"), Lang.get("err"));
            return;
        }
        try {
            // The connection is opened for the selected port before any of the three read routes
            // below.
            c.createConnection(comboBoxPort.getSelectedItem().toString());
            if (master.isTrybProgSyst) {
                final RfidAddress rfidAddr = (RfidAddress) comboBoxRfidAddr.getSelectedItem();
                // Three routes are possible: through an OP-H4 that the device is mapped to,
                // directly with the device programming address in system mode, or with the plain
                // device address outside system mode. Every route reads into the same eeprom_rf
                // buffer.
                if (rfidAddr.getOph4Addr() != null) {
                    // Runs on its own thread because it joins the read thread and sleeps, which
                    // would block the Swing event thread.
                    Runnable r = () -> {
                        try {
                            // The OP-H4 label has the form "address_extra". The part after the
                            // underscore is parsed as the extended address only when the first
                            // part equals Frame.ADRES_OPH4_MASTER; otherwise the extended address
                            // stays 0.
                            String[] addrTemp = rfidAddr.getOph4Addr().split("_");
                            int oph4_addr = Integer.parseInt(addrTemp[0]);
                            byte ext_addr = 0;
                            if (oph4_addr == Frame.ADRES_OPH4_MASTER) {
                                ext_addr = Byte.parseByte(addrTemp[1]);
                            }
                            int channel = sp.getOph4ChannelForRfidDev(rfidAddr.getAddress(), oph4_addr, ext_addr);
                            // The OP-H4 is redirected to the device channel before reading. The
                            // fixed 400 ms pauses separate the redirect, the read and the undoing
                            // of the redirect.
                            c.redirectOPH(oph4_addr, ext_addr, channel);
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            // readMemory returns its worker thread, and joining it ensures the
                            // redirect is not removed while the read is still running.
                            Thread tRead = c.readMemory(Frame.ADRES_RFID_DEV_PROGRAMMING, m.eeprom_rf, false, 0, 0, rfidAddr.getAddress());
                            try {
                                tRead.join();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                Main.alert(Lang.get("GlowneRFID.err.threadjoin"));
                            }
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // czyszcze przekierowania:
                            c.redirectOPH(oph4_addr, ext_addr, -1);
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            c.clearConnection();
                        } catch (CommunicationException e1) {
                            Main.exception(e1);
                            WindowManager.getInstance().finishProgress(Lang.get("cm_err"));
                            WindowManager.getInstance().afterReadWrite();
                            return;
                        }
                    };
                    new Thread(r).start();
                } else {
                    c.readMemory(Frame.ADRES_RFID_DEV_PROGRAMMING, m.eeprom_rf, false, 0, 0, rfidAddr.getAddress());
                }
            } else {
                c.readMemory(Frame.ADRES_RFID_DEV, m.eeprom_rf, false);
            }
        } catch (CommunicationException e) {
            Main.exception(e);
        }

    }

    /**
     * Decodes eeprom_rf into rfiddev and pushes the read values into the spinners. Setting the
     * spinners fires spinnerChanged, which writes the same values back to rfiddev.
     */
    public void afterReading() {
        final Runnable r = () -> {
            Settings m = MasterSettings.getSettingsInstance();
            m.fromEEPROMrfiddev();
            spinnerFazaRfid.setValue((int) m.rfiddev.getFazaRFID());
            spinnerCzasOtwEZ.setValue((int) m.rfiddev.getCzasOtwarciaEZ());
            spinnerOpoznienieKontaktronu.setValue((int) m.rfiddev.getOpoznienieKontaktronu());
            aktualizujIlosc();
        };
        // The decode-and-refresh runnable is queued on the event thread once at once and then five
        // more times, 150 ms apart, from a background thread, so it runs six times over about 750
        // ms.
        Runnable r2 = () -> {
            for(int i=0; i<5 ; i++){
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SwingUtilities.invokeLater(r);
            }
        };
        SwingUtilities.invokeLater(r);
        new Thread(r2).start();
    }

    /**
     * All three values are copied whichever spinner fired. The phase is narrowed to a byte and
     * both times to shorts, and all spinner ranges fit those types.
     */
    private void spinnerChanged() {
        Number fazarfid = (Number) spinnerFazaRfid.getValue();
        MasterSettings.getSettingsInstance().rfiddev.setFazaRFID(fazarfid.byteValue());
        Number czasOtwEz = (Number) spinnerCzasOtwEZ.getValue();
        MasterSettings.getSettingsInstance().rfiddev.setCzasOtwarciaEZ(czasOtwEz.shortValue());
        Number opoKontaktronu = (Number) spinnerOpoznienieKontaktronu.getValue();
        MasterSettings.getSettingsInstance().rfiddev.setOpoznienieKontaktronu(opoKontaktronu.shortValue());
    }

    /**
     * Zapisuje zarejestrowane klucze
     */
    private void zapisz() {
        try {
            Settings m = MasterSettings.getSettingsInstance();
            MasterSettings master = MasterSettings.getMasterInstance();
            ConnectionManager c = ConnectionManager.getInstance();

            // The spinner values are synced and rfiddev is encoded into eeprom_rf before the port
            // and address checks, so the buffer is updated even when the write is then cancelled
            // or refused.
            spinnerChanged();
            m.setEEPROMrfiddev();

            if (comboBoxPort.getSelectedIndex() == -1) {
                Main.alert(Lang.get("wybierz_port"), Lang.get("err"));
                return;
            }
            if (master.isTrybProgSyst && comboBoxRfidAddr.getSelectedIndex() == -1) {
                Main.alert(Lang.get("GlowneRFID.err.selectaddr"), Lang.get("err"));
                return;
            }
            // Nothing is sent until the user confirms the overwrite warning.
            if (Main.yesNo(Lang.get("GlowneRFID.warning_save"))) {
                try {
                    c.createConnection(comboBoxPort.getSelectedItem().toString());
                    if (master.isTrybProgSyst) {
                        RfidAddress rfidAddr = (RfidAddress) comboBoxRfidAddr.getSelectedItem();
                        // In system programming mode the selected device address is sent; outside
                        // it, -1 is passed instead of an address.
                        c.writeMemoryRFIDdev(m.eeprom_rf, rfidAddr.getAddress());
                    } else {
                        c.writeMemoryRFIDdev(m.eeprom_rf, -1);
                    }
                } catch (CommunicationException e) {
                    Main.exception(e);
                }
            }
        } catch (Exception e) {
            java.io.StringWriter errors = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(errors));
            Main.debug(Lang.get("GlowneRFID.err.unknownerr") + errors.toString());
            Main.exception(e);
        }
    }

    /**
     * Czyści zapisane klucze
     */
    public void clearKeys(boolean faza) {
        // With faza true the phase also goes back to its default; with false it keeps its value.
        // In both cases the spinner is synced to the stored phase.
        Settings m = MasterSettings.getSettingsInstance();
        m.rfiddev.clear();
        if (faza) {
            m.rfiddev.setFazaRFID(RFIDdev.DEFAULT_FAZA_RFID);
        }
        spinnerFazaRfid.setValue((int) m.rfiddev.getFazaRFID());
        // The dialog's remembered OP-H4 choices and both checkboxes are reset, so no merge option
        // appears active over an empty list.
        Indywidualne.selected.clear();
        chkKluczeOgolne.setSelected(false);
        chkKluczeIndywidualne.setSelected(false);
        aktualizujIlosc();
    }

    /**
     * Usuwa wszystkie klucze z listy
     */
    private void usunWszystkieRf() {
        // Unlike setTrybPracy, deleting everything keeps the configured phase.
        if (Main.yesNo(Lang.get("GlowneRFID.msg_delall"), Lang.get("uwaga"))) {
            clearKeys(false);
        }
    }

    /**
     * Usuwa jeden klucz
     */
    private void usunKlucz() {
        // Takes the text after the first "0x" in the selected "number: key" entry and removes the
        // key with that text. If there is no "0x", indexOf gives -1 and the substring starts at
        // position 1.
        String tmp = comboBoxRF.getSelectedItem().toString();
        tmp = tmp.substring(tmp.indexOf("0x") + 2);
        MasterSettings.getSettingsInstance().rfiddev.remove(tmp);
        aktualizujIlosc();
    }

    /**
     * Dodaje/usuwa klucze ogólne
     */
    private void chkOgolneAction() throws SettingsException {
        // Keys are compared by value, so unchecking also removes a general key that was added
        // through the individual settings.
        Settings m = MasterSettings.getSettingsInstance();
        List<byte[]> klucze = m.ustawieniaOgolne.getAllRF();

        if (chkKluczeOgolne.isSelected()) {
            for (int i = 0; i < klucze.size(); i++) {
                // The exists check keeps a key that is already stored from being added a second
                // time.
                if (!m.rfiddev.exists(klucze.get(i))) {
                    m.rfiddev.add(klucze.get(i));
                }
            }
        } else {
            for (int i = 0; i < klucze.size(); i++) {
                if (m.rfiddev.exists(klucze.get(i))) {
                    m.rfiddev.remove(klucze.get(i));
                }
            }
        }
        aktualizujIlosc();
    }

    /**
     * Import pliku tekstowego
     */
    private void btnImportPlikClick() throws SettingsException, ReadWriteException {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setApproveButtonText(Lang.get("open"));
        fileChooser.setDialogTitle(Lang.get("UstawieniaOgolneWnd.rf_imp_dialog_title"));
        if (WindowManager.getInstance().currentDirectory != null) {
            fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
        }
        // Nothing happens when the dialog is cancelled; on approval the folder is remembered for
        // the next file dialog.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
                com.tormero.utils.ImportRfidParser parser = new com.tormero.utils.ImportRfidParser(fileChooser
                        .getSelectedFile().toString());
                Settings m = MasterSettings.getSettingsInstance();
                ImportRfidParser.RfidParsedKeys p = parser.getByName("CZYTNIKRF");

                // A file without a "CZYTNIKRF" section raises an alert and changes nothing.
                if (p == null) {
                    Main.alert(Lang.get("GlowneRFID.nokeys_in_file"), Lang.get("err"));
                    return;
                }
                // Every slot up to MAX_RF is scanned, and empty or null keys are skipped. Unlike
                // the checkbox handlers, exists is not checked before add.
                for (int i = 0; i < RFIDdev.MAX_RF; i++) {
                    if (!p.isEmptyKey(i)) {
                        byte[] key = p.getKlucz(i);
                        if (key != null) {
                            m.rfiddev.add(key);
                        }
                    }
                }
            } finally {
                aktualizujIlosc();
            }
        }
    }

    /**
     * Export do pliku
     */
    private void btnExportPlikClick() {
        JFileChooser fileChooser = new com.tormero.utils.FileChooserOverwrite();
        fileChooser.setApproveButtonText(Lang.get("save"));
        fileChooser.setDialogTitle(Lang.get("UstawieniaOgolneWnd.rf_exp_dialog_title"));
        if (WindowManager.getInstance().currentDirectory != null) {
            fileChooser.setCurrentDirectory(new File(WindowManager.getInstance().currentDirectory));
        }
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            WindowManager.getInstance().currentDirectory = fileChooser.getCurrentDirectory().toString();
            Settings m = MasterSettings.getSettingsInstance();
            com.tormero.utils.RfidExporter exporter = new com.tormero.utils.RfidExporter(fileChooser
                    .getSelectedFile()
                    .toString());
            // The node is created with MAX_RF slots so that exported keys keep their slot
            // positions.
            com.tormero.utils.RfidExporter.RfKeysToExport node = exporter.createNode(
                    "CZYTNIKRF",
                    RFIDdev.MAX_RF);
            String key;
            for (int i = 0; i < RFIDdev.MAX_RF; i++) {
                key = m.rfiddev.getKeyAsStr(i);
                // Empty and "P" slots are written as null, which keeps the slot numbering in the
                // file the same as in rfiddev.
                if (key.equals("") || key.equals("P")) {
                    node.setKeyFromStr(null, i);
                } else {
                    node.setKeyFromStr(key, i);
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
     * Dodaje/usuwa klucze indywidualne
     */
    private void chkIndywidualneAction() throws SettingsException {
        Settings m = MasterSettings.getSettingsInstance();
        // Works like chkOgolneAction but over the keys of every individual setting returned by
        // getForSlave.
        List<UstawieniaIndywidualne.UstIndywidualne> ust = m.ustawieniaIndywidualne.getForSlave();
        if (chkKluczeIndywidualne.isSelected()) {
            for (int j = 0; j < ust.size(); j++) {
                List<byte[]> klucze = ust.get(j).getAllRF();
                for (int i = 0; i < klucze.size(); i++) {
                    if (!m.rfiddev.exists(klucze.get(i))) {
                        m.rfiddev.add(klucze.get(i));
                    }
                }
            }
        } else {
            for (int j = 0; j < ust.size(); j++) {
                List<byte[]> klucze = ust.get(j).getAllRF();
                for (int i = 0; i < klucze.size(); i++) {
                    if (m.rfiddev.exists(klucze.get(i))) {
                        m.rfiddev.remove(klucze.get(i));
                    }
                }
            }
        }
        aktualizujIlosc();
    }

    // ===============================================================
    // ========= Okno wyboru kluczy indywidualnych ===================
    private static class Indywidualne extends JDialog {

        private static final long serialVersionUID = 4917930147644499684L;
        private static final int SZEROKOSC = 500;
        private static final int WYSOKOSC = 400;
        /**
         * Static, so the checked entries survive between dialog openings. It holds OP-H4 indexes
         * (address times 4 plus channel) and is emptied by clearKeys.
         */
        public static List<Integer> selected = new ArrayList<>();
        JTable tabela = new JTable();
        /**
         * The number of OP-H4 entries, which is also the number of table rows that
         * zaznaczOdznaczClick and okClick walk.
         */
        private int ilosc = 0;

        public Indywidualne() {
            Settings m = MasterSettings.getSettingsInstance();

            setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
            setResizable(false);
            setModal(true);
            setAlwaysOnTop(true);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(SZEROKOSC, WYSOKOSC);
            setLocationRelativeTo(null);

            ilosc = m.tablicaOPH4.ilosc();
            // With no OP-H4 entries the constructor returns after the alert, before any content is
            // added, and the dialog is never shown.
            if (ilosc <= 0) {
                Main.alert(Lang.get("GlowneRFID.msg_brak_oph4"));
                return;
            }

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout(10, 10));

            // Etykieta z opisem:
            JLabel lblIndInfo = new JLabel(Lang.get("GlowneRFID.btn_rf_ind") + ":", JLabel.CENTER);
            lblIndInfo.setFont(new java.awt.Font("Tahoma", 0, 13));
            lblIndInfo.setPreferredSize(new Dimension(300, 30));
            panel.add(lblIndInfo, BorderLayout.PAGE_START);

            // Tabela:
            int[] nums = m.tablicaOPH4.getIndexes();
            Object[][] wiersze = new Object[ilosc][2];
            boolean isSelected;
            TableWiersz row;
            // The row label is refreshed before the rows are built, because TableWiersz.toString
            // reads it.
            TableWiersz.aktualizujNazwa();
            for (int i = 0; i < ilosc; i++) {
                isSelected = false;
                // Rows are prechecked from the indexes saved by the last okClick.
                if (selected.contains(nums[i])) {
                    isSelected = true;
                }
                row = new TableWiersz(nums[i]);
                wiersze[i][0] = row;
                wiersze[i][1] = isSelected;
            }
            String[] columnNames = {Lang.get("GlowneRFID.tbl_numer"), Lang.get("GlowneRFID.tbl_yn")};

            tabela.setModel(new DefaultTableModel(wiersze, columnNames) {

                private static final long serialVersionUID = 2043588207015443167L;
                // The Boolean column class makes JTable draw checkboxes, and only that column is
                // editable; the first column shows TableWiersz.toString.
                Class<?>[] columnTypes = new Class<?>[]{TableWiersz.class, Boolean.class};

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                    return columnTypes[columnIndex];
                }

                boolean[] canEdit = new boolean[]{false, true};

                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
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
            panelTable.add(tabela.getTableHeader(), BorderLayout.PAGE_START);
            panelTable.add(tabelaScroll, BorderLayout.CENTER);
            panel.add(panelTable, BorderLayout.CENTER);

            // Panel pod tabelą z przyciskami:
            JPanel panelUnder = new JPanel();
            panelUnder.setLayout(new FlowLayout());

            JButton zaznacz = new JButton(Lang.get("GlowneRFID.select_all"));
            zaznacz.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    zaznaczOdznaczClick(true);
                }
            });
            panelUnder.add(zaznacz);

            JButton odznacz = new JButton(Lang.get("GlowneRFID.deselect_all"));
            odznacz.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    zaznaczOdznaczClick(false);
                }
            });
            panelUnder.add(odznacz);

            JButton btnOK = new JButton(Lang.get("save"));
            btnOK.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    try {
                        okClick();
                    } catch (SettingsException e) {
                        Main.exception(e);
                    }
                }
            });
            panelUnder.add(btnOK);

            panel.add(panelUnder, BorderLayout.PAGE_END);
            add(panel);
            setTitle(Lang.get("GlowneRFID.btn_rf_ind"));
            setVisible(true);
            pack();
        }

        /**
         * Changes only the table cells; rfiddev is untouched until okClick runs.
         */
        public void zaznaczOdznaczClick(boolean zaznaczone) {
            for (int i = 0; i < ilosc; i++) {
                tabela.setValueAt(zaznaczone, i, 1);
            }
        }

        public void okClick() throws SettingsException {
            Settings m = MasterSettings.getSettingsInstance();
            TableWiersz row;
            boolean is_sel;
            // Rows are applied in table order, so a key shared by a checked and an unchecked entry
            // ends up present or absent according to the later row.
            for (int z = 0; z < ilosc; z++) {
                // na pozycji [i][0] jest przechowywana nr [adresOPH4][kanalOPH4]:
                row = (TableWiersz) tabela.getValueAt(z, 0);
                // na pozycji [i][1] jest boolean czy zaznaczone:
                is_sel = (Boolean) tabela.getValueAt(z, 1);

                // The OP-H4 address and channel are combined by
                // UstawieniaIndywidualne.generateNrAdrOPH4 into the key under which the individual
                // settings are looked up.
                byte kanAdrOPH4 = UstawieniaIndywidualne.generateNrAdrOPH4((byte) row.adres,
                        (byte) row.kanal);
                List<UstawieniaIndywidualne.UstIndywidualne> ust = m.ustawieniaIndywidualne.getAll(kanAdrOPH4);
                if (is_sel) {
                    if (!selected.contains(row.getIndex())) {
                        selected.add(row.getIndex());
                    }
                    for (int j = 0; j < ust.size(); j++) {
                        List<byte[]> klucze = ust.get(j).getAllRF();
                        for (int i = 0; i < klucze.size(); i++) {
                            if (!m.rfiddev.exists(klucze.get(i))) {
                                m.rfiddev.add(klucze.get(i));
                            }
                        }
                    }
                } else {
                    if (selected.contains(row.getIndex())) {
                        // getIndex returns an Integer, so List.remove(Object) runs and removes the
                        // index by value, not by position.
                        selected.remove(row.getIndex());
                    }
                    for (int j = 0; j < ust.size(); j++) {
                        List<byte[]> klucze = ust.get(j).getAllRF();
                        for (int i = 0; i < klucze.size(); i++) {
                            if (m.rfiddev.exists(klucze.get(i))) {
                                m.rfiddev.remove(klucze.get(i));
                            }
                        }
                    }
                }

            }

            // The main panel is reached through WindowManager because this static nested dialog
            // has no reference to it.
            WindowManager.getInstance().glowneRFID.aktualizujIlosc();

            dispose();
        }
    }

    /**
     * One table row per OP-H4 entry. The index packs the address and the channel as address times
     * 4 plus channel.
     */
    public static class TableWiersz {

        public int adres;
        public int kanal;
        public short numer;
        /**
         * Static, so every row shares the label chosen by the last aktualizujNazwa call.
         */
        private static String nazwa;

        public static void aktualizujNazwa() {
            String[] nazwy = {Lang.get("name_budynek"), Lang.get("name_blok"),
                    Lang.get("name_pietro"), Lang.get("name_klatka")};
            try {
                // wyb2et_nazwa picks one of the four labels. An index out of range, or any other
                // exception, falls back to the table number heading.
                nazwa = nazwy[MasterSettings.getSettingsInstance().ustawieniaOgolne.wyb2et_nazwa];
            } catch (Exception e) {
                nazwa = Lang.get("GlowneRFID.tbl_numer");
            }
        }

        public TableWiersz(int index) {
            // Example: index 13 gives address 3 and channel 1, and getIndex turns that back into 3
            // * 4 + 1 = 13.
            adres = index / 4;
            kanal = index % 4;
            numer = MasterSettings.getSettingsInstance().tablicaOPH4.getNumByIndex(index);
        }

        public TableWiersz(int adres, int kanal) {
            this.adres = adres;
            this.kanal = kanal;
            // Computes the same index as getIndex to look up the displayed number.
            numer = MasterSettings.getSettingsInstance().tablicaOPH4.getNumByIndex(adres * 4 + kanal);
        }

        @Override
        public String toString() {
            return nazwa + " " + numer + Lang.get("GlowneRFID.adres") + adres + ", "
                    + Lang.get("GlowneRFID.kanal") + kanal + ")";
        }

        private Integer getIndex() {
            return (adres * 4) + kanal;
        }
    }

    /**
     * A device address paired with the OP-H4 label that aktualizuj sets, or null when none is
     * known.
     */
    private static class RfidAddress {

        private final int address;
        private String oph4Addr;

        RfidAddress(int address) {
            this.address = address;
        }

        int getAddress() {
            return address;
        }

        void setOph4Addr(String oph4Addr) {
            this.oph4Addr = oph4Addr;
        }

        String getOph4Addr() {
            return oph4Addr;
        }

        @Override
        public String toString() {
            // Used by the address combo to draw each item, so a label appears next to the number
            // only while oph4Addr is non-null.
            String s = Integer.toString(address);
            if (oph4Addr != null) {
                s += " (ADR: OP-H4_" + getOph4Addr() + ")";
            }
            return s;
        }
    }
}
