/*
 * Shows the startup window where the user picks a working mode and the interface language before
 * the main window opens. The constructor first loads the saved language from config.cfg, so every
 * label is created in that language, and then builds and shows the form. Changing the language
 * combo re-initialises Lang and relabels the widgets at once. Pressing OK writes the current
 * language back to config.cfg, turns the radio and panel choice into mode 0, 1 or 2, passes it to
 * MainWnd.createWindow and disposes this frame. Exit and the close button both end the process.
 */
package com.tormero.main;

import com.tormero.main.Lang.Language;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

public class StartWnd extends JFrame {
    private static final long serialVersionUID = 5164030674295664016L;
    
    private static final int SZEROKOSC = 400;
    private static final int WYSOKOSC = 450;
    /**
     * These exact strings are both the combo entries and the values okClick compares against, so
     * changing one changes what is shown and what is matched together.
     */
    private static final String PANEL_SL255 = "Panel SL255";
    private static final String PANEL_255V2 = "Panel 255";
    
    private JRadioButton radioTrybWielowejsciowy;
    private JRadioButton radioTrybJednowejsciowy;
    private JComboBox<String> comboJednowejsciowy;
    private JComboBox<Language> comboLang;
    private JButton btnExit;
    private JButton btnOk;
    private JLabel labelInfo;
    private JLabel lblWybTyp;
    
