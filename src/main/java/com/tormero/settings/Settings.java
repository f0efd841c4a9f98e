/*
 * Keeps a registry of settings objects for a configuration tool. Slot 0 is the main instance, made
 * when the class loads; further instances are appended from panel or list reads. Each instance
 * owns section objects that hold the editable state, plus EEPROM buffers that hold byte images of
 * it. The setEEPROM-style methods write sections into an image, and the fromEEPROM-style methods
 * parse an image back into sections. Static helpers select the current instance, filter instances
 * by adres and kanal, and copy whole images or chosen pages into the main instance; each copy
 * first serialises both sides and then reparses main.
 */
package com.tormero.settings;

import com.tormero.connection.Frame;
import com.tormero.connection.SystemProgramming;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.master.DodatkoweNumery;
import com.tormero.settings.master.ListaABC;
import com.tormero.settings.master.NumeryTablicOPH4;
import com.tormero.settings.master.PortierniaMasterSlaveSettings;
import com.tormero.settings.master.PrzyciskiOPJ4;
import com.tormero.settings.master.TablicaOPH4;
import com.tormero.settings.master.UstawieniaIndywidualne;
import com.tormero.settings.master.UstawieniaOgolne;
import com.tormero.settings.master.UstawieniaOgolnePortiernia;
import com.tormero.settings.master.UstawieniaSerwisowe;
import com.tormero.settings.master.ZakresyUnifonow;
import com.tormero.wnds.OknoOPH4func;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Settings
{
    /**
     * Index 0 always holds the main instance: the static block adds it, and delInstance and
     * clearInstances never remove it. getAllInstances returns this same list, so changes made
     * through it change the registry.
     */
    private static List<Settings> instances= new ArrayList<>();
    /**
     * Index into instances used by getInstance. Every method that removes entries recomputes it,
     * so it keeps pointing at a valid slot.
     */
    private static int currentInstanceId;
    static
    {
        // Runs at class load, so getMainInstance and the initial getInstance can index slot 0
        // before any other call.
        instances.add(new Settings(true));
        currentInstanceId= 0;
    }

    public static Settings getInstance()
    {
        // No bounds check; this depends on the removal methods resetting currentInstanceId.
        return instances.get(currentInstanceId);
    }

    public static Settings getMainInstance()
    {
        return instances.get(0);
    }

    public static void changeInstanceToMain()
    {
        currentInstanceId= 0;
    }

    public static boolean isMainInstance()
    {
        return currentInstanceId == 0;
    }

    /**
     * Matches by reference (==), not equals. If the instance is not registered, the current id
     * stays unchanged and only the end message is logged.
     */
    public static void changeInstance(Settings instance)
    {
        for(int i=0;i<instances.size();i++)
        {
            if(instance == instances.get(i))
            {
                currentInstanceId=i;
                Main.debug("Settings.changeInstance: current id = "+i);
                break;
            }
        }
        Main.debug("Settings.changeInstance: changing instance end");
    }

    /**
     * Builds a non-main instance from one panel read, choosing among three cases from eep.info:
     * panel master, panel slave, or list. The new instance is appended but not selected.
     */
    public static void addInstance(SystemProgramming.EEPROMpanel eep)
    {
        Settings s= new Settings(false);
        s.adres= eep.info.adres;
        s.kanal= eep.info.kanal;
        s.ext_addr= eep.info.ext_addr;
        if(eep.info.isPanel())
        {
            if(eep.info.isPanelMaster())
            {
                // Master case: the whole read image replaces this instance's master buffer, then
                // all sections are parsed from it.
                s.eeprom.set_memory(eep.ee.get_memory());
                s.fromEEPROM();
            }
            else
            {
                // Slave case: the first setEEPROM fills the master buffer from the newly built
                // sections. The one-channel read then merges the slave data for this adres and
                // kanal into the sections. The second setEEPROM rewrites the master buffer so it
                // includes the merged data.
                s.setEEPROM();
                s.fromEEPROMslave_oneChannel(s.adres, s.kanal, eep.ee, true);
                s.setEEPROM();
            }
        }
        else
        {
            // isList makes getListInstances pick this instance and makes getMasterInstances and
            // getSlaveInstances skip it. The read image goes into eeprom_ll, not the master
            // buffer.
            s.isList= true;
            s.eeprom_ll.set_memory(eep.ee.get_memory());
            if(eep.info.isListMaster())
                s.fromEEPROMloclist();
            else s.fromEEPROMloclistSlave(s.adres, s.kanal);

        }
        // currentInstanceId is left alone, so the new instance is used only after changeInstance.
        instances.add(s);
    }

    /**
     * The instance is serialised first so its buffer reflects its current sections. The whole
     * image then replaces main's buffer, and main is reparsed. Any main edits not already in that
     * image are overwritten.
     */
    public static void copyInstanceToMain(Settings instance)
    {
        Settings main= getMainInstance();
        instance.setEEPROM();
        main.eeprom.set_memory(instance.eeprom.get_memory());
        main.fromEEPROM();
    }

    /**
     * The current instance is remembered before removal, and its new position is then looked up.
     * Example: with [main, A, B] and B current (index 2), deleting A leaves B at index 1, so the
     * id becomes 1. If the deleted instance was current, indexOf gives -1 and Math.max falls back
     * to main at 0.
     */
    public static void delInstance(Settings instance)
    {
        Settings biezaca= getInstance();
        if(!instance.isMainInstance) instances.remove(instance);
        currentInstanceId= Math.max(instances.indexOf(biezaca), 0);
    }

    public static void clearInstances()
    {
        while(instances.size()>1) instances.remove(1);
        currentInstanceId= 0;
    }

    public static List<Settings> getAllInstances()
    {
        return instances;
    }

    /**
     * Master instances are those whose adres equals Frame.ADRES_OPH4_MASTER; main and list
     * instances are excluded. Returns a new list, so the caller can change it without touching the
     * registry.
     */
    public static List<Settings> getMasterInstances()
    {
        List<Settings> ret= new ArrayList<>();
        for(Settings s: instances)
            if(s.adres == Frame.ADRES_OPH4_MASTER && !s.isMainInstance && !s.isList)
                ret.add(s);
        return ret;
    }

    /**
     * This filter excludes lists but does not test isMainInstance. Main's adres and kanal are
     * never assigned in this class and stay 0, so main is included for a 0, 0 query.
     */
    public static List<Settings> getSlaveInstances(int adres, int kanal)
    {
        List<Settings> ret= new ArrayList<>();
        for(Settings s: instances)
            if(s.adres == adres && s.kanal == kanal && !s.isList)
                ret.add(s);
        return ret;
    }

    public static List<Settings> getMasterAndSlaveInstances(int adres, int kanal)
    {
        // getMasterInstances returns a fresh list, so addAll here does not modify the registry.
        // Masters come first, then slaves.
        List<Settings> ret= getMasterInstances();
        ret.addAll(getSlaveInstances(adres, kanal));
        return ret;
    }

    public static List<Settings> getListInstances()
    {
        List<Settings> ret= new ArrayList<>();
        for(Settings s: instances)
            if(s.isList && !s.isMainInstance) ret.add(s);
        return ret;
    }

    public static int countAll()
    {
        return instances.size();
    }

    public static int countMore()
    {
        // Number of instances other than main.
        return instances.size()-1;
    }

    public static boolean hasMoreInstances()
    {
        return countMore()>0;
    }

    /**
     * Copies only four pages: 0, UstawieniaOgolne.STRONA, 0x1a3 and 0x1ac. Both sides are
     * serialised first so each buffer matches its sections. Every other page of main keeps its own
     * data, then main is reparsed from the merged image.
     */
    public static void copyUstawieniaOgolneToMain(Settings instance)
    {
        getMainInstance().setEEPROM();
        instance.setEEPROM();
        EEPROM ee= getMainInstance().eeprom;
        EEPROM eeprom= instance.eeprom;
        ee.set_page(eeprom.get_page(0),0);
        ee.set_page(eeprom.get_page(UstawieniaOgolne.STRONA), UstawieniaOgolne.STRONA);
        ee.set_page(eeprom.get_page(0x1a3), 0x1a3);
        ee.set_page(eeprom.get_page(0x1ac), 0x1ac);
        getMainInstance().fromEEPROM();
    }

    public static void copyOPH4ToMain(Settings instance, int adres, int kanal)
    {
        getMainInstance().setEEPROM();
        instance.setEEPROM();
        // These two throwaway section objects, built with null, exist only to parse the entry
        // lists from the source and target images. UstawieniaIndywidualne.copyEEPROM receives
        // those lists.
        UstawieniaIndywidualne eeUI= new UstawieniaIndywidualne(null);
        UstawieniaIndywidualne targetUI= new UstawieniaIndywidualne(null);
        EEPROM target= getMainInstance().eeprom;
        EEPROM ee= instance.eeprom;
        Main.debug("CopyEEPROM - master: adr "+adres+" ,kan "+kanal);
        eeUI.fromEEPROM(ee);
        targetUI.fromEEPROM(target);
        // Copies the ZakresyUnifonow, UstawieniaIndywidualne and ListaABC data for this adres and
        // kanal from the instance image into main's image.
        ZakresyUnifonow.copyEEPROM(ee, target, adres, (byte) kanal, true);
        UstawieniaIndywidualne.copyEEPROM(ee, target, adres, kanal, true,
                eeUI.getAll(), targetUI.getAll());
        try{
            // A ListaABC failure is reported but does not stop the copy: main is still reparsed
            // with whatever was written.
            ListaABC.copyEEPROM(ee, target, adres, kanal, true);
        }catch(SettingsException e){
            e.printStackTrace();
            Main.exception(e);
        }
        getMainInstance().fromEEPROM();
    }

    /**
     * Merges every list instance into main's locator list. integrateUnused receives main's entry
     * list together with each list instance's entries. Main's eeprom_ll is then regenerated, all
     * list instances are dropped, and the current index is recomputed as in delInstance.
     */
    public static void integrateListToMain()
    {
        List<Settings> list= getListInstances();
        Settings main= getMainInstance();
        Settings biezaca= getInstance();
        List<LocatorList.SingleWpisLocList> mainWpisy= main.locList.getAll();
        for(Settings s: list)
        {
            LocatorList.integrateUnused(mainWpisy, s.locList.getAll());
        }
        main.setEEPROMloclist();
        instances.removeAll(list);
        currentInstanceId= Math.max(instances.indexOf(biezaca), 0);
    }

    /**
     * Bitmask table indexed as adresy[ext_addr][kanal]: two ext_addr values by four channels. Bit
     * n set means address n is present.
     */
    public static class MasterAdresy
    {
        private short adresy[][]= new short[2][4];

        public MasterAdresy()
        {
            // As a short, -1 has all 16 bits set, so until setAdresy runs, isAddr is true and
            // getAdresy returns every address from 1 to 15.
            for(int i=0;i<adresy.length;i++) for(int j=0;j<adresy[i].length;j++) adresy[i][j]= -1;
        }

        /**
         * Resets the mask for this ext_addr and kanal to 0, then sets one bit per address.
         * Example: kanal 2, ext_addr 1, addresses [3, 5] gives adresy[1][2] = 8 + 32 = 40, and
         * getAdresy returns [3, 5]. ext_addr must be 0 or 1 and kanal 0 to 3, otherwise an
         * ArrayIndexOutOfBoundsException is thrown.
         */
        public void setAdresy(int kanal, byte ext_addr, List<Integer> adr)
        {
            adresy[ext_addr][kanal]=0;
            for(int i=0;i<adr.size();i++)
            {
                setAddr(kanal, ext_addr, adr.get(i));
            }
        }

        public short[][] getRaw()
        {
            // Returns the live array, not a copy; setRaw likewise stores the reference it is
            // given.
            return adresy;
        }

        public void setRaw(short[][] adresy)
        {
            this.adresy= adresy;
        }

        public List<Integer> getAdresy(int kanal, byte ext_addr)
        {
            List<Integer> adr= new ArrayList<>();
            // Only bits 1 to 15 are reported; bit 0 is never returned even when set.
            for(int i=1;i<=15;i++)
            {
                if(isAddr(kanal, ext_addr, i)) adr.add(i);
            }
            return adr;
        }

        public void setAddr(int kanal, byte ext_addr, int adres)
        {
            // The compound assignment narrows the int result to short, so bits for addresses 16
            // and above are dropped.
            adresy[ext_addr][kanal]|= (1<<adres);
        }

        public void clearAddr(int kanal, byte ext_addr, int adres)
        {
            adresy[ext_addr][kanal]&=~(1<<adres);
        }

        public boolean isAddr(int kanal, byte ext_addr, int adres)
        {
            return (adresy[ext_addr][kanal]&(1<<adres))!=0;
        }
    }

    private boolean isMainInstance= false;
    /**
     * adres, kanal and ext_addr are assigned only in addInstance; the main instance keeps their
     * default 0.
     */
    private int adres;
    private int kanal;
    private byte ext_addr;
    private boolean isList= false;
    /**
     * The section objects are final and built once per instance. They hold the live settings,
     * while the EEPROM buffers below hold byte images written from them or parsed into them.
     */
    public final UstawieniaSerwisowe ustawieniaSerwisowe;
    public final NumeryTablicOPH4 numeryTablicOPH4;
    public final UstawieniaOgolne ustawieniaOgolne;
    public final TablicaOPH4 tablicaOPH4;
    public final ZakresyUnifonow zakresyUnifonow;
    public final UstawieniaIndywidualne ustawieniaIndywidualne;
    public final PrzyciskiOPJ4 przyciskiOPJ4;
    public final ListaABC listaABC;
    public final DodatkoweNumery dodatkoweNumery;
    public final LocatorList locList;
    public final RFIDdev rfiddev;
    public final OPGSM opgsm;
    /**
     * Buffers, in order: the master image, the locator list image, the slave image used by
     * afterReading and setEEPROMslaveJednowejsciowy, the rfiddev image, and the opgsm image used
     * when module adres is 0.
     */
    public final EEPROM eeprom;
    public final EEPROM eeprom_ll;
    public final EEPROM eeprom_sl;
    public final EEPROM eeprom_rf;
    public final EEPROM eeprom_opgsm;
    public final MasterAdresy masterAdresy;
    public final UstawieniaOgolnePortiernia ustawieniaOgolnePortiernia;
    public final PortierniaMasterSlaveSettings portierniaMasterSlaveSettings;

    /**
     * Set to a random value by the constructor and passed to sections at construction and by
     * regenerate and regenerateKodOtw.
     */
    private int serial_number;

    @Override
    public String toString()
    {
        // List instances take the same branches, so one whose adres is the master address is also
        // labelled Master.
        if(isMainInstance) return Lang.get("settings_mainee");
        else
        {
            if(adres==Frame.ADRES_OPH4_MASTER)
                return "Master["+ext_addr+"] -> "+Lang.get("kanal")+": "+kanal;
            else
                return "Slave -> "+Lang.get("adres")+": "+adres+" , "+Lang.get("kanal")+": "+kanal;
        }
    }

    /**
     * Sections that take other sections as constructor arguments must come after them. The
     * compiler requires this, because a final field cannot be read before it is assigned.
     */
    private Settings(boolean isMain)
    {
        isMainInstance= isMain;
        // nextInt(1000) yields 0 to 999, so the serial falls between 21131000 and 21131999. Two
        // instances can draw the same value.
        serial_number= 21131000+new Random().nextInt(1000);
        ustawieniaSerwisowe= new UstawieniaSerwisowe(serial_number);
        tablicaOPH4= new TablicaOPH4();
        numeryTablicOPH4= new NumeryTablicOPH4(serial_number, tablicaOPH4);
        ustawieniaOgolne= new UstawieniaOgolne(serial_number);
        zakresyUnifonow= new ZakresyUnifonow();
        ustawieniaIndywidualne= new UstawieniaIndywidualne(numeryTablicOPH4);
        przyciskiOPJ4= new PrzyciskiOPJ4();
        listaABC= new ListaABC();
        dodatkoweNumery= new DodatkoweNumery();
        locList= new LocatorList(tablicaOPH4, zakresyUnifonow);
        rfiddev= new RFIDdev();
        opgsm= new OPGSM(ustawieniaOgolne);
        eeprom= new EEPROM(EEPROMType.MASTER);
        eeprom_ll= new EEPROM(EEPROMType.SLAVE);
        eeprom_sl= new EEPROM(EEPROMType.SLAVE);
        eeprom_rf= new EEPROM(EEPROMType.RFID);
        eeprom_opgsm= new EEPROM(EEPROMType.OPGSM_ALLCFG);
        masterAdresy= new MasterAdresy();
        portierniaMasterSlaveSettings= new PortierniaMasterSlaveSettings(ustawieniaOgolne);
        ustawieniaOgolnePortiernia= new UstawieniaOgolnePortiernia();
    }

    public int getSerialNumber()
    {
        return serial_number;
    }

    public void setSerialNumber(int serial_number)
    {
        // Sections keep whatever they were given earlier; the new value reaches them only through
        // regenerate or regenerateKodOtw.
        this.serial_number= serial_number;
    }

    public void regenerate(boolean tabliceOPH)
    {
        ustawieniaSerwisowe.regenerate(serial_number);
        // Service settings are always regenerated; the table numbers only when tabliceOPH is true.
        if(tabliceOPH) numeryTablicOPH4.regenerate(serial_number);
    }

    public void regenerateKodOtw()
    {
        ustawieniaOgolne.regenerateKodOtw(serial_number);
        ustawieniaIndywidualne.regenerateKodOtw();
    }

    public void clearSettings(int tryb)
    {
        // The rfid and opgsm buffers are cleared with an explicit 0 fill, and the other three with
        // the no-argument clear.
        eeprom.clear();
        eeprom_ll.clear();
        eeprom_sl.clear();
        eeprom_rf.clear((byte)0);
        eeprom_opgsm.clear((byte)0);
        ustawieniaSerwisowe.setDefault();
        numeryTablicOPH4.setDefault();
        // tryb is used only for the general settings defaults.
        ustawieniaOgolne.setDefault(tryb);
        tablicaOPH4.setDefault();
        zakresyUnifonow.setDefault();
        ustawieniaIndywidualne.setDefault();
        przyciskiOPJ4.setDefault();
        listaABC.setDefault();
        dodatkoweNumery.setDefault();
        locList.setDefault();
        rfiddev.clear();
        opgsm.clear();
        portierniaMasterSlaveSettings.clear();
        ustawieniaOgolnePortiernia.setDefault();
        // Rewrites the master buffer from the fresh defaults so it matches the sections. eeprom_ll
        // and eeprom_sl stay cleared.
        setEEPROM();
    }

    public void setEEPROM()
    {
        setEEPROM(eeprom);
    }

    /**
     * Writes every section into ee, with null as the address list, unlike the overload below. Any
     * Throwable stops the sequence, so ee can be left partly written. The error is logged with its
     * stack trace and shown to the user.
     */
    public void setEEPROM(EEPROM ee)
    {
        try
        {
            portierniaMasterSlaveSettings.setEEPROM(ee);
            ustawieniaSerwisowe.setEEPROM(ee);
            numeryTablicOPH4.setEEPROM(ee);
            ustawieniaOgolne.setEEPROM(ee);
            tablicaOPH4.setEEPROM(ee, null);
            zakresyUnifonow.setEEPROM(ee, null);
            ustawieniaIndywidualne.setEEPROM(ee, null);
            przyciskiOPJ4.setEEPROM(ee, null);
            listaABC.setEEPROM(ee, null);
            dodatkoweNumery.setEEPROM(ee, null);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROM(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
            Main.alert(Lang.get("settings_err_generate_ee")+": "+e.getMessage());
        }
    }

    /**
     * Same sequence as setEEPROM(EEPROM), but into a fresh master image, and passes adresy to the
     * sections that accept an address list. The image is returned even after a failure, possibly
     * partly filled.
     */
    public EEPROM setEEPROM(List<Integer> adresy)
    {
        EEPROM ee= new EEPROM(EEPROMType.MASTER);
        try
        {
            portierniaMasterSlaveSettings.setEEPROM(ee);
            ustawieniaSerwisowe.setEEPROM(ee);
            numeryTablicOPH4.setEEPROM(ee);
            ustawieniaOgolne.setEEPROM(ee);
            tablicaOPH4.setEEPROM(ee, adresy);
            zakresyUnifonow.setEEPROM(ee, adresy);
            ustawieniaIndywidualne.setEEPROM(ee, adresy);
            przyciskiOPJ4.setEEPROM(ee, adresy);
            listaABC.setEEPROM(ee, adresy);
            dodatkoweNumery.setEEPROM(ee, adresy);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROM(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
            Main.alert(Lang.get("settings_err_generate_ee")+": "+e.getMessage());
        }
        return ee;
    }

    public void fromEEPROM()
    {
        fromEEPROM(eeprom);
    }

    /**
     * Parses sections in a fixed order, with portiernia last, whereas writing puts it first. A
     * failure stops parsing, so later sections keep their previous values.
     */
    public void fromEEPROM(EEPROM ee)
    {
        try
        {
            ustawieniaSerwisowe.fromEEPROM(ee);
            numeryTablicOPH4.fromEEPROM(ee);
            ustawieniaOgolne.fromEEPROM(ee);
            tablicaOPH4.fromEEPROM(ee);
            zakresyUnifonow.fromEEPROM(ee);
            ustawieniaIndywidualne.fromEEPROM(ee);
            przyciskiOPJ4.fromEEPROM(ee);
            listaABC.fromEEPROM(ee);
            dodatkoweNumery.fromEEPROM(ee);
            portierniaMasterSlaveSettings.fromEEPROM(ee);
        }catch(Throwable e)
        {
            Main.alert(Lang.get("fromeeprom_exc")+e.toString(), Lang.get("wystapil_blad"));
            e.printStackTrace();
        }
    }

    /**
     * Called after a read; the flags choose which images to parse. For a slave read, the open OPH4
     * window's tab is cleared, then eeprom_sl is parsed as adres 1, kanal 0.
     */
    public void afterReading(boolean master, boolean eepromLocList, boolean slave) throws SettingsException
    {
        if(master)
        {
            fromEEPROM();
        }
        if(slave)
        {
            OknoOPH4func f= WindowManager.getInstance().getOknoOPH4func();
            if(f!=null)
            {
                f.clearTab(false);
            }
            fromEEPROMslave(1,0);
        }
        if(eepromLocList)
        {
            fromEEPROMloclist();
        }
        else if(!slave) locList.setDefault();
        if(master || slave) WindowManager.getInstance().glowneRFID.clearKeys(false);
        // false means the table numbers are kept and only the service settings are regenerated.
        regenerate(false);
        WindowManager.getInstance().aktualizujOkna();
    }

    public void setEEPROMslaveJednowejsciowy()
    {
        // Uses the same adres 1, kanal 0 that afterReading uses to parse eeprom_sl.
        EEPROM ee= setEEPROMslave(1,0);
        eeprom_sl.set_memory(ee.get_memory());
    }

    public EEPROM setEEPROMslave(int adres, int kanal)
    {
        // A fresh, zero-filled slave image. Per-address sections are looked up with
        // zakresyUnifonow.get(adres), and the number comes from numeryTablicOPH4 for this adres
        // and kanal. The image is returned even when a step fails.
        EEPROM ee= new EEPROM(EEPROMType.SLAVE);
        ee.clear((byte)0);
        try
        {
            portierniaMasterSlaveSettings.setEEPROMslave(ee);
            ustawieniaOgolne.setEEPROMslave(ee);
            ustawieniaSerwisowe.setEEPROMslave(ee, numeryTablicOPH4.getNr((byte)adres, (byte)kanal));
            zakresyUnifonow.get((byte)adres).setEEPROMslave(ee, (byte)adres, (byte)kanal, ustawieniaIndywidualne);
            dodatkoweNumery.setEEPROMslave(ee, (byte)adres);
            ustawieniaIndywidualne.setEEPROMslave(ee, (byte)adres, (byte)kanal);
            przyciskiOPJ4.setEEPROMslave(ee, (byte)adres);
            listaABC.setEEPROMslave(ee, (byte)adres, (byte)kanal, ustawieniaIndywidualne);
            locList.setEEPROMslave(ee, (byte)adres, (byte)kanal, ustawieniaIndywidualne);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROMslave(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
            Main.alert(Lang.get("settings_err_generate_ee")+": "+e.getMessage());
        }
        return ee;
    }

    /**
     * Reads from eeprom_sl, not from a parameter. Every Throwable is caught inside, so the
     * declared SettingsException never leaves this body.
     */
    public void fromEEPROMslave(int adres, int kanal) throws SettingsException
    {
        try
        {
            ustawieniaOgolne.fromEEPROMslave(eeprom_sl);
            ustawieniaSerwisowe.fromEEPROMslave(eeprom_sl, numeryTablicOPH4, (byte)adres, (byte)kanal);
            zakresyUnifonow.get((byte)adres).fromEEPROMslave(eeprom_sl, (byte)kanal, false);
            dodatkoweNumery.fromEEPROMslave(eeprom_sl, (byte)adres);
            ustawieniaIndywidualne.fromEEPROMslave(eeprom_sl, UstawieniaIndywidualne.generateNrAdrOPH4((byte)adres, (byte)kanal), zakresyUnifonow.get((byte)adres), false);
            przyciskiOPJ4.fromEEPROMslave(eeprom_sl, (byte)adres);
            listaABC.fromEEPROMslave(eeprom_sl, ListaABC.generateNrAdrOPH4((byte)adres, (byte)kanal), false);
            locList.fromEEPROMslave(eeprom_sl, (byte)adres, (byte)kanal, false);
            portierniaMasterSlaveSettings.fromEEPROMslave(eeprom_sl);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.fromEEPROMslave(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
            Main.alert(Lang.get("fromeeprom_exc")+e.toString(), Lang.get("wystapil_blad"));
        }
    }

    /**
     * Merges one slave channel's data from ee and aborts at the first hard failure. If the range
     * read fails, nothing else is touched. If the individual settings read fails, deleteUnused
     * trims the just-read ranges against this channel's entries before returning. Unlike the other
     * readers, runtime exceptions are not caught here.
     */
    public void fromEEPROMslave_oneChannel(int adres, int kanal, EEPROM ee, boolean copyLocList)
    {
        try
        {
            zakresyUnifonow.get((byte)adres).fromEEPROMslave(ee, (byte)kanal, true);
        }
        catch(SettingsException e)
        {
            Main.exception(e);
            return;
        }
        numeryTablicOPH4.fromEEPROMslave(ee,(byte)adres, (byte)kanal);
        try
        {
            ustawieniaIndywidualne.fromEEPROMslave(ee,
                    UstawieniaIndywidualne.generateNrAdrOPH4((byte)adres, (byte)kanal),
                    zakresyUnifonow.get((byte)adres), true);
        }
        catch(SettingsException e)
        {
            zakresyUnifonow.get((byte)adres).deleteUnused(
                    ustawieniaIndywidualne.getAll(UstawieniaIndywidualne.generateNrAdrOPH4((byte)adres, (byte)kanal)), (byte)kanal);
            Main.alert(Lang.get("sett_ustind1")+e.getMessage()+Lang.get("sett_ustind2"));
            return;
        }
        // A non-null return is a message for the user; the merge continues anyway.
        String ret= listaABC.fromEEPROMslave(ee, ListaABC.generateNrAdrOPH4((byte)adres, (byte)kanal), true);
        if(ret != null) Main.alert(Lang.get("sett_abc")+ret);
        if(copyLocList)
        {
            try
            {
                locList.fromEEPROMslave(ee, (byte)adres, (byte)kanal, true);
            }catch(SettingsException e)
            {
                Main.alert(Lang.get("sett_loclist")+e.getMessage());
            }
        }
        // Reached only when neither early return fired.
        portierniaMasterSlaveSettings.fromEEPROMslave(ee);
    }

    public void aktualizacjaLocListLogical()
    {
        locList.aktualizacjaLogical();
    }

    /**
     * Refreshes the locator list's logical state before writing it into a fresh slave image.
     * Errors are only logged, with no alert, and the image is returned regardless.
     */
    public EEPROM setEEPROMloclistSlave(int adres, int kanal)
    {
        EEPROM ee= new EEPROM(EEPROMType.SLAVE);
        try
        {
            aktualizacjaLocListLogical();
            locList.setEEPROMslaveLoclist(ee, (byte)adres, (byte)kanal);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROMloclistSlave(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
        }
        return ee;
    }

    /**
     * Writes into this instance's eeprom_ll with no address filter; integrateListToMain relies on
     * it for main.
     */
    public void setEEPROMloclist()
    {
        try
        {
            aktualizacjaLocListLogical();
            locList.setEEPROM(eeprom_ll, null);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROMloclist(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
        }
    }

    /**
     * Like setEEPROMloclist(), but into a fresh image filtered by adresy.
     */
    public EEPROM setEEPROMloclist(List<Integer> adresy)
    {
        EEPROM ee= new EEPROM(EEPROMType.SLAVE);
        try
        {
            aktualizacjaLocListLogical();
            locList.setEEPROM(ee, adresy);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROMloclist(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
        }
        return ee;
    }

    /**
     * Parses eeprom_ll as a master list. Errors are only logged, so the caller is not told about
     * them.
     */
    public void fromEEPROMloclist()
    {
        try
        {
            Main.debug("Settings::fromEEPROMloclist: start");
            locList.fromEEPROM(eeprom_ll);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.fromEEPROMloclist(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
        }
    }

    /**
     * Parses eeprom_ll as a slave list for adres and kanal; errors are only logged.
     */
    public void fromEEPROMloclistSlave(int adres, int kanal)
    {
        try
        {
            Main.debug("Settings::fromEEPROMloclistSlave: start odczyt slave");
            locList.fromEEPROMslaveLoclist(eeprom_ll, adres, kanal);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.fromEEPROMloclistSlave(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
        }
    }

    public void setEEPROMrfiddev()
    {
        // Cleared with 0 as the fill value before rfiddev writes into it.
        eeprom_rf.clear((byte)0);
        try
        {
            rfiddev.setEEPROM(eeprom_rf);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROMrfiddev(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
        }
    }

    public void fromEEPROMrfiddev()
    {
        try
        {
            // Errors are logged only; rfiddev keeps whatever it held before the failure.
            rfiddev.fromEEPROM(eeprom_rf);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.fromEEPROMrfiddev(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
        }
    }

    public void fromEEPROMopgsm(int adres, EEPROM ee)
    {
        // adres 0 selects the whole-config buffer and ignores ee; any other value parses ee into
        // that module.
        if(adres==0) opgsm.fromEEPROM(eeprom_opgsm);
        else opgsm.getModule(adres).fromEEPROM(ee);
    }

    public EEPROM setEEPROMopgsm(int adres)
    {
        // For adres 0 the data goes into eeprom_opgsm and null is returned; other addresses get a
        // fresh OPGSM image.
        if(adres==0) opgsm.setEEPROM(eeprom_opgsm);
        else
        {
            EEPROM ee= new EEPROM(EEPROMType.OPGSM);
            opgsm.getModule(adres).setEEPROM(ee);
            return ee;
        }
        return null;
    }

    /**
     * Builds the portiernia image the same way as the master image, but with
     * ustawieniaOgolnePortiernia added after portierniaMasterSlaveSettings, ustawieniaOgolne left
     * out, and the portiernia variant for individual settings. Returns null on failure rather than
     * a partial image.
     */
    public EEPROM setEEPROMportiernia()
    {
        try
        {
            EEPROM ee= new EEPROM(EEPROMType.PORTIERNIA);
            portierniaMasterSlaveSettings.setEEPROM(ee);
            ustawieniaOgolnePortiernia.setEEPROM(ee);
            ustawieniaSerwisowe.setEEPROM(ee);
            numeryTablicOPH4.setEEPROM(ee);
            tablicaOPH4.setEEPROM(ee, null);
            zakresyUnifonow.setEEPROM(ee, null);
            ustawieniaIndywidualne.setEEPROMportiernia(ee);
            przyciskiOPJ4.setEEPROM(ee, null);
            listaABC.setEEPROM(ee, null);
            dodatkoweNumery.setEEPROM(ee, null);
            return ee;
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.setEEPROMportiernia(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
            Main.alert(Lang.get("settings_err_generate_ee")+": "+e.getMessage());
        }
        return null;
    }

    /**
     * Parses a portiernia image; ustawieniaOgolne is not read here. A failure stops at that
     * section, leaving the rest unchanged.
     */
    public void fromEEPROMportiernia(EEPROM ee)
    {
        try
        {
            ustawieniaSerwisowe.fromEEPROM(ee);
            numeryTablicOPH4.fromEEPROM(ee);
            tablicaOPH4.fromEEPROM(ee);
            zakresyUnifonow.fromEEPROM(ee);
            ustawieniaIndywidualne.fromEEPROMportiernia(ee);
            przyciskiOPJ4.fromEEPROM(ee);
            listaABC.fromEEPROM(ee);
            dodatkoweNumery.fromEEPROM(ee);
            portierniaMasterSlaveSettings.fromEEPROM(ee);
            ustawieniaOgolnePortiernia.fromEEPROM(ee);
        }
        catch(Throwable e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Main.debug("MasterSettings.fromEEPROMportiernia(): Wyjatek "+e);
            Main.debug("STACK TRACE: "+errors.toString());
            Main.alert(Lang.get("fromeeprom_exc")+e.toString(), Lang.get("wystapil_blad"));
        }
    }
}
