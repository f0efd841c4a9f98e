/*
 * Handles the link to a panel and its attached devices over one shared connection: it logs in,
 * reads and writes memory pages, flashes firmware and queries hubs. All traffic goes through the
 * single Connection held by the singleton. Reads go through readPage() and writes through
 * writePage() and writeFrame(), and each of these retries a set number of times and drains the
 * input stream between attempts. Long jobs run as Reader, Writer, DataFlasher or
 * RefreshConnectedPanels on their own threads and report to the WindowManager progress UI.
 * createConnection() must come first, and clearConnection() drops the link when a standalone job
 * ends.
 */
package com.tormero.connection;

import com.tormero.exceptions.CommunicationException;
import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;
import com.tormero.settings.EEPROM;
import com.tormero.settings.EEPROMType;
import com.tormero.settings.MasterSettings;
import com.tormero.settings.Settings;
import com.tormero.settings.master.UstawieniaOgolne;
import com.tormero.settings.master.UstawieniaSerwisowe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief Klasa do obsługi komunikacji z panelem
 */
public class ConnectionManager {

    /**
     * Created on the first getInstance() call and reused afterwards, so every caller shares one
     * connection, one login flag and one stored password.
     */
    private static ConnectionManager instance = null;

    public static ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();

        return instance;
    }

    /**
     * Stays null until createConnection() runs and goes back to null in clearConnection(); every
     * send or read path dereferences it directly.
     */
    private Connection connection;
    /**
     * Set by loginMaster/loginSlave, cleared by a failed login or unlogin(); changeCode() reads it
     * to decide whether to update the stored password.
     */
    private boolean isLogged;
    /**
     * Only stored and returned here; nothing in this class opens a connection from it.
     */
    private String lastSystemProgrammingPort = null;
    /**
     * Kept as the text the user typed so checkCode(adres) can verify it again before each read or
     * write; it stays null until the first successful login.
     */
    private String lastLoginPassword = null;

    private ConnectionManager() {
        this.isLogged = false;
    }

    /**
     * The field ends up null whether or not disconnect() throws; any exception from disconnect()
     * is swallowed, so callers can use this as an unconditional reset.
     */
    public void clearConnection() {
        try {
            if (this.connection != null)
                this.connection.disconnect();
        } catch (Exception e) {
            this.connection = null;
        }

        this.connection = null;
    }

    public String getPortSystemProgramming() {
        return this.lastSystemProgrammingPort;
    }

    public void setPortSystemProgramming(String port) {
        this.lastSystemProgrammingPort = port;
    }

    /**
     * @return czy zalogowany np. jako serwisant?
     */
    public boolean isLogged() {
        return isLogged;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * @param haslo
     * @return true jesli haslo okazalo sie prawidlowe
     */
    public boolean loginMaster(String haslo) throws CommunicationException {
        // The service code is checked against the device's own page 0 instead of any cached copy,
        // so a code changed on the panel is enforced at once.
        byte[] page = this.readPage((short) 0, Frame.ADRES_MA765);
        /* Pobierz kod serwisowy */
        int kod_serwisowy = ((page[7] & 0xFF) << 24) | ((page[6] & 0xFF) << 16) | ((page[5] & 0xFF) << 8) | ((page[4] & 0xFF) << 0);
        // Bytes 4..7 form a little-endian int, e.g. bytes 0x39,0x30,0x00,0x00 give 0x3039 = 12345;
        // Integer.parseInt throws NumberFormatException for non-numeric input, which escapes this
        // method.
        if (kod_serwisowy == Integer.parseInt(haslo)) {
            this.lastLoginPassword = haslo;

            // The device page replaces page 0 of the shared settings EEPROM, so the service
            // settings in memory now come from the panel.
            Settings m = MasterSettings.getSettingsInstance();
            m.eeprom.set_page(page, 0);

            // The RF keys are copied out before fromEEPROM() parses the page and restored after
            // it, so the keys held locally survive the reload instead of being taken from the
            // device.
            byte[][] tmpRF = new byte[UstawieniaSerwisowe.ILOSC_RF][];
            for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++)
                tmpRF[i] = m.ustawieniaSerwisowe.getKluczRF(i);

            m.ustawieniaSerwisowe.fromEEPROM(m.eeprom);

            m.setSerialNumber(m.ustawieniaSerwisowe.numer_seryjny);

            /* Podmien klucze RF */
            for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++) {
                m.ustawieniaSerwisowe.setKluczRF(i, tmpRF[i]);
            }
            // Called only after the serial number and the RF keys are restored, so the regenerated
            // settings see the final values.
            m.regenerate(true);

            /* pobierz zakres ustawien ogolnych odnoszacy sie do serwisu */
            page = this.readPage((short) UstawieniaOgolne.STRONA_SERWIS, Frame.ADRES_MA765);
            // Only the service-related general page is loaded here; the other general settings
            // pages in memory are left as they were.
            m.eeprom.set_page(page, UstawieniaOgolne.STRONA_SERWIS);

            // Service mode and hour counter are saved before from_page_429() parses the device
            // page and written back after it, so the local values win over the ones just read.
            byte trybSerwis = m.ustawieniaOgolne.getTrybSerwis();
            short licznikSerwis = m.ustawieniaOgolne.getLicznikGodzinSerwis();

            m.ustawieniaOgolne.from_page_429(m.eeprom);

            m.ustawieniaOgolne.modifyTrybSerwis(trybSerwis);
            m.ustawieniaOgolne.setLicznikGodzinSerwis(licznikSerwis);

            // Set only at the end, after both pages loaded; if a readPage throws part way, the
            // flag keeps its earlier value.
            this.isLogged = true;

            return true;
        }

        this.isLogged = false;
        return false;
    }

    /**
     * Also drops the connection, so the next operation has to call createConnection() again.
     */
    public void unlogin() {
        this.isLogged = false;
        clearConnection();
    }

    public boolean loginSlave(String haslo) throws CommunicationException {
        // The code is read from slave page 1, and the page is then read a second time below for
        // loading, which costs two round trips.
        if (checkSlaveMasterCode(haslo, true)) {
            this.lastLoginPassword = haslo;

            // Slave service data lives on page 1, not page 0 as on the master.
            byte[] page = this.readPage((short) 1, Frame.ADRES_SL255);

            Settings m = MasterSettings.getSettingsInstance();
            m.eeprom_sl.set_page(page, 1);

            byte[][] tmpRF = new byte[UstawieniaSerwisowe.ILOSC_RF][];
            for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++)
                tmpRF[i] = m.ustawieniaSerwisowe.getKluczRF(i);

            // As in loginMaster, the RF keys are saved before this parse and put back afterwards,
            // so local keys override the slave's copy.
            m.ustawieniaSerwisowe.fromEEPROMslave(m.eeprom_sl, m.numeryTablicOPH4, (byte) 1, (byte) 0);
            m.setSerialNumber(m.ustawieniaSerwisowe.numer_seryjny);
            for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++)
                m.ustawieniaSerwisowe.setKluczRF(i, tmpRF[i]);
            m.regenerate(true);

            this.isLogged = true;

            return true;
        }

        this.isLogged = false;
        return false;
    }

    public boolean checkSlaveMasterCode(String kod, boolean isSlave) throws CommunicationException {
        byte[] page = null;

        // The slave keeps its code on page 1 and the master on page 0, both at bytes 4..7.
        if (isSlave)
            page = this.readPage((short) 1, Frame.ADRES_SL255);
        else
            page = this.readPage((short) 0, Frame.ADRES_MA765);

        int kod_serwisowy = ((page[7] & 0xFF) << 24) | ((page[6] & 0xFF) << 16) | ((page[5] & 0xFF) << 8) | ((page[4] & 0xFF) << 0);
        // Same little-endian decoding as in loginMaster; a non-numeric code throws
        // NumberFormatException instead of returning false.
        if (kod_serwisowy == Integer.parseInt(kod))
            return true;

        return false;
    }

    /**
     * Any previous connection is closed first, so at most one port is open; if connect() throws,
     * the new unconnected object still stays in the field.
     */
    public void createConnection(String port) throws CommunicationException {
        if (connection != null)
            this.clearConnection();

        connection = new Connection(port);
        connection.connect();
    }

    /**
     * @param pagenum numer strony do pobrania
     * @param adres   adres do ktorego pobrac
     * @return dane z eeprom
     */
    public byte[] readPage(short pagenum, byte adres) throws CommunicationException {
        // An extended address of -1 is what the single-address frames are built with throughout
        // this class.
        return this.readPage(pagenum, adres, -1);
    }

    /**
     * @param pagenum  numer strony do pobrania
     * @param adres    adres do ktorego pobrac
     * @param extAddr  adres extra (np. dla OPH4)
     * @return dane z eeprom
     */

    public byte[] readPage(short pagenum, byte adres, int extAddr) throws CommunicationException {
        // The local c keeps using the connection that was current when the read began, even if
        // another thread replaces the field.
        byte[] ret = null;
        int tries = 0;

        Connection c = connection;
        // Only CRC errors and short reads are retried; every other CommunicationException goes
        // straight to the caller with no cleanup.
        while (true) {
            try {
                Frame f = new Frame(Frame.FRAME_READ_EEPROM, adres, extAddr);
                f.initRead(pagenum);

                c.send(f);

                ret = c.readPageBytes(adres, false);

                break;
            } catch (CommunicationException e) {
                Main.debug("ConnManager::readPage(): wyjatek: " + e.toString());
                // Each retry drains the input stream first, so bytes left from the broken reply
                // are not read as the start of the next one.
                if (e.getType() == CommunicationException.EX_CRC || e.getType() == CommunicationException.EX_TOO_FEW_BYTES_READED) {
                    tries++;

                    this.cleanupConnection();
                    // tries reaches 5 on the fifth failed attempt, so at most five requests are
                    // sent before the over-limit exception replaces the original error.
                    if (tries > 4)
                        throw new CommunicationException(CommunicationException.EX_OVER_LIMIT_TRIES, Lang.get("cm_limit"));
                } else {
                    /* inny wyjatek, przekaz go wyzej */
                    throw e;
                }
            }
        }

        return ret;
    }

    /**
     * Wyslij komende RESET
     *
     * @param adres ktory adres ma byc zresetowany?
     */
    public void reset(byte adres) throws CommunicationException {
        // Sent once with no reply read and no retry; the Writer calls this after a master or slave
        // write when the user agrees.
        Frame f = new Frame(Frame.FRAME_RESET, adres);

        connection.send(f);
    }

    /**
     * Wyslij komende End of Transmission
     */
    public void eot() throws CommunicationException {
        // Built with address -1 like the other broadcast-style frames; DataFlasher sends it to end
        // a flash session.
        Frame f = new Frame(Frame.EOT, (byte) -1);

        connection.send(f);
    }

    /**
     * Wysylanie strony
     *
     * @param pagenum adres strony EEPROM
     * @param adres   adres do ktorego zapisujmey dane
     * @param page    strona EEPROMu
     */
    public void writePage(short pagenum, byte adres, byte[] page) throws CommunicationException {
        this.writePage(pagenum, adres, page, -1);
    }

    /**
     * Wysylanie strony
     *
     * @param pagenum  adres strony EEPROM
     * @param adres    adres do ktorego zapisujmey dane
     * @param page     strona EEPROMu
     * @param extAddr  adres extra (np. dla OPH4)
     */

    public void writePage(short pagenum, byte adres, byte[] page, int extAddr)
            throws CommunicationException {
        // Unlike readPage, the retry logic is in writeFrame(), which DataFlasher also uses for
        // firmware pages.
        Frame f = new Frame(Frame.FRAME_WRITE_EEPROM, adres, extAddr);
        f.initWrite(pagenum, page);

        this.writeFrame(f);
    }

    /**
     * Resends one frame until the device answers with one of the two accepted reply bytes; a short
     * read and a rejected reply both add to the same counter, so three failures of any mix end the
     * loop with an exception.
     */
    private void writeFrame(Frame f) throws CommunicationException {
        /* Ile razy mozemy prosic o ponowne wyslanie ramki */
        final int MAX_TRIES = 3;
        // Shared by both failure kinds and never reset inside the loop, e.g. one short read
        // followed by two rejected replies already reaches MAX_TRIES.
        int tries = 0;
        byte ret;
        String s = "";

        while (true) {
            /* wyslij ramke */
            this.connection.send(f);

            // The stored response length is reset after every send for OPGSM, OPH and lodge
            // frames, so each resend is read with a fresh expected length.
            if (f.getAdres() == Frame.ADRES_OPGSM)
                FrameReader.clearResponselenOPGSM();

            if (f.isOPH())
                FrameReader.clearResponselenFlasherOPH();

            if (f.getAdres() == Frame.ADRES_PORTIERNIA)
                FrameReader.clearResponselenLodge();

            try {
                // The reply is read only after the frame is fully sent; readAfterWrite is given
                // the frame so it can apply per-device reply handling.
                ret = this.connection.readAfterWrite(f);
            } catch (CommunicationException e) {
                // Only short reads lead to a resend with the stream flush; any other read error
                // goes to the caller at once.
                if (e.getType() == CommunicationException.EX_TOO_FEW_BYTES_READED) {
                    tries++;

                    if (tries >= MAX_TRIES)
                        throw e;

                    /* jakis blad wystapil przy zapisie. Ramka moglaby przy kolejnym wysylaniu nie pojsc.
                     * Zeby rozwiazac ten problem wysylane sa od razu bajty 0x00 co ma za zadanie wyczyscic
                     * ewentualnie uszkodzona ramke w panelu.
                     * */
                    this.sendSomeBytesForCleanWrite();
                    // Jumps back to the send at the top of the loop without checking a reply byte,
                    // because the flush has already emptied the input.
                    continue;
                }

                /* jakis inny wyjatek, przekaz go wyzej */
                throw e;
            }

            // Every reply byte is logged as an unsigned decimal, e.g. a byte of -1 is logged as
            // 255, so the debug alert shows the full history.
            s += " " + (ret & 0xFF);

            /* czy ack? */
            if (ret == (byte) 33 || ret == (byte) 89)
                break;

            // Every reply other than the two accepted bytes counts as one failed try, whatever its
            // value.
            if (ret == (byte) 0x24)
                tries++;
            else if (ret == (byte) 0x40)
                tries++;
            else
                tries++;

            if (tries > 0) {
                Main.debug("ConnManager::writeFrame(): Wystąpił błąd nr " + tries + " przy zapisie ramki!");
                this.cleanupConnection();
            }

            // In debug builds the user also sees all replies collected for this frame before the
            // exception is thrown.
            if (Main.isDebug()) {
                if (tries >= MAX_TRIES) {
                    Main.alert("Bledne odpowiedzi z panelu! Odpowiedzi(dec): " + s);
                    Main.debug("ConnManager::writeFrame(): Bledne odpowiedzi z panelu! Odpowiedzi(dec): " + s);
                }
            }

            // Reached after the third rejected reply; the caller gets the over-limit error, not
            // the last reply byte.
            if (tries >= MAX_TRIES)
                throw new CommunicationException(CommunicationException.EX_OVER_LIMIT_TRIES, Lang.get("cm_limit"));
        }
    }

    /**
     * Sprawdz kod serwisowy czy jest prawidlowy
     *
     * @param adres adres czytanej pamieci
     */
    public void checkCode(byte adres, int password) throws CommunicationException {
        short strona = 0;
        // Page choice matches checkSlaveMasterCode: page 1 for the slave address, page 0 for every
        // other address.
        if (adres == Frame.ADRES_SL255)
            strona = 1;

        byte[] page = this.readPage(strona, adres);

        int kod_serwisowy = ((page[7] & 0xFF) << 24) | ((page[6] & 0xFF) << 16) | ((page[5] & 0xFF) << 8) | ((page[4] & 0xFF) << 0);
        // A mismatch is reported as a password error with its own message key, separate from
        // changeCode's.
        if (kod_serwisowy != password)
            /* Blednie przekazany kod serwisowy */
            throw new CommunicationException(CommunicationException.EX_ERROR_PASSWORD, Lang.get("cm_password"));
    }

    /** Sprawdz kod serwisowy, ktorego uzyto przy poprzednim logowaniu */
    public void checkCode(byte adres) throws CommunicationException {
        // Needs a prior successful login: while lastLoginPassword is still null, Integer.parseInt
        // throws NumberFormatException.
        this.checkCode(adres, Integer.parseInt(this.lastLoginPassword));
    }

    /**
     * Zmien kod serwisowy
     *
     * @param adres     adres czytanej pamieci
     * @param lastCode  ostatni kod serwisowy
     * @param newCode   nowy kod serwisowy
     */
    public void changeCode(byte adres, int lastCode, int newCode) throws CommunicationException {
        // Read, compare, patch and write back one page, so every byte but the four code bytes
        // keeps the device's current value.
        short strona = 0;
        if (adres == Frame.ADRES_SL255)
            strona = 1;

        byte[] page = this.readPage(strona, adres);

        int kod_serwisowy = ((page[7] & 0xFF) << 24) | ((page[6] & 0xFF) << 16) | ((page[5] & 0xFF) << 8) | ((page[4] & 0xFF) << 0);
        // The old code is checked against the device itself, so a stale code held locally cannot
        // overwrite a code changed elsewhere.
        if (kod_serwisowy != lastCode)
            /* Blednie przekazany kod serwisowy */
            throw new CommunicationException(CommunicationException.EX_ERROR_PASSWORD, Lang.get("cm_bad_code"));

        /* ustaw nowy kod */
        page[7] = (byte) ((newCode >> 24) & 0xFF);
        // The new code is stored little-endian in bytes 4..7, e.g. 12345 (0x3039) becomes
        // page[4]=0x39, page[5]=0x30, page[6]=0, page[7]=0.
        page[6] = (byte) ((newCode >> 16) & 0xFF);
        page[5] = (byte) ((newCode >> 8) & 0xFF);
        page[4] = (byte) ((newCode >> 0) & 0xFF);

        // The response length is reset before the write so the reply is read with the general
        // length and not one left over from an OPGSM or OPH exchange.
        FrameReader.clearResponselen();
        this.writePage(strona, adres, page);

        /* po zmianie kodu w trakcie logowania dalej sprawdzaj nowym kodem */
        if (this.isLogged)
            this.lastLoginPassword = String.valueOf(newCode);
    }

    /**
     * Wykonaj <b>dummy_read()</b> na strumieniu
     */
    public void cleanupConnection() throws CommunicationException {
        // Builds a reader over the live input stream with a length of 100 and discards what it
        // reads; readPage and writeFrame call this between retries.
        FrameReader fr = new FrameReader(connection.getInputStream(), 100);
        fr.dummy_read();
    }

    /**
     * Wykonaj <b>skipBytes()</b> na strumieniu
     */
    public void cleanupConnectionAfterFrame(Frame f) throws CommunicationException {
        // Skips as many incoming bytes as the frame just sent contains, before any reply is read.
        FrameReader fr = new FrameReader(connection.getInputStream(), f.getbytes().length);
        fr.skipBytes();
    }

    /**
     * Wykonaj <b>waitForPrompt()</b> na strumieniu
     */
    public boolean waitForPrompt(int len, byte znak) throws CommunicationException {
        // Returns the reader's result for the wanted prompt byte; the len argument sets how much
        // the reader handles.
        FrameReader fr = new FrameReader(connection.getInputStream(), len);
        return fr.wait_for_prompt(znak);
    }

    /**
     * Wysylanie 100 bajtow 0x00 i czyszczenie strumienia
     */
    private void sendSomeBytesForCleanWrite() throws CommunicationException {
        // A Java byte array starts zeroed, so the loop below only repeats that.
        byte[] bytes = new byte[100];

        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) 0x00;

        // The zero bytes go out raw, not framed, to fill out any partial frame the panel may still
        // be holding.
        connection.send(bytes);

        /* wyzeruj bufor */
        try {
            // The pause lets the panel answer the zeros before the drain below; an interrupt is
            // only printed and the drain still runs.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.cleanupConnection();
    }

	/* *************************************************************************************************** */
	/* PROGRAMOWANIE OPH4 PRZEZ CENTRALE */

    public void sendOPHstartProg() throws CommunicationException {
        // Sent to the OPH broadcast address, so every hub gets it; no reply is read, only the sent
        // frame's length is skipped.
        Frame f = new Frame(Frame.FRAMEOPH_START_TRYBCFG, Frame.OPH_ADDR_BROADCAST, Frame.OPH_EXT_ADDR_NONE);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);
    }

    public void sendOPHextProg() throws CommunicationException {
        Frame f = new Frame(Frame.FRAMEOPH_EXT_TRYBCFG, Frame.OPH_ADDR_BROADCAST, Frame.OPH_EXT_ADDR_NONE);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);
    }

    public void sendOPHstopProg() throws CommunicationException {
        Frame f = new Frame(Frame.FRAMEOPH_STOP_TRYBCFG, Frame.OPH_ADDR_BROADCAST, Frame.OPH_EXT_ADDR_NONE);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);
    }

    public void sendOPHtest(int oph_addr, byte oph_ext_addr) throws CommunicationException {
        Frame f = new Frame(Frame.FRAMEOPH_ROZKAZ_TEST, (byte) oph_addr, oph_ext_addr);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);
    }

    public void redirectOPH(int oph_addr, byte oph_ext_addr, int kanal) throws CommunicationException {
        byte channel = 0x00;

        // Channels 0..3 map to the bytes 0x30..0x33; any other value, including the -1 used to
        // close a redirect, leaves 0x00.
        if (kanal == 0)
            channel = (byte) 0x30;
        else if (kanal == 1)
            channel = (byte) 0x31;
        else if (kanal == 2)
            channel = (byte) 0x32;
        else if (kanal == 3)
            channel = (byte) 0x33;

        // As with the other OPH commands, nothing beyond the sent frame's length is read back.
        Frame f = new Frame(Frame.FRAMEOPH_REDIRECT, (byte) oph_addr, oph_ext_addr);
        f.ophRedirect(channel);
        connection.send(f);

        this.cleanupConnectionAfterFrame(f);
    }
	
	/* *************************************************************************************************** */

    /**
     * Odczyt wszystkich paneli z uslugi programowania systemow
     *
     * @throws CommunicationException
     */
    public Thread refreshHubInfos() throws CommunicationException {
        // Returns at once; callers that need the result must join the returned thread.
        RefreshConnectedPanels rcp = new RefreshConnectedPanels();

        Thread t = new Thread(rcp);
        t.start();

        return t;
    }

    /**
     * Returns a HubInfo even when the hub gives no usable reply: its data is then null; only
     * communication errors other than the over-limit one reach the caller.
     */
    public SystemProgramming.HubInfo getHubInfo(int oph_addr, byte oph_ext_addr) throws CommunicationException {
        int tries = 0;
        byte[] ret = null;
        int startPos = -1;

        // With one try allowed, a reply without the marker ends the loop at once; the over-limit
        // exception thrown inside the try is caught below and turned into null data.
        int MAX_TRIES = 1;
        while (true) {
            // The lodge address takes its own frame type and, further down, its own HubInfo
            // subclass.
            Frame f = (oph_addr == Frame.ADRES_PORTIERNIA)
                    ? new Frame(Frame.FRAMEOPH_HUBINFO_PORTIERNIA, (byte) oph_addr, oph_ext_addr)
                    : new Frame(Frame.FRAMEOPH_HUBINFO, (byte) oph_addr, oph_ext_addr);
            connection.send(f);

            // The sent frame's length is skipped first so the scan below starts on the reply.
            this.cleanupConnectionAfterFrame(f);

            try {
                ret = connection.readAll(1);

                // The payload starts three bytes after an EOT byte followed by 'O', e.g. EOT at
                // index 4 gives startPos 7; the loop stops two bytes short of the end so ret[i +
                // 1] stays in range.
                for (int i = 0; i < ret.length - 2; i++) {
                    if (ret[i] == Frame.EOT && ret[i + 1] == 'O') {
                        startPos = i + 3;
                        break;
                    }
                }

                if (startPos == -1) {
                    tries++;

                    if (tries >= MAX_TRIES)
                        throw new CommunicationException(CommunicationException.EX_OVER_LIMIT_TRIES, Lang.get("cm_limit"));

                    continue;
                }
                break;
            } catch (CommunicationException e) {
                // Only the over-limit error is absorbed; the outer loop then exits through the
                // break below.
                if (e.getType() == CommunicationException.EX_OVER_LIMIT_TRIES)
                    ret = null;
                else
                    throw e;
            }

            break;
        }

        byte[] dane = null;

        // Copies from startPos to the end of the buffer; when the scan failed, ret is null and
        // dane stays null.
        if (ret != null) {
            dane = new byte[ret.length - startPos];
            for (int i = 0; i < dane.length; i++)
                dane[i] = ret[startPos + i];
        }

        if (oph_addr == Frame.ADRES_PORTIERNIA)
            return new SystemProgramming.HubInfoPortiernia(oph_addr, oph_ext_addr, dane);
        else
            return new SystemProgramming.HubInfo(oph_addr, oph_ext_addr, dane);
    }

    /**
     * Sends the command, skips the sent frame's length, then pulls the text out of the reply; the
     * result can be null when no marker is found.
     */
    public String readOph4Logs(int oph_addr, byte oph_ext_addr) throws CommunicationException {
        Frame f = new Frame(Frame.FRAMEOPH_LOGS_READ, (byte) oph_addr, oph_ext_addr);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);

        return this.readOphInfoAsString(oph_addr);
    }

    /**
     * Fire-and-forget: no answer is checked, so a lost frame goes unnoticed.
     */
    public void clearOph4Logs(int oph_addr, byte oph_ext_addr) throws CommunicationException {
        Frame f = new Frame(Frame.FRAMEOPH_LOGS_DEL, (byte) oph_addr, oph_ext_addr);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);
    }

    /**
     * Same exchange as readOph4Logs with a different command; the counter comes back as text, not
     * a number.
     */
    public String readOph4ResetCounter(int oph_addr, byte oph_ext_addr) throws CommunicationException {
        Frame f = new Frame(Frame.FRAMEOPH_RESETS_CNT_READ, (byte) oph_addr, oph_ext_addr);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);

        return this.readOphInfoAsString(oph_addr);
    }

    public void clearOph4ResetCounter(int oph_addr, byte oph_ext_addr) throws CommunicationException {
        Frame f = new Frame(Frame.FRAMEOPH_RESETS_CNT_DEL, (byte) oph_addr, oph_ext_addr);

        connection.send(f);

        this.cleanupConnectionAfterFrame(f);
    }

    /**
     * The text starts eight bytes after a byte equal to the hub address followed by 'O', and runs
     * to the first zero byte or the end of the buffer.
     */
    private String readOphInfoAsString(int adres) throws CommunicationException {
        byte[] ret = connection.readAll(1);
        int startPos = -1;

        // Stops one byte short of the end so ret[i + 1] stays in range; the first match wins.
        for (int i = 0; i < ret.length - 1; i++) {
            if (ret[i] == adres && ret[i + 1] == 'O') {
                startPos = i + 8;
                break;
            }
        }

        // Null tells the caller that no marker was found; a marker too near the end of the buffer
        // also ends here.
        if (startPos == -1 || startPos > ret.length)
            return null;

        // Example: marker at index 10 gives startPos 18; a zero at index 23 gives strSize 5, and
        // with no zero the text runs to the end of the buffer.
        int strSize = ret.length - startPos;
        for (int i = startPos; i < ret.length; i++) {
            if (ret[i] == (byte) 0x00) {
                strSize = i - startPos;
                break;
            }
        }

        byte[] data = new byte[strSize];
        System.arraycopy(ret, startPos, data, 0, strSize);

        // Decoded as UTF-8; any bytes after the first zero are ignored.
        return new String(data, StandardCharsets.UTF_8);
    }

    public Thread readMemory(byte adres, EEPROM ee, boolean aktualizujGlowneOkno)
            throws CommunicationException {
        // A panel count of 0 marks a standalone read: Reader then handles the before/after UI
        // hooks itself and closes the connection when it is done.
        return this.readMemory(adres, ee, aktualizujGlowneOkno, 0, 0, -1);
    }

    public Thread readMemory(byte adres, EEPROM ee, boolean aktualizujGlowneOkno, int current_panel, int paneli, int extAddr)
            throws CommunicationException {
        return this.readMemory(adres, ee, aktualizujGlowneOkno, current_panel, paneli, extAddr, null);
    }

    public Thread readMemory(byte adres, EEPROM ee, boolean aktualizujGlowneOkno, Runnable afterRead)
            throws CommunicationException {
        return this.readMemory(adres, ee, aktualizujGlowneOkno, 0, 0, -1, afterRead);
    }

    /***
     * Czytaj pamiec urzadzenia
     * @param adres                     adres urzadzenia do czytania
     * @param ee                        kontener na pamiec EEPROM
     * @param aktualizujGlowneOkno      czy po odczycie zostanie wywolane afterReading() ustawien
     * @param current_panel             progress: aktualny panel
     * @param paneli                    progress: ilosc paneli w systemie progamming
     */
    public Thread readMemory(byte adres, EEPROM ee, boolean aktualizujGlowneOkno, int current_panel, int paneli, int extAddr, Runnable afterRead)
            throws CommunicationException {
        /* jesli nie uzyto serwisu, sprawdz kod serwisowy */
        if (!MasterSettings.getMasterInstance().isTrybProgSyst) {
            // Skipped in system programming mode; otherwise only the master and slave addresses
            // need the stored code, so devices such as RFID or GSM are read without it.
            if (adres == Frame.ADRES_SL255 ||     // expander slave
                    adres == Frame.ADRES_MA765)   // panel glowny
                this.checkCode(adres);
        }

        // The code check above runs on the caller's thread, so a wrong code throws here before any
        // thread starts.
        Reader r = new Reader(ee, adres, aktualizujGlowneOkno, current_panel, paneli, extAddr, afterRead);

        Thread t = new Thread(r);
        t.start();

        return t;
    }

    private Thread writeMemory(byte adres, EEPROM ee, int current_panel, int paneli) {
        return this.writeMemory(adres, ee, current_panel, paneli, -1, null);
    }

    private Thread writeMemory(byte adres, EEPROM ee, int current_panel, int paneli, Runnable afterWrite) {
        return this.writeMemory(adres, ee, current_panel, paneli, -1, afterWrite);
    }

    private Thread writeMemory(byte adres, EEPROM ee, int current_panel, int paneli, int extAddr, Runnable afterWrite) {
        /* dla OPGSM zeruj dlugosc odpowiedzi OPGSM, dla pozostalych zwykla */
        if (adres != Frame.ADRES_OPGSM)
            FrameReader.clearResponselen();
        else
            FrameReader.clearResponselenOPGSM();

        // No code check here; the public writeMemory* wrappers do it when needed.
        Writer w = new Writer(ee, adres, current_panel, paneli, extAddr, afterWrite);

        Thread t = new Thread(w);
        t.start();

        return t;
    }


    /**
     * Zapisuj do panelu glownego (master)
     *
     * @param ee        Instancja zawierajaca dane. Jesli zostala rozszerzona o dane
     *                  serwisowe <b>nie zapisuja sie!</b>
     * @param checkPass Zapisz jesli haslo prawidlowe lub przerwij zapisywanie
     */
    public Thread writeMemoryMaster(EEPROM ee, boolean checkPass) throws CommunicationException {
        return this.writeMemoryMaster(ee, 0, 0, checkPass);
    }

    public Thread writeMemoryMaster(EEPROM ee, int current_panel, int paneli, boolean checkPass)
            throws CommunicationException {
        /* jesli nie korzystamy z opcji serwisowych przy oknie
         * programowania systemow - sprawdz kod serwisowy
         */
        if (!MasterSettings.getMasterInstance().isTrybProgSyst && checkPass)
            this.checkCode(Frame.ADRES_MA765);

        // The service page and the service-related general page are read from the panel so the
        // write keeps the panel's values in those areas instead of the ones in ee.
        Settings m = MasterSettings.getSettingsInstance();
        byte[] pageSerwis = this.readPage((short) 0, Frame.ADRES_MA765);
        byte[] page429 = this.readPage((short) UstawieniaOgolne.STRONA_SERWIS, Frame.ADRES_MA765);

        // Local RF keys and the service mode and hour counter are saved before parsing the device
        // pages and written back after it, so these local values go to the panel.
        byte[][] tmpRF = new byte[UstawieniaSerwisowe.ILOSC_RF][];
        for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++)
            tmpRF[i] = m.ustawieniaSerwisowe.getKluczRF(i);

        byte tryb_s = m.ustawieniaOgolne.getTrybSerwis();
        short licznik = m.ustawieniaOgolne.getLicznikGodzinSerwis();

        /* przetworz */
        ee.set_page(pageSerwis, 0);
        // Page 0 of ee now holds the device copy, so any service data in ee from the caller is
        // dropped, as the javadoc warns.
        m.ustawieniaSerwisowe.fromEEPROM(ee);

        ee.set_page(page429, UstawieniaOgolne.STRONA_SERWIS);
        m.ustawieniaOgolne.from_page_429(ee);

        for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++)
            m.ustawieniaSerwisowe.setKluczRF(i, tmpRF[i]);

        // The settings, now holding device data plus the restored RF keys, are pushed back into ee
        // before the write.
        m.ustawieniaSerwisowe.setEEPROM(ee);

        m.ustawieniaOgolne.modifyTrybSerwis(tryb_s);
        m.ustawieniaOgolne.setLicznikGodzinSerwis(licznik);

        // Writes the local service mode and counter into the service-related general page of ee
        // after the device copy was loaded there.
        m.ustawieniaOgolne.set_page_429(ee);

        // Uses the default extended address -1, so a standalone write (panel count 0) closes the
        // connection at its end.
        return this.writeMemory(Frame.ADRES_MA765, ee, current_panel, paneli);
    }

    /**
     * Zapisuje do panelu slave (0x01)
     *
     * @param ee Instancja zawierajaca dane
     */
    public Thread writeMemorySlave(EEPROM ee) throws CommunicationException {
        return this.writeMemorySlave(ee, 0, 0);
    }

    public Thread writeMemorySlave(EEPROM ee, int current_panel, int paneli)
            throws CommunicationException {
        // The code is checked only when the current mode is 1 or 2 and system programming is off.
        MasterSettings master = MasterSettings.getMasterInstance();

        /* jesli nie korzystamy z opcji serwisowych przy oknie
         * programowania systemow i tryb serwisowy to sprawdz kod serwisowy
         */
        if (!master.isTrybProgSyst
                && (master.currentTryb == 1 || master.currentTryb == 2))
            this.checkCode(Frame.ADRES_SL255);

        // Page 1 (service) and the slave RF page are taken from the device so the write does not
        // change them, apart from the patches below.
        byte[] pageSerwis = this.readPage((short) 1, Frame.ADRES_SL255);
        /* strona 507 z urzadzenia - jej pierwsze 3 bajty zostaja zachowane */
        byte[] pageRFID = this.readPage((short) UstawieniaOgolne.STRONA_RF_SLAVE, Frame.ADRES_SL255);

        // Each key must have at least five bytes, since five bytes per key are copied below.
        byte[][] tmpRF = new byte[UstawieniaSerwisowe.ILOSC_RF][];
        for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++)
            tmpRF[i] = MasterSettings.getSettingsInstance().ustawieniaSerwisowe.getKluczRF(i);

        /* zachowaj wartosc ze strony 1, adres 52 */
        int nrTab = ee.getInt(1, 52);

        // From here page 1 in ee is the device's, except for the RF keys and the int at offset 52
        // restored below.
        ee.set_page(pageSerwis, 1);

        /* bajty 0-2 strony 507 z urzadzenia */
        for (int i = 0; i < 3; i++)
            ee.set_byte(pageRFID[i], UstawieniaOgolne.STRONA_RF_SLAVE, i);

        // Key i is written to page 1 at offsets 8 + 5i to 12 + 5i, e.g. key 2 lands at offsets
        // 18..22.
        for (int i = 0; i < UstawieniaSerwisowe.ILOSC_RF; i++)
            for (int j = 0; j < 5; j++)
                ee.set_byte(tmpRF[i][j], 1, (i * 5) + 8 + j);

        /* przywroc zachowana wartosc */
        ee.setInt(nrTab, 1, 52);

        // Written to the slave address; a standalone write closes the connection at its end like
        // the master write.
        return this.writeMemory(Frame.ADRES_SL255, ee, current_panel, paneli);
    }

    /**
     * Zapisuje liste lokalna dla komunikatow o charakterze lokalnym (0x0d)
     *
     * @param ee - instancja zawierajaca dane
     */
    public Thread writeMemoryLocList(EEPROM ee) {
        return this.writeMemoryLocList(ee, 0, 0);
    }

    /**
     * No code check and no device read: ee goes to the local-list address as it is.
     */
    public Thread writeMemoryLocList(EEPROM ee, int current_panel, int paneli) {
        return this.writeMemory(Frame.ADRES_LOCLIST, ee, current_panel, paneli);
    }

    /**
     * Pisze do urzadzenia RFID
     *
     * @param ee         instancja zawierajaca dane
     * @param address    dla OPH4 podaj adres jako integer. dla zwyklego urzadzenia ustaw -1
     */
    public Thread writeMemoryRFIDdev(EEPROM ee, int address) {
        byte devAddr = Frame.ADRES_RFID_DEV;

        // Any address of 0 or more chooses the programming address and is passed on as the
        // extended address; -1 keeps the plain RFID device address.
        if (address > -1)
            devAddr = Frame.ADRES_RFID_DEV_PROGRAMMING;

        SystemProgramming sp = SystemProgramming.getInstance();
        MasterSettings master = MasterSettings.getMasterInstance();

        /* musimy programowac przez OPH4 */
        if (master.isTrybProgSyst && address > -1) {
            // The route is used only in system programming mode; with no route found, the write
            // goes directly as below.
            String oph4RedirectAddr = sp.getOph4AddrForRfidDev(address);
            if (oph4RedirectAddr != null)
                return this.writeMemoryRFIDdev(ee, address, oph4RedirectAddr);
        }

        // With an address of 0 or more the Writer gets a real extended address, so it leaves the
        // connection open when it finishes.
        return this.writeMemory(devAddr, ee, 0, 0, address, null);
    }

    /**
     * Komnuikuje sie z urzadzeniem przez hub OPH4
     */
    private Thread writeMemoryRFIDdev(EEPROM ee, int address, String oph4Addr) {
        SystemProgramming sp = SystemProgramming.getInstance();

        // Runs the whole redirect session on its own thread: open the OPH4 channel, write, close
        // the channel, then drop the connection.
        Runnable r = () -> {
            byte devAddr = Frame.ADRES_RFID_DEV_PROGRAMMING;

            try {
                // The route string is split on "_": the first field is the hub address, and the
                // second is read as the extended address only for the master OPH4 address, so
                // other hubs use 0.
                String[] addrTemp = oph4Addr.split("_");
                int oph4_addr = Integer.parseInt(addrTemp[0]);

                byte ext_addr = 0;

                if (oph4_addr == Frame.ADRES_OPH4_MASTER)
                    ext_addr = Byte.parseByte(addrTemp[1]);

                // The channel is looked up for this device on this hub, and redirectOPH maps it to
                // the byte that selects it.
                int channel = sp.getOph4ChannelForRfidDev(address, oph4_addr, ext_addr);
                this.redirectOPH(oph4_addr, ext_addr, channel);

                try {
                    // Pauses of 300 surround each step to give the hub time to switch; an
                    // interrupt is only printed and the sequence goes on.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The inner Writer runs on its own thread; join() keeps the redirect open until
                // every page has been sent.
                Thread tWriter = this.writeMemory(devAddr, ee, 0, 0, address, null);

                try {
                    tWriter.join(); // czekaj na zakonczenie programowania
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Main.alert("Błąd podczas oczekiwania na wątek!");
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // zamknij redirecta
                this.redirectOPH(oph4_addr, ext_addr, -1);

                // Passing -1 to redirectOPH sends channel byte 0x00, which is used here to close
                // the redirect.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Closed here because the Writer, given an extended address, left the connection
                // open.
                this.clearConnection();
            } catch (CommunicationException e) {
                // A failed redirect ends the session with the error shown and the UI reset; the
                // connection is not cleared on this path.
                Main.exception(e);
                WindowManager.getInstance().finishProgress(Lang.get("cm_err"));
                WindowManager.getInstance().afterReadWrite();
            }
        };

        Thread t = new Thread(r);
        t.start();

        return t;
    }

    /**
     * Zapisz do expandera GSM (0xCC)
     */
    public Thread writeMemoryOPGSM(EEPROM ee) throws CommunicationException {
        // The longer receive timeout is set on the shared connection and is not reset afterwards,
        // so later operations keep it.
        this.connection.setRecvTimeout(1500);
        return this.writeMemory(Frame.ADRES_OPGSM, ee, 0, 0);
    }

    /**
     * Zapisz do portiernii (0x4C)
     */
    public Thread writeMemoryLodge(EEPROM ee, Runnable afterWrite) throws CommunicationException {
        // The lodge's page 0 is taken from the device, so the write keeps the lodge's own copy of
        // that page.
        byte[] pageSerwis = this.readPage((short) 0, Frame.ADRES_PORTIERNIA);
        ee.set_page(pageSerwis, 0);

        return this.writeMemory(Frame.ADRES_PORTIERNIA, ee, 0, 0, afterWrite);
    }

    /**
     * Wgraj program na procesor panelu
     */
    public Thread flashProcessor(DataFlash data, byte adres, boolean is_v2, byte ext_addr)
            throws CommunicationException {
        Frame f;
        // The flasher response length is reset before the start frame so the handshake reply is
        // read correctly.
        FrameReader.clearResponselenFlasher();
        boolean isOPH = false;

        /* zbuduj ramke startowa co to - v1 czy v2? */
        if (is_v2) {
            // Version 2 picks its start frame from the device type alone and never sets isOPH,
            // even when an extended address is given.
            if (data.getDeviceType() == DataFlash.FLASH_255)
                f = new Frame(Frame.FRAME_LOADING_FLASH_255, adres);
            else
                f = new Frame(Frame.FRAME_LOADING_FLASH_V2, adres);
        } else {
            // For version 1, an extended address means an OPH hub bootloader and the lodge gets
            // its own frame; both take the OPH path.
            if (ext_addr != Frame.OPH_EXT_ADDR_NONE) {
                f = new Frame(Frame.FRAMEOPH_BOOTLOADER_OPH, adres, ext_addr);
                isOPH = true;
            } else {
                /* bez adresu rozszerzonego: portiernia lub zwykly procesor */
                if (adres == Frame.ADRES_PORTIERNIA) {
                    f = new Frame(Frame.FRAMEOPH_FLASH_PORTIERNIA, adres, Frame.OPH_EXT_ADDR_NONE);
                    isOPH = true;
                } else {
                    f = new Frame(Frame.FRAME_LOADING_FLASH, adres);
                }
            }
        }

        // The start frame is sent on the caller's thread; only the page transfer below runs in the
        // background.
        this.connection.send(f);

        /* czekaj */
        try {
            // Non-OPH targets get a pause of 200 before and after the handshake; OPH targets go
            // straight to the prompt wait.
            if (!isOPH)
                Thread.sleep(200);

            // Waits for the prompt byte, then answers with a single byte before the pages are
            // sent; the wait's result is not checked.
            waitForPrompt(100, (byte) 62);
            connection.send((byte) 60);

            if (!isOPH)
                Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Each page is sent through writeFrame(), so the same reply and retry rules apply as for
        // EEPROM writes.
        DataFlasher flasher = new DataFlasher(data, isOPH, adres);
        Thread t = new Thread(flasher);
        t.start();

        return t;
    }

	/* ************************************************************************************************************ */
    /* (PRYWATNE) KLASY */

    /**
     * Odczytywanie pamieci w watku
     */
    private class Reader implements Runnable {

        /**
         * All fields are set once in the constructor; run() copies into ee only after every page
         * has been read.
         */
        private EEPROM ee;
        private byte adres;
        private boolean aktualizujGlowneOkno;
        private int current_panel;
        private int paneli;
        private int extAddr;
        private Runnable afterRead;

        public Reader(EEPROM ee, byte adres, boolean aktualizujGlowneOkno, int current_panel, int paneli, int extAddr, Runnable afterRead) {
            this.ee = ee;
            this.adres = adres;
            this.aktualizujGlowneOkno = aktualizujGlowneOkno;
            this.current_panel = current_panel;
            this.paneli = paneli;
            this.extAddr = extAddr;
            this.afterRead = afterRead;

            Main.initUncaughtExceptionHandler();
        }

        @Override
        public void run() {
            Main.debug("ConnManager: reader Thread: rozpoczynam odczyt adresu " + (0xFF & adres));

            /* odziel typ eeprom od adresu */
            EEPROMType type;

            // The address picks the EEPROM layout and so the number of pages to read; any address
            // not listed is read with the slave layout.
            if (adres == Frame.ADRES_MA765) /* panel glowny */
                type = EEPROMType.MASTER;
            else if (adres == Frame.ADRES_RFID_DEV || adres == Frame.ADRES_RFID_DEV_PROGRAMMING) /* uklad RFID */
                type = EEPROMType.RFID;
            else if (adres == Frame.ADRES_OPGSM) /* expander GSM */
                type = EEPROMType.OPGSM;
            else if (adres == Frame.ADRES_PORTIERNIA) /* portiernia */
                type = EEPROMType.PORTIERNIA;
            else
                type = EEPROMType.SLAVE;

            // Pages are read into a temporary EEPROM, so a failed read leaves the caller's ee as
            // it was.
            EEPROM tmp = new EEPROM(type);

            WindowManager wm = WindowManager.getInstance();
            // With a panel count of 0 this read is standalone and owns the before/after UI hooks;
            // in a sequence the caller runs them once around all panels.
            if (paneli == 0)
                WindowManager.getInstance().beforeReadWrite();

            if (paneli == 0)
                wm.startProgress(Lang.get("cm_reading"));
            else
                wm.startProgress(Lang.get("cm_reading") + " (" + this.current_panel + "/" + this.paneli + ")");

            // Progress is (i * 100) / pages, e.g. page 256 of 512 shows 50; the last page shows
            // less than 100 and finishProgress() closes the bar.
            for (int i = 0; i < tmp.getPages(); i++) {
                try {
                    tmp.set_page(readPage((short) i, this.adres, this.extAddr), i);
                    // Any failure stops the loop and reports the error; the connection is not
                    // cleared on this path.
                    wm.setProgress((i * 100) / tmp.getPages());
                } catch (CommunicationException e) {
                    SystemProgramming.getInstance().setError();

                    Main.exception(e);
                    wm.finishProgress(Lang.get("cm_err"));
                    WindowManager.getInstance().afterReadWrite();
                    return;
                }
            }

            // Reached only when every page was read, so ee gets a full memory image or nothing.
            this.ee.set_memory(tmp.get_memory());

            wm.finishProgress();
            if (paneli == 0)
                WindowManager.getInstance().afterReadWrite();

            // Tells the settings which kind of device was read so only the matching settings are
            // reloaded; a SettingsException is reported and the run goes on.
            if (aktualizujGlowneOkno) {
                boolean isMaster = (this.adres == Frame.ADRES_MA765);
                boolean isLocList = (this.adres == Frame.ADRES_LOCLIST);
                boolean isSlave = (this.adres == Frame.ADRES_SL255);

                try {
                    MasterSettings.getSettingsInstance().afterReading(isMaster, isLocList, isSlave);
                } catch (SettingsException e) {
                    Main.exception(e);
                }
            }

            /* wypenij pola odczytem klucza systemowego */
            if (this.adres == Frame.ADRES_RFID_DEV || this.adres == Frame.ADRES_RFID_DEV_PROGRAMMING)
                WindowManager.getInstance().glowneRFID.afterReading();

            // The callback runs before the connection is dropped; the connection is closed only
            // for a standalone read with no extended address.
            if (this.afterRead != null)
                this.afterRead.run();

            /* Zakoncz polaczenie ze strumieniem, czyli wyzeruj strumien. */
            if (this.paneli == 0 && this.extAddr == -1) /* nie robimy tego przy sekwencyjnym odczycie / redirect OPH */
                clearConnection();
        }
    }

    /**
     * Sends every page of ee to one address on its own thread, mirrors Reader's progress and UI
     * handling, then asks or tells the user about a restart.
     */
    private class Writer implements Runnable {

        private EEPROM ee;
        private byte adres;
        private int current_panel;
        private int paneli;
        private int extAddr;
        private Runnable afterWrite;

        public Writer(EEPROM ee, byte adres, int current_panel, int paneli, int extAddr, Runnable afterWrite) {
            this.ee = ee;
            this.adres = adres;
            this.current_panel = current_panel;
            this.paneli = paneli;
            this.extAddr = extAddr;
            this.afterWrite = afterWrite;

            Main.initUncaughtExceptionHandler();
        }

        @Override
        public void run() {
            // As in Reader, a panel count of 0 marks a standalone write that runs the before/after
            // UI hooks itself.
            WindowManager wm = WindowManager.getInstance();
            if (paneli == 0)
                WindowManager.getInstance().beforeReadWrite();

            if (paneli == 0)
                wm.startProgress(Lang.get("cm_writing"));
            else
                wm.startProgress(Lang.get("cm_writing") + " (" + this.current_panel + "/" + this.paneli + ")");

            // Pages go in order from 0; a failure stops the loop, so pages already written stay on
            // the device.
            for (int i = 0; i < ee.getPages(); i++) {
                try {
                    writePage((short) i, this.adres, ee.get_page(i), this.extAddr);
                    // For the GSM expander the progress bar does not move per page;
                    // finishProgress() still closes it.
                    if (this.adres != Frame.ADRES_OPGSM)
                        wm.setProgress((i * 100) / ee.getPages());
                } catch (CommunicationException e) {
                    SystemProgramming.getInstance().setError();

                    Main.exception(e);
                    wm.finishProgress(Lang.get("cm_err"));
                    WindowManager.getInstance().afterReadWrite();
                    // A standalone write also frees the port after a failure; in a sequence or
                    // redirect the caller keeps the connection.
                    if (this.paneli == 0 && this.extAddr == -1) /* port zwolniony także po błędzie zapisu */
                        clearConnection();
                    return;
                }
            }

            Main.debug("WRITER: Zakonczono zapis do urzadzenia");

            wm.finishProgress();
            if (paneli == 0)
                WindowManager.getInstance().afterReadWrite();

            // Only a standalone write prompts: master or slave offer a reset, RFID and lodge show
            // nothing, and every other address gets a restart notice.
            if (paneli == 0)
                if (this.adres == Frame.ADRES_MA765 || this.adres == Frame.ADRES_SL255) // panel glowny lub slave
                {
                    boolean ret = Main.yesNo(Lang.get("cm_writing_end"), Lang.get("cm_writing_end_title"));

                    if (ret) {
                        try {
                            reset(adres);
                        } catch (CommunicationException e) {
                            Main.exception(e);
                        }
                    }
                } else if (this.adres != Frame.ADRES_RFID_DEV && this.adres != Frame.ADRES_RFID_DEV_PROGRAMMING && this.adres != Frame.ADRES_PORTIERNIA)
                    Main.alert(Lang.get("cm_writing_end_restart"), Lang.get("cm_writing_end_title"));

            // The callback runs after the reset prompt and before the connection is dropped.
            if (this.afterWrite != null)
                this.afterWrite.run();

            /* Zakoncz polaczenie ze strumieniem, czyli wyzeruj strumien. */
            if (this.paneli == 0 && this.extAddr == -1) /* nie robimy tego przy sekwencyjnym zapisie / redirect OPH */
                clearConnection();
        }
    }

    /* wgrywacz pliku */
    private class DataFlasher implements Runnable {

        /**
         * Set once in the constructor; isOPH chooses the OPH frame layout per page and the
         * end-of-session handling.
         */
        private DataFlash data;
        private boolean isOPH;
        private byte adres;

        public DataFlasher(DataFlash data, boolean isOPH, byte adres) {
            this.data = data;
            this.isOPH = isOPH;
            this.adres = adres;

            Main.initUncaughtExceptionHandler();
        }

        @Override
        public void run() {
            WindowManager wm = WindowManager.getInstance();
            WindowManager.getInstance().beforeReadWrite();

            wm.startProgress(Lang.get("cm_flashing"));

            // Each page is built into a frame and sent through writeFrame(), e.g. page 50 of 200
            // shows progress 25.
            for (int i = 0; i < this.data.getPages(); i++) {
                try {
                    // A failed page ends the flash; the connection is left open on this path.
                    Frame f = new Frame(this.data, i, this.adres, this.isOPH);
                    writeFrame(f);

                    wm.setProgress((i * 100) / this.data.getPages());
                } catch (CommunicationException e) {
                    Main.exception(e);
                    wm.finishProgress(Lang.get("cm_err"));
                    WindowManager.getInstance().afterReadWrite();
                    return;
                }
            }

            wm.finishProgress();
            WindowManager.getInstance().afterReadWrite();

            MasterSettings master = MasterSettings.getMasterInstance();

            // Non-OPH targets end with EOT, after asking the user unless in system programming
            // mode; of the OPH targets only the lodge gets EOT.
            if (!isOPH && !master.isTrybProgSyst) {
                boolean ret = Main.yesNo(Lang.get("cm_flashing_end"), Lang.get("cm_flashing_end_title"));

                /* wysylamy jako end of transmission */
                if (ret) {
                    try {
                        eot();
                    } catch (CommunicationException e) {
                        Main.exception(e);
                    }
                }
            } else if (!isOPH && master.isTrybProgSyst) {
                try {
                    eot();
                } catch (CommunicationException e) {
                    Main.exception(e);
                }
            } else if (this.adres == Frame.ADRES_PORTIERNIA) {
                try {
                    eot();
                } catch (CommunicationException e) {
                    Main.exception(e);
                }
            }

            // In system programming mode the connection is kept for the next device.
            if (!master.isTrybProgSyst)
                /* zamknij na koniec polaczenie. */
                clearConnection();
        }
    }

    /**
     * Pobieranie danych o panelach z uslugi programowania systemow
     */
    private class RefreshConnectedPanels implements Runnable {

        public RefreshConnectedPanels() {
            Main.initUncaughtExceptionHandler();
        }

        @Override
        public void run() {
            WindowManager wm = WindowManager.getInstance();
            WindowManager.getInstance().beforeReadWrite();

            wm.startProgress(Lang.get("cm_syst_info"));

            // Collected completely before publishing; any error drops the whole list, so a partial
            // scan is never shown.
            List<SystemProgramming.HubInfo> infos = new ArrayList<>();

            /* Panel glowny */
            try {
                // Eighteen queries in all: the master hub on extended addresses 0 and 1, hubs 1 to
                // 15 on address 0, then the lodge.
                infos.add(getHubInfo(Frame.ADRES_OPH4_MASTER, Frame.OPH_EXT_ADDR_0));
                infos.add(getHubInfo(Frame.ADRES_OPH4_MASTER, Frame.OPH_EXT_ADDR_1));

                // Progress follows only this loop, (i * 100) / 15, e.g. hub 3 shows 20.
                for (int i = 1; i <= 15; i++) {
                    infos.add(getHubInfo(i, Frame.OPH_EXT_ADDR_0));

                    wm.setProgress((i * 100) / 15);
                }

                /* Portiernia */
                infos.add(getHubInfo(Frame.ADRES_PORTIERNIA, Frame.OPH_EXT_ADDR_0));
            } catch (CommunicationException e) {
                // A failed query ends the scan with an error; the connection is not cleared on
                // this path.
                Main.exception(e);
                wm.finishProgress(Lang.get("cm_err"));
                WindowManager.getInstance().afterReadWrite();
                return;
            }

            wm.finishProgress();
            WindowManager.getInstance().afterReadWrite();

            // The views are refreshed after the new list is published so they read the new data,
            // and the connection is closed last.
            SystemProgramming.getInstance().refreshHubInfos(infos);
            WindowManager.getInstance().ustawieniaOph4.aktualizuj();
            WindowManager.getInstance().glowneRFID.aktualizuj();
            clearConnection();
        }
    }
}
