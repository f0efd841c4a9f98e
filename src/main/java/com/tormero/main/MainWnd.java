/*
 * Builds the program's single main frame. A communication panel sits on the left, a tabbed main
 * area holds tabs chosen by work mode 0, 1 or 2, and a status bar's label and progress bar are
 * handed to WindowManager. Every panel is taken from fields of WindowManager, so its createWnds
 * must run before the tabs are filled. Radio items in the menu switch the mode after confirmation
 * by rebuilding the tabs through trybMainWnd and then re-running resizer. Resize and window-state
 * listeners keep the panels sized to the content pane. An update check reads a version text over
 * the network on a separate thread.
 */
package com.tormero.main;

import com.tormero.connection.ConnectionManager;
import com.tormero.exceptions.CommunicationException;
import com.tormero.settings.MasterSettings;
import com.tormero.wnds.DialogAbout;
import com.tormero.wnds.GlowneAktualizacjaUrzadzen;
import com.tormero.wnds.GlowneListaLokatorow;
import com.tormero.wnds.GlowneRFID;
import com.tormero.wnds.OknoOPH4panel;
import com.tormero.wnds.PanelKomunikacji;
import com.tormero.wnds.UstawieniaOgolneWnd;
import com.tormero.wnds.UstawieniaOph4;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;

public class MainWnd extends JFrame {
    private static final long serialVersionUID = 7979890704198783624L;
    /**
     * Set only by createWindow, so at most one frame is built through it.
     */
    private static MainWnd instance = null;
    /**
     * Only the first call builds and returns the frame; every later call returns null instead of
     * the existing window, so later callers must use getInstance.
     */
    public static MainWnd createWindow(int tryb){
        if(instance == null){
            instance = new MainWnd(tryb);
            return instance;
        }
        return null;
    }
    public static MainWnd getInstance(){
        return instance;
    }
    /**
     * Read and set by onWindowStateChanged so the first non-maximized state change forces a
     * fitting size once.
     */
    boolean wasResizedOnStartup = false;

    /**
     * One item per mode (0, 1, 2), kept as fields so trybWieloJedno can read the selection and
     * setSelectionTryb can restore it.
     */
    private JRadioButtonMenuItem tryb_wielo, tryb_jedno, tryb_jedno_v2;
    private JPanel mainPanel, statusPanel;
    private PanelKomunikacji panelKomunikacji;
    private JProgressBar statusProgress;
    private JLabel statusLabel;
    private JPanel glowneOkno; //panel ktory jest/moze byc zmieniony
    private UstawieniaOgolneWnd ustOgolne;
    private UstawieniaOph4 ustOph4;
    private GlowneListaLokatorow listaLokatorow;
    private GlowneAktualizacjaUrzadzen aktualizacjaUrzadzen;
    private GlowneRFID glowneRFID;
    /**
     * Non-null only after modes 1 or 2 register the embedded panel; resizer touches it only while
     * WindowManager reports it registered.
     */
    private OknoOPH4panel oknoOph4Panel;
    private JTabbedPane tabs;