    public StartWnd() {
        super(Main.PROGNAME + " v" + Main.VERSION);
        
        Main.initUncaughtExceptionHandler(); //Obsługa wyjątków
        
        // Must run before any Lang.get call below, otherwise the widgets would be labelled before
        // the saved language is applied.
        getLanguage();

        // Inicjalizacja okna
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(SZEROKOSC, WYSOKOSC);
        setLocationRelativeTo(null);
        
        // Windows Look and Feel
        try {
            // The look and feel is set before the components are created so they use it. On
            // failure it falls back to the system look, then to the cross-platform one, and only
            // if all three fail does it show an error and exit with status 1.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                try {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                } catch (Exception exx) {
                    Main.alert(Lang.get("cannot_create_iface"), Lang.get("err"));
                    System.exit(1);
                }
            }
        }
        
        setResizable(false);
        
        // Inicjalizacja komponentów
        radioTrybWielowejsciowy = new JRadioButton(Lang.get("start_master"));
        radioTrybWielowejsciowy.setFont(new Font("Tahoma", Font.PLAIN, 13));
        
        radioTrybJednowejsciowy = new JRadioButton(Lang.get("start_slave"));
        radioTrybJednowejsciowy.setFont(new Font("Tahoma", Font.PLAIN, 13));
        
        comboJednowejsciowy = new JComboBox<String>();
        comboJednowejsciowy.setFont(new Font("Tahoma", Font.PLAIN, 13));
        comboJednowejsciowy.setModel(new DefaultComboBoxModel<String>(new String[] {PANEL_SL255, PANEL_255V2}));
        
        ButtonGroup group = new ButtonGroup();
        group.add(radioTrybJednowejsciowy);
        group.add(radioTrybWielowejsciowy);
        // radioTrybWielowejsciowy is the default, so the panel combo starts disabled to match;
        // radioClick keeps the two in step afterwards by enabling the combo only while
        // radioTrybJednowejsciowy is selected.
        radioTrybWielowejsciowy.setSelected(true);
        comboJednowejsciowy.setEnabled(false);
        
        btnExit = new JButton(Lang.get("exit"));
        btnExit.setFont(new Font("Tahoma", Font.PLAIN, 13));
        btnOk = new JButton(Lang.get("OK"));
        btnOk.setFont(new Font("Tahoma", Font.BOLD, 13));
        
        labelInfo = new JLabel(Lang.get("start_choose"));
        labelInfo.setFont(new Font("Tahoma", Font.PLAIN, 14));
        
        lblWybTyp = new JLabel(Lang.get("start_typ"));
        lblWybTyp.setFont(new Font("Tahoma", Font.PLAIN, 13));
        
        ImageIcon img = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/logo.png"))); 
        ImagePanel panelImg = new ImagePanel(img.getImage(), 10, 10);
        
        // This label holds both languages and changeLanguage never relabels it, so it stays the
        // same whatever language is selected.
        JLabel lblLang = new JLabel("Wybierz język / select language:");
        lblLang.setFont(new Font("Tahoma", Font.PLAIN, 11));
        comboLang = new JComboBox<Language>();
        for(Language lang : Language.values()) { comboLang.addItem(lang); }
        comboLang.setFont(new Font("Tahoma", Font.PLAIN, 11));
        // The initial value is selected before the listener is attached, so setting it does not
        // call changeLanguage.
        comboLang.setSelectedItem(Lang.getLanguage());
        comboLang.addActionListener((ActionEvent evt) -> {
            changeLanguage((Language) comboLang.getSelectedItem());
        });

        // Panel wyboru
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
            // Panel wyboru
            JPanel panelWybor = new JPanel();
            // Five rows, top to bottom: the info label, the two radio buttons, the panel type row
            // and the Exit/OK row.
            panelWybor.setLayout(new GridLayout(5, 1, 5, 5));

            panelWybor.add(labelInfo);
            panelWybor.add(radioTrybWielowejsciowy);
            panelWybor.add(radioTrybJednowejsciowy);
            
            JPanel panelWyborJednowej = new JPanel();
            panelWyborJednowej.setLayout(new FlowLayout(FlowLayout.LEADING, 20, 5));
            panelWyborJednowej.add(lblWybTyp);
            panelWyborJednowej.add(comboJednowejsciowy);
            panelWybor.add(panelWyborJednowej);

            JPanel panelOkExit = new JPanel();
            // The 180-pixel gap pushes Exit to the left and OK to the right across the
            // 400-pixel-wide frame.
            panelOkExit.setLayout(new GridLayout(1, 2, 180, 0));
            panelOkExit.add(btnExit);
            panelOkExit.add(btnOk);
            panelWybor.add(panelOkExit);
            
            // Panel do wyboru języka
            JPanel panelLang = new JPanel();
            panelLang.setLayout(new GridLayout(1, 2, 50, 0));
            panelLang.add(lblLang);
            panelLang.add(comboLang);
        
        panel.add(panelWybor, BorderLayout.PAGE_START);
        panel.add(panelImg, BorderLayout.CENTER);
        panel.add(panelLang, BorderLayout.PAGE_END);
        
        getContentPane().add(panel);
        
        // Event-y
        radioTrybWielowejsciowy.addActionListener((ActionEvent evt) -> radioClick());
        radioTrybJednowejsciowy.addActionListener((ActionEvent evt) -> radioClick());
        
        btnOk.addActionListener((ActionEvent evt) -> okClick());
        btnExit.addActionListener((ActionEvent evt) -> System.exit(0));
        
        // Wyświetlamy
        setVisible(true);
    }
    
    /**
     * Draws one image scaled to fit the panel with its aspect ratio kept, centred horizontally and
     * centred vertically in the height left after the top and bottom paddings.
     */
    private class ImagePanel extends JPanel {
        private static final long serialVersionUID = 1625467273538637939L;
        
        private final Image img;
        private final int paddingTop;
        private final int paddingBottom;

        public ImagePanel(Image img, int paddingTop, int paddingBottom) {
            this.img = img;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
        }

        @Override
        public void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics so the rendering hints set here do not carry over
            // into other painting; the copy is disposed at the end.
            Graphics2D g2d = (Graphics2D) g.create();
            
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            
            int panelWidth = getWidth();
            int panelHeight = getHeight() - paddingTop - paddingBottom;
            
            int imageWidth = img.getWidth(this);
            int imageHeight = img.getHeight(this);
            
            double widthRatio = (double)panelWidth / imageWidth;
            double heightRatio = (double)panelHeight / imageHeight;
            // The smaller ratio wins so the whole image fits. Example: a 400x200 panel with
            // paddings 10 and 10 leaves 180 of height; a 300x100 image gives ratios 1.33 and 1.8,
            // so the scale is 1.33 and it is drawn 400x133 at x=0, y=10+(180-133)/2=33. Images
            // smaller than the panel are scaled up.
            double scaleFactor = Math.min(widthRatio, heightRatio);
            
            int scaledWidth = (int)(imageWidth * scaleFactor);
            int scaledHeight = (int)(imageHeight * scaleFactor);
            
            int x = (panelWidth - scaledWidth) / 2;
            int y = paddingTop + (panelHeight - scaledHeight) / 2;
            
            g2d.drawImage(img, x, y, scaledWidth, scaledHeight, this);
            g2d.dispose();
        }
    }
    
    /**
     * Reads lang_id from the config file and initialises Lang with it. Only the first line whose
     * key, trimmed and lower-cased, equals lang_id counts. For the line "LANG_ID : 2" the key
     * becomes lang_id and the value 2, so langid is 2. A missing or unreadable file leaves langid
     * at 0. Any exception while reading, such as a line without a colon or a value that is not a
     * number, is swallowed, and langid also stays 0 then.
     */
    private void getLanguage() {
        int langid = 0;

        File conf = new File(Main.CFG_PATH + "config.cfg");
        if(conf.isFile()) { //Odczytaj język
            if(conf.canRead()) {
                try {
                    Scanner in = new Scanner(conf);
                    while(in.hasNextLine()) {
                        String line = in.nextLine();
                        String[] parts = line.split(":", 2);
                        parts[0] = parts[0].trim().toLowerCase();
                        parts[1] = parts[1].trim();

                        if(parts[0].equals("lang_id")) {
                            langid = Integer.valueOf(parts[1]);
                            break;
                        }
                    }
                    in.close();
                } catch (Exception e) {}
            }
        }
        Language lang = Language.getById(langid);
        Lang.initLang(lang);
    }
    
    /**
     * Applies the new language at once and fetches the text again for each widget that was
     * labelled through Lang. Nothing is written to config.cfg until okClick.
     */
    private void changeLanguage(Language lang) {
        Lang.initLang(lang);
        radioTrybWielowejsciowy.setText(Lang.get("start_master"));
        radioTrybJednowejsciowy.setText(Lang.get("start_slave"));
        btnExit.setText(Lang.get("exit"));
        btnOk.setText(Lang.get("OK"));
        labelInfo.setText(Lang.get("start_choose"));
        lblWybTyp.setText(Lang.get("start_typ"));
    }
    
    /**
     * Overwrites config.cfg with a single lang_id line holding the id of the current Lang
     * language, the format getLanguage reads back. If the file cannot be created, the exception
     * text and a localized message are shown, and okClick still goes on to open the main window.
     */
    private void saveLanguage() {
        try {
            PrintWriter writer = new PrintWriter(Main.CFG_PATH + "config.cfg");
            writer.println("lang_id: "+Lang.getLanguage().getId());
            writer.close();
        } catch (FileNotFoundException e) {
            Main.alert(e.toString());
            Main.alert(Lang.get("start_lang_err_savefile"), Lang.get("err"));
        }
    }
    
    private void radioClick() {        
        if(radioTrybWielowejsciowy.isSelected()) {
            comboJednowejsciowy.setEnabled(false);
        }
        else if(radioTrybJednowejsciowy.isSelected()) {
            comboJednowejsciowy.setEnabled(true);
        }
    }
    
    /**
     * Mode 0 is radioTrybWielowejsciowy. With radioTrybJednowejsciowy selected, PANEL_SL255 gives
     * 1 and PANEL_255V2 gives 2.
     */
    private void okClick() {
        int tryb = 0;
        
        saveLanguage();
        
        if(radioTrybWielowejsciowy.isSelected()) {
            tryb = 0;
        }
        else if(radioTrybJednowejsciowy.isSelected()) {
            if(comboJednowejsciowy.getSelectedItem().equals(StartWnd.PANEL_SL255)) {
                tryb = 1;
            }
            else if(comboJednowejsciowy.getSelectedItem().equals(StartWnd.PANEL_255V2)) {
                tryb = 2;
            }
        }
        
        // The main window is created before this frame is disposed.
        MainWnd.createWindow(tryb);
        this.dispose();
    }
}
