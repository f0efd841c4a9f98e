/*
 * Provides a modal dialog for viewing and editing the codes stored in the master settings for each
 * panel channel that SystemProgramming reports as connected. refreshKody rebuilds the combo box
 * from the connected-panel list and marks rows that already have a code. Choosing a row calls
 * comboPaneleChange, which loads that row's code into the text field and enables the two action
 * buttons. Saving writes the field back through kodySerwisowe.setKod and then rebuilds the list.
 * Changing a code opens DialogZmienKod for the selected panel.
 */
package com.tormero.wnds;

import com.tormero.connection.Frame;
import com.tormero.connection.SystemProgramming;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.settings.MasterSettings;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogKodySerwisowe extends JDialog {
    private static final long serialVersionUID = -1881929626218171153L;
    
    /**
     * Holds one Wiersz per connected address/extension/channel combination. The selected row
     * decides which code the text field and both buttons act on.
     */
    private final JComboBox<Wiersz> comboPanele = new JComboBox<>();
    private final JTextField txtKod = new JTextField();
    private final JButton btnZapiszKod = new JButton();
    private final JButton btnZmienKod = new JButton();
    private final JButton btnKoniec = new JButton();
    private final JCheckBox chkZapiszDoPliku = new JCheckBox();
    
    /**
     * Not used by this dialog itself; it is only passed on to DialogZmienKod.
     */
    private final String port;
    /**
     * Set while refreshKody is filling the combo box. removeAllItems and addItem fire action
     * events, and this flag makes comboPaneleChange ignore them.
     */
    private boolean isRefreshing = false;

    public DialogKodySerwisowe(String port) {
        this.port = port;
        super.setModal(true);
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        super.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        super.setLocation(50, 50);
        super.setSize(320, 280);
        super.setIconImage(Toolkit.getDefaultToolkit().getImage( getClass().getResource("/elfon.png")));
        super.setTitle(Lang.get("pk_btn_kodyserwis"));

        // Both buttons start disabled. Only comboPaneleChange enables them, once a row is
        // selected, so their handlers can assume getSelectedItem is non-null.
        btnZapiszKod.setEnabled(false);
        btnZapiszKod.setText(Lang.get("dlg_kodyserwis_save_code"));
        btnZapiszKod.addActionListener((ActionEvent evt) -> DialogKodySerwisowe.this.btnZapiszKod());

        btnZmienKod.setEnabled(false);
        btnZmienKod.setText(Lang.get("dlg_kodyserwis_change_code"));
        btnZmienKod.addActionListener((ActionEvent evt) -> DialogKodySerwisowe.this.btnZmienKod());

        btnKoniec.setText(Lang.get("zakoncz"));
        btnKoniec.addActionListener((ActionEvent evt) -> DialogKodySerwisowe.this.btnKoniec());

        comboPanele.addActionListener((ActionEvent evt) -> DialogKodySerwisowe.this.comboPaneleChange());

        chkZapiszDoPliku.setText(Lang.get("dlg_kodyserwis_save_to_file"));
        chkZapiszDoPliku.setSelected(MasterSettings.getMasterInstance().kodySerwisowe.zapisz_do_pliku);
        // The checkbox writes straight into the shared master settings on every toggle. No Save
        // click is needed for this value.
        chkZapiszDoPliku.addActionListener((ActionEvent evt) -> MasterSettings.getMasterInstance().kodySerwisowe.zapisz_do_pliku = chkZapiszDoPliku.isSelected());

        JPanel panelMain = new JPanel();
        panelMain.setLayout(new GridLayout(0, 1, 5, 5));
        panelMain.add(new javax.swing.JLabel(Lang.get("dlg_kodyserwis_select_panel")));
        panelMain.add(comboPanele);
        JPanel panelKod = new JPanel();
        panelKod.setLayout(new BoxLayout(panelKod, BoxLayout.LINE_AXIS));
        panelKod.add(new JLabel(Lang.get("dlg_kodyserwis_lbl_code")));
        panelKod.add(txtKod);
        panelMain.add(panelKod);
        panelMain.add(btnZapiszKod);
        panelMain.add(btnZmienKod);
        panelMain.add(btnKoniec);
        panelMain.add(chkZapiszDoPliku);

        JPanel panelNadMain = new JPanel();
        panelNadMain.setLayout(new BoxLayout(panelNadMain, BoxLayout.PAGE_AXIS));
        panelNadMain.add(Box.createRigidArea(new Dimension(15, 15)));
        panelNadMain.add(panelMain);
        panelNadMain.add(Box.createRigidArea(new Dimension(15, 15)));

        super.getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));
        super.add(Box.createRigidArea(new Dimension(20, 20)));
        super.add(panelNadMain);
        super.add(Box.createRigidArea(new Dimension(20, 20)));

        // Must run before setVisible. For a modal dialog, setVisible(true) blocks until dispose,
        // so anything after it would only run once the dialog has closed.
        refreshKody();

        super.setVisible(true);
    }
    
    /**
     * Rebuilds the combo box so it lists only panels present in sp.getConnectedPanels(). Each
     * row's isKod flag comes from whether getKod returns a non-null value.
     */
    private void refreshKody()
    {
        isRefreshing = true;
        
        MasterSettings m = MasterSettings.getMasterInstance();
        SystemProgramming sp = SystemProgramming.getInstance();
        List<SystemProgramming.ConnectedPanel> connectedPanels = sp.getConnectedPanels();
        
        comboPanele.removeAllItems();
        // First pass covers ADRES_OPH4_MASTER panels, extension addresses 0..1 and channels 0..3.
        // Their codes are looked up under address 0 with the extension byte, and the break adds
        // each combination at most once even when several connected entries match.
        for (int i = 0; i < 2; ++i)
            for (int j = 0; j < 4; ++j)
            {
                boolean isKod = (m.kodySerwisowe.getKod(0, j, (byte)i)!=null);
                
                for (SystemProgramming.ConnectedPanel cp : connectedPanels)
                    if (cp.adres == Frame.ADRES_OPH4_MASTER && cp.ext_addr == (byte) i && cp.kanal == j)
                    {
                        comboPanele.addItem(new Wiersz(0,j,(byte)i,isKod));
                        break;
                    }
            }
        // Second pass covers addresses 1..15, channels 0..3, with extension 0. Address 0 itself
        // only appears through the first pass.
        for (int i = 1; i <= 15; ++i)
            for (int j = 0; j < 4; ++j)
            {
                boolean isKod = (m.kodySerwisowe.getKod(i, j, (byte)0)!=null);
                
                for (SystemProgramming.ConnectedPanel cp : connectedPanels)
                    if (cp.adres == i && cp.kanal == j)
                    {
                        comboPanele.addItem(new Wiersz(i,j,(byte)0,isKod));
                        break;
                    }
            }
        // Leaves nothing selected after a rebuild. comboPaneleChange then clears the field and
        // disables the buttons until the user picks a row again.
        comboPanele.setSelectedIndex(-1);
        
        isRefreshing = false;
        comboPaneleChange();
    }
    
    /**
     * Parses the field as a decimal Integer. A blank or whitespace-only field passes null to
     * setKod, the same value getKod gives for a row without a code. Any other unparsable text, for
     * example "12a" or " 12" with a leading space, shows an error and saves nothing.
     */
    private void btnZapiszKod()
    {
        MasterSettings m = MasterSettings.getMasterInstance();
        Wiersz w = (Wiersz) comboPanele.getSelectedItem();
        Integer kod = null;
        
        try {
            kod = Integer.valueOf(txtKod.getText());
        } catch (Exception e) {
            if(!txtKod.getText().trim().equals(""))
            {
                Main.alert(Lang.get("dlg_kodyserwis_code_nan"), Lang.get("err"));
                return;
            }
            kod = null;
        }
        
        m.kodySerwisowe.setKod(w.adres, w.kanal, w.ext_addr, kod);
        
        // Rebuilding refreshes the (KOD) markers. It also clears the selection, so the user must
        // pick the row again to edit it.
        refreshKody();
    }
    
    private void btnZmienKod()
    {
        Wiersz w = (Wiersz) comboPanele.getSelectedItem();
        // The target address passed to DialogZmienKod defaults to ADRES_SL255. It becomes
        // ADRES_MA765 only for rows on ADRES_OPH4_MASTER.
        byte adres = Frame.ADRES_SL255;
        if (w.adres == Frame.ADRES_OPH4_MASTER)
            adres = Frame.ADRES_MA765;
        
        new DialogZmienKod(port, adres, w.adres, w.ext_addr, w.kanal);
    }
    
    private void btnKoniec()
    {
        super.dispose();
    }
    
    private void comboPaneleChange() {
        // Also runs once at the end of refreshKody with isRefreshing false. Because the selection
        // is -1 at that point, this reset branch is taken.
        if(isRefreshing || comboPanele.getSelectedItem() == null) {
            txtKod.setText("");
            btnZapiszKod.setEnabled(false);
            btnZmienKod.setEnabled(false);
            return;
        }
        
        MasterSettings m = MasterSettings.getMasterInstance();
        Wiersz w = (Wiersz) comboPanele.getSelectedItem();
        Integer kod = m.kodySerwisowe.getKod(w.adres, w.kanal, w.ext_addr);
        if(kod != null) {
            txtKod.setText(kod.toString());
        } else {
            txtKod.setText("");
        }
        
        btnZapiszKod.setEnabled(true);
        btnZmienKod.setEnabled(true);
    }
    
    /**
     * One combo-box row: a panel address, channel and extension byte, plus a flag recorded at
     * build time saying whether a code existed. The flag is not updated until the next
     * refreshKody.
     */
    private class Wiersz
    {
        public int adres;
        public int kanal;
        public byte ext_addr;
        public boolean isKod;

        public Wiersz(int adres, int kanal, byte ext_addr, boolean isKod)
        {
            this.adres = adres;
            this.kanal = kanal;
            this.ext_addr = ext_addr;
            this.isKod = isKod;
        }

        @Override
        public String toString()
        {
            // The extension byte is shown only for OPH4 master rows. For example, address 5,
            // channel 2 with a code renders as "<adres>: 5, <kanal>: 2 (KOD)", with the labels
            // taken from Lang.
            String s = Lang.get("adres")+": "+adres;
            if (adres == Frame.ADRES_OPH4_MASTER)
                s += "_"+ext_addr;
            s += ", "+Lang.get("kanal")+": "+kanal;
            if (isKod)
                s += " (KOD)";
            return s;
        }
    }
}