    private MainWnd(int tryb) {
        super(Main.PROGNAME + " v" + Main.VERSION);
        super.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/elfon.png")));
        Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        // Closing does not dispose the frame directly, so the listener below can route it through
        // windowClose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                windowClose();
            }
        });

        setLocation(5, 5);
        // Leaves a 100 px margin inside the usable screen area before asking for the maximized
        // state.
        setSize(maxBounds.width - 100, maxBounds.height - 100);
        setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);

            //GUI:
            JPanel panel = new JPanel(new BorderLayout());

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    resizer();
                }
            });

            addWindowStateListener(new WindowStateListener() {
                public void windowStateChanged(WindowEvent e) {
                    onWindowStateChanged(e);
                }
            });

            // Must run before createMainWnd and before panelKomunikacji is read, because both take
            // ready-made panels from WindowManager fields.
            WindowManager.getInstance().createWnds(); //tworzenie wsyzstkieh pozostałych okien programu

                mainPanel = new JPanel(); //panel z subpanelami
                mainPanel.setLayout(new GridBagLayout());
                glowneOkno = createMainWnd(tryb); //glowne okno
                panelKomunikacji = WindowManager.getInstance().panelKomunikacji; //panel komunikacji
                GridBagConstraints constraintsPanel = new GridBagConstraints();
                GridBagConstraints constraintsGlowne = new GridBagConstraints();
                constraintsPanel.anchor = GridBagConstraints.FIRST_LINE_START;
                constraintsPanel.gridx = 0;
                constraintsPanel.gridy = 0;
                // 0 equals GridBagConstraints.REMAINDER, so the communication panel spans the
                // remaining rows.
                constraintsPanel.gridheight = 0;
                // Weights 0.2 against 4 split extra width about 1:20, e.g. 420 spare pixels give
                // 20 to this panel and 400 to the tabs.
                constraintsPanel.weightx = 0.2;
                constraintsPanel.fill = GridBagConstraints.HORIZONTAL;
                mainPanel.add(panelKomunikacji, constraintsPanel);
                constraintsGlowne.gridx = 1;
                constraintsGlowne.gridy = 0;
                constraintsGlowne.weightx = 4;
                constraintsGlowne.gridwidth = GridBagConstraints.REMAINDER;
                constraintsGlowne.fill = GridBagConstraints.HORIZONTAL;
                mainPanel.add(glowneOkno, constraintsGlowne);

                statusPanel = new JPanel();
                statusPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
                // The width taken here is replaced by resizer once the frame is shown; only the 25
                // px height matters now.
                statusPanel.setPreferredSize(new Dimension(getContentPane().getWidth(), 25));
                statusPanel.setLayout(new BorderLayout());
                statusLabel = new JLabel(Lang.get("main_welcome") + " " + Main.PROGNAME + " v" + Main.VERSION);
                statusProgress = new JProgressBar(0, 100);
                statusProgress.setValue(0);
                statusProgress.setStringPainted(true);
                // Only the 400 px width counts, since BorderLayout stretches east components to
                // the panel's height.
                statusProgress.setPreferredSize(new Dimension(400, 0));
                statusPanel.add(statusLabel, BorderLayout.WEST);
                statusPanel.add(statusProgress, BorderLayout.EAST);
                // Lets other windows report progress and messages through this status bar.
                WindowManager.getInstance().setStatusBar(statusProgress, statusLabel);

                mainPanel.setAutoscrolls(true);
                mainPanel.setMinimumSize(null);
                mainPanel.getAccessibleContext().setAccessibleParent(this);

            // In NORTH the main panel gets its preferred height, which resizer sets from the
            // content pane height.
            panel.add(mainPanel, BorderLayout.NORTH); //GUI
            panel.add(statusPanel, BorderLayout.SOUTH);
            panel.setOpaque(true);

        setContentPane(panel);
        setJMenuBar(createMenu(tryb));

        // Packing and showing first gives the content pane real dimensions, which resizer then
        // reads.
        pack();
        setVisible(true);
        resizer();

            // auto=true keeps the startup check silent when there is no update or when it fails.
            if(!Main.isDebug())sprawdzAktualizacje(true); //nie sprawdza aktualizacji gdy aplikacja jest w trybie roboczym
    }

    /**
     * In system-programming mode it opens a connection on the system-programming port and sends
     * the stop command first; a CommunicationException is only printed, so closing still goes
     * ahead.
     */
    public void windowClose(){
        if (MasterSettings.getMasterInstance().isTrybProgSyst)
            try {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                connectionManager.createConnection(connectionManager.getPortSystemProgramming());
                connectionManager.sendOPHstopProg();
            } catch (CommunicationException e) {
                e.printStackTrace();
            }

        WindowManager.getInstance().closeMainWnd();
    }
    /**
     * tabs must exist before trybMainWnd runs, because that method clears it and fills it again.
     */
    private JPanel createMainWnd(int tryb){
        WindowManager windowManager = WindowManager.getInstance();
        JPanel glownyPanel = new JPanel();
            glownyPanel.setLayout(new BorderLayout());
            tabs = new JTabbedPane();
                ustOgolne = windowManager.ustawieniaOgolne;
                    ustOph4 = windowManager.ustawieniaOph4;
                    aktualizacjaUrzadzen = windowManager.glowneAktualizacjaUrzadzen;
                    listaLokatorow = windowManager.glowneListaLokatorow;
                    glowneRFID = windowManager.glowneRFID;
                    trybMainWnd(tryb); //czyszczenie zakladek ustvien i wrzucenie tam odpowiednich paneli dla tego co ma byc dostepne w danym trybie pracy
                glownyPanel.add(tabs);
        return glownyPanel;
    }
//============================= co ma zawierac MainWnd (w zakladkach) w zaleznosci od wybranego trybu programu
    private void trybMainWnd(int tryb){
        // Tab order by mode: 0 gives general settings, OPH4 settings, update, tenant list, RFID; 1
        // or 2 gives general settings, embedded single-input panel, update, RFID; any other value
        // leaves only general settings, update and RFID.
        WindowManager windowManager = WindowManager.getInstance();
        MasterSettings.getMasterInstance().setTrybPracy(tryb);
            tabs.removeAll();

                // A new scroll pane is made on each rebuild, since removeAll dropped the previous
                // one.
                JScrollPane scrollOgolne = new JScrollPane();
                scrollOgolne.setViewportView(ustOgolne);
                tabs.addTab(Lang.get("main_ust_ogolne"), scrollOgolne);

                if(tryb == 0){
                    // Clearing the reference and unregistering stops resizer from resizing the
                    // embedded panel in this mode.
                    oknoOph4Panel = null;
                    windowManager.unregisterOknoOPH4panel(); //odrejestrowywanie okna OPH4 jako panelu
                    JScrollPane scrollOph4 = new JScrollPane();
                        // Each mouse-wheel step scrolls 16 px.
                        scrollOph4.getVerticalScrollBar().setUnitIncrement(16);
                        scrollOph4.setViewportView(ustOph4);
                    tabs.addTab(Lang.get("main_oph4"), scrollOph4);

                }else if(tryb == 1 || tryb == 2){ //1 i 2 = tryby jednowejsciowe
                    // The OPH4 window is closed before it is shown as an embedded panel, so it
                    // never appears both ways at once.
                    if(windowManager.isOpenedOknoOPH4()){ //zamykanie okna OPH4 jesli bylo otwarte podczas przelaczania
                        windowManager.closeOknoOph4();
                    }
                    if(windowManager.isRegisteredOknoOPH4panel()){
                        windowManager.unregisterOknoOPH4panel(); //na wszelki wypadek ponowne odrejestrowanie "panelu"
                    }
                    oknoOph4Panel = windowManager.registerOknoOPH4panel(); //rejestrowywanie jako panel
                    JPanel oph4panel = new JPanel();
                    // With a null layout the panel keeps the bounds set here and later by resizer.
                    oph4panel.setLayout(null);
                    // 1035×740 is the upper bound that resizer also caps to.
                    oknoOph4Panel.setBounds(0, 0, 1035, 740);
                    oph4panel.add(oknoOph4Panel);
                    JScrollPane scrollOph4Panel = new JScrollPane(); //wszystko w scrollu
                    scrollOph4Panel.setViewportView(oph4panel);
                    tabs.addTab(Lang.get("main_jednowej"), scrollOph4Panel);
                }

                tabs.addTab(Lang.get("main_aktualizacja"), aktualizacjaUrzadzen);

                if(tryb == 0) tabs.addTab(Lang.get("main_loclist"), listaLokatorow);

                tabs.addTab(Lang.get("main_rfid"), glowneRFID);

            tabs.setAutoscrolls(true);
    }

//============================= MENU GORNE:
    private JMenuBar createMenu(int tryb){
        // Builds three menus: mode switching, a manual update check and an about dialog.
        JMenuBar menu = new JMenuBar();

            // Zmiana trybu pracy
            JMenu tryby = new JMenu(Lang.get("main_change"));
            menu.add(tryby);

                tryb_wielo = new JRadioButtonMenuItem(Lang.get("start_master"));
                tryb_jedno = new JRadioButtonMenuItem(Lang.get("main_menu_slave"));
                tryb_jedno_v2 = new JRadioButtonMenuItem(Lang.get("main_menu_v2"));

                // setSelected fires no ActionEvent, so this initial selection does not trigger
                // trybWieloJedno.
                setSelectionTryb(tryb); //radiobutton z dostepnymi do wyboru trybami

                tryb_wielo.addActionListener(e -> trybWieloJedno());
                tryb_jedno.addActionListener(e -> trybWieloJedno());
                tryb_jedno_v2.addActionListener(e -> trybWieloJedno());

                // The group makes the three mode items mutually exclusive.
                ButtonGroup group_tryby = new ButtonGroup();
                group_tryby.add(tryb_wielo);
                group_tryby.add(tryb_jedno);
                group_tryby.add(tryb_jedno_v2);

                tryby.add(tryb_wielo);
                tryby.add(tryb_jedno);
                tryby.add(tryb_jedno_v2);

            // Aktualizacja
            JMenu aktmenu = new JMenu(Lang.get("main_menu_akt"));
            menu.add(aktmenu);
                JMenuItem spr_akt = new JMenuItem(Lang.get("main_menu_sprawdz"));
                // auto=false also reports "no update" and network or server errors.
                spr_akt.addActionListener(e -> sprawdzAktualizacje(false));
                aktmenu.add(spr_akt);

            // Informacje
            JMenu informacje =  new JMenu(Lang.get("main_menu_informacje"));
            menu.add(informacje);
                JMenuItem oprogramie = new JMenuItem(Lang.get("main_menu_oprogramie"));
                // Each click builds a new DialogAbout.
                oprogramie.addActionListener(e -> new DialogAbout());
                informacje.add(oprogramie);

        return menu;
    }
    /**
     * Shared by all three mode items; clicking the item that already matches
     * MasterSettings.currentTryb returns early.
     */
    private void trybWieloJedno(){
        MasterSettings m = MasterSettings.getMasterInstance();

        if(tryb_wielo.isSelected() && m.currentTryb == 0) return;
        if(tryb_jedno.isSelected() && m.currentTryb == 1) return;
        if(tryb_jedno_v2.isSelected() && m.currentTryb == 2) return;

        // "Yes" rebuilds the tabs for the selected index; "no" restores the radio selection
        // without starting any change.
        if (Main.yesNo(Lang.get("main_changing"))){
            if(tryb_wielo.isSelected()) trybMainWnd(0);
            else if(tryb_jedno.isSelected()) trybMainWnd(1);
            else if(tryb_jedno_v2.isSelected()) trybMainWnd(2);
            resizer();
        } else{
            setSelectionTryb(m.currentTryb); //ponowne zaznaczenie poprzedniego trybu pracy ...
        }
    }
    /**
     * Values other than 0, 1 and 2 leave the selection unchanged.
     */
    private void setSelectionTryb(int tryb){
        if(tryb == 0) {
            tryb_jedno.setSelected(false);
            tryb_jedno_v2.setSelected(false);
            tryb_wielo.setSelected(true);
        }else if(tryb == 1){
            tryb_wielo.setSelected(false);
            tryb_jedno_v2.setSelected(false);
            tryb_jedno.setSelected(true);
        }else if(tryb == 2){
            tryb_wielo.setSelected(false);
            tryb_jedno.setSelected(false);
            tryb_jedno_v2.setSelected(true);
        }
    }
//===================================================================
    private void resizer(){
        // The main area is the content width minus the communication panel minus a 10 px gap, and
        // the content height minus 26 for the status bar; e.g. a 1600×900 pane with a 300 px panel
        // gives 1290×874.
        glowneOkno.setBounds(0, 0, this.getContentPane().getWidth() - panelKomunikacji.getWidth()-10, this.getContentPane().getHeight()-26);
        statusPanel.setPreferredSize(new Dimension(this.getContentPane().getWidth(), 25));
        // Width is given as 0 because the horizontal fill stretches the area; only the height
        // feeds the BorderLayout NORTH slot.
        glowneOkno.setPreferredSize(new Dimension(0, this.getContentPane().getHeight()-26)); //szerokosc nie istotna

        if(WindowManager.getInstance().isRegisteredOknoOPH4panel()){ //jesli okno jest wlasciwie panelem pokazywanym w Tabie
            // Capped at the fixed 1035×740 bounds; e.g. a 1400×900 pane with a 300 px panel gives
            // 1090→1035 wide and 840→740 high.
            int oph_width = this.getContentPane().getWidth() - panelKomunikacji.getWidth()-10;
            int oph_height = this.getContentPane().getHeight()-60;
            if(oph_width > 1035) oph_width=1035; //hardcoded wprost przepisane wartosci ze zdefiniowanego okna OknoOPH4
            if(oph_height > 740) oph_height=740;
                oknoOph4Panel.setBounds(0, 0, oph_width, oph_height); //pierwszy panel
                // The inner scrollTop gets 40 px less height than the embedded panel.
                oknoOph4Panel.scrollTop.setPreferredSize(new Dimension(oph_width, oph_height-40)); //tylko ten panel trzeba resize'owac
        }
        // Both the frame and its content pane are revalidated and repainted so the new bounds take
        // effect.
        revalidate();
        repaint();

        this.getContentPane().revalidate();
        this.getContentPane().repaint();
        revalidate();
        repaint();
    }
    /**
     * Ignores iconified and fully maximized states. Otherwise, on the first such change, or when
     * the frame is more than 10 px larger than the usable area, it moves the frame to (10,10) and
     * shrinks it by 100 px, e.g. 1920×1040 gives 1820×940.
     */
    private void onWindowStateChanged(WindowEvent e){// maksymalizowanie startowe, aby bylo dobre
        Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        if ((e.getNewState() & Frame.ICONIFIED) == 0) {
            // Frame.NORMAL is 0, so the mask equals MAXIMIZED_BOTH; a window maximized in only one
            // direction does not return here.
            if ((e.getNewState() & (Frame.NORMAL | Frame.MAXIMIZED_BOTH)) == Frame.MAXIMIZED_BOTH) {
                return; // maximized case -> ignore
            }

            if(!wasResizedOnStartup || this.getSize().width > maxBounds.width + 10 || this.getSize().height > maxBounds.height + 10) { //dodatkowo gdy startuje, okno jest za duze
                this.setLocation(10, 10);
                this.setSize(maxBounds.width - 100, maxBounds.height -100);
                wasResizedOnStartup = true;
            }
        }
    }

//============================= automatyczne sprawdzanie aktualizacji dzialania programu
    public static void sprawdzAktualizacje(boolean auto){ //auto = true: w tle, bez komunikatu o braku aktualizacji i o bledach
        // Each call starts its own thread, so the network read never blocks the caller.
        Thread aktualizacje = new Thread(new Aktualizacje(auto));
        aktualizacje.start();
    }
    private static class Aktualizacje implements Runnable{
        private final boolean auto;
        Aktualizacje(boolean auto){
            this.auto=auto;
        }
        @Override
        public void run() {
            try {
                // The address can be set through the pcoptima.verUrl system property; otherwise
                // the built-in default is used.
                URL strona = new URL(System.getProperty("pcoptima.verUrl", "https://vendor.example/pdf/VER.txt"));
                URLConnection conn = strona.openConnection();
                conn.connect();
                InputStreamReader input = new InputStreamReader(conn.getInputStream());
                BufferedReader in = new BufferedReader(input);
                String wersja = null, prefiks, linia;
                String link = null;
                // Try-with-resources on the existing reader closes it after the loop.
                try (in) {
                    while((linia=in.readLine())!=null){
                        try {
                            // Lines starting "VER:" or "LINK:" set the trimmed rest, with later
                            // lines overriding earlier ones; e.g. "VER: 2.1 " gives "2.1". Lines
                            // shorter than 4 characters throw and are skipped, and a 4-character
                            // line is tested only for "VER:".
                            prefiks = linia.substring(0, 4);
                            if(prefiks.equals("VER:")) wersja = linia.substring(4).trim();
                            prefiks = linia.substring(0, 5);
                            if(prefiks.equals("LINK:")) link = linia.substring(5).trim();
                        } catch (Exception ignored){ }
                    }
                }
                //=== na wszelki wypadek
                if(link==null) link = "https://panel.vendor.example/";
                // If the link cannot be parsed as a URI, the outer catch reports a network error.
                URI aktLink = new URI(link);
                if(wersja!=null){
                    // The comparison is a case-insensitive exact match, so any differing version
                    // string counts as an available update.
                    if(wersja.toUpperCase().equals(Main.VERSION.toUpperCase())){
                         if(!auto) Main.alert(Lang.get("main_akt_brak") + " " + Main.PROGNAME + ".", Lang.get("main_aktualizacja"));
                    }else{
                        if(Main.yesNo(Lang.get("main_akt_jest") + " " + Main.PROGNAME + ". " + Lang.get("main_akt_pytanie"), Lang.get("main_aktualizacja"))){
                            try {
                                // Any failure to open the browser shows the link as text instead.
                                Desktop.getDesktop().browse(aktLink);
                            } catch (Throwable t) {
                                Main.alert("<html> " + Lang.get("main_akt_web") + ": <br> " + aktLink.toASCIIString());
                            }
                        }
                    }
                }else{
                    // No "VER:" line was read; only a manual check reports it.
                    if(!auto) Main.alert(Lang.get("main_akt_serverr"));
                }
            } catch (Exception e) {
                // Connection, read or URI failures stay silent during the automatic check.
                if(!auto) Main.alert(Lang.get("main_akt_neterr"));
            }
        }
    }

}
