/*
 * Holds six extra-number slots, each an OPH4 address, a UNIF address and a local number, kept in
 * three parallel arrays indexed by slot. The string setter normalises form input and passes it to
 * the typed setter, which checks ranges and either stores or clears the slot. The EEPROM methods
 * copy slots to and from page 428 in the master layout, or page 7 in a slave layout without the
 * OPH4 byte. Slot indexes are not checked, so n outside 0..5 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.settings.EEPROM;
import com.tormero.settings.MasterSettings;

import java.util.List;

public class DodatkoweNumery
{
    /**
     * An OPH4 address of 0xFF marks an empty slot, which the getters report as "0".
     */
    public byte[] adrOph4;
    public byte[] adrUnif;
    public short[] localNrUnif;

    public DodatkoweNumery()
    {
       adrOph4 = new byte[6];
       adrUnif = new byte[6];
       localNrUnif = new short[6];
       setDefault();
    }

    public void setDefault()
    {
        for (int i = 0; i < 6; i++)
        {
            adrOph4[i] = (byte) 0xFF;
            adrUnif[i] = 0;
            localNrUnif[i] = 0;
        }
    }

    public void set(int n, String adr, String unif, String local) throws SettingsException
    {
        // When currentTryb is 1 or 2 and a nonzero UNIF is given, the OPH4 address is forced to 1
        // and the adr argument is ignored.
        if (MasterSettings.getMasterInstance().currentTryb == 1 && !unif.equals("") && !unif.equals("0"))
            adr = "1";
        if (MasterSettings.getMasterInstance().currentTryb == 2 && !unif.equals("") && !unif.equals("0"))
            adr = "1";
        try{
            // Any empty field, or an OPH4 address of "0", clears the slot without validation; for
            // example adr "3", unif "" and local "12" delete slot n.
            if (adr.equals("0") || adr.equals("") || unif.equals("") || local.equals("")) 
                {del(n);}
            else 
                set(n, Byte.parseByte(adr), Short.parseShort(unif), Short.parseShort(local));
        }catch(Exception e)
        {
            // SettingsExceptions from the range checks pass through; any other failure, such as
            // NumberFormatException from "abc" or from "300" for a byte, becomes the not-a-number
            // error.
            if (e instanceof SettingsException)  throw (SettingsException) e;
            else throw new SettingsException(SettingsException.EX_OGOLNE_NR_DOD, Lang.get("master_nrdod_nan"));
        }
    }

    public void del(int n)
    {
        adrOph4[n] = (byte) 0xFF;
        adrUnif[n] = 0;
        localNrUnif[n] = 0;
    }

    public void set(int n, byte adr, short unif, short local) throws SettingsException
    {
        // All-zero input clears the slot; otherwise the checks run in order, so only the first
        // out-of-range field is reported.
        if (adr == 0 && unif == 0 && local == 0)
            del(n);
        else if (adr < 1 || adr > 15)
            throw new SettingsException(SettingsException.EX_OGOLNE_NR_DOD, Lang.get("master_nrdod_oph"));
        else if (unif < 1 || unif > 255)
            throw new SettingsException(SettingsException.EX_OGOLNE_NR_DOD, Lang.get("master_nrdod_unif"));
        else if (local < 1 || local > 9999)
            throw new SettingsException(SettingsException.EX_OGOLNE_NR_DOD, Lang.get("master_nrdod_loc"));
        else
        {
            adrOph4[n] = adr;
            // A UNIF up to 255 does not fit a signed byte: 200 is stored as -56 and read back as
            // 200 through toUnsignedInt in getIfUseUnif.
            adrUnif[n] = (byte) unif;
            localNrUnif[n] = local;
        }
    }

    public String getIfUseOPH4(int n)
    {
        if (adrOph4[n] != (byte) 0xFF)
            return Integer.toString(Byte.toUnsignedInt(adrOph4[n]));
        else return "0";
    }

    public String getIfUseUnif(int n)
    {
        if (adrUnif[n] != (byte) 0)
            return Integer.toString(Byte.toUnsignedInt(adrUnif[n]));
        else return "0";
    }

    public String getIfUseUnifLocal(int n)
    {
        if (localNrUnif[n] != (byte) 0)
            return Integer.toString(Short.toUnsignedInt(localNrUnif[n]));
        else return "0";
    }

    public void setEEPROM(EEPROM ee, List<Integer> adresy)
    {
        ee.fill_page((byte) 0xFF, 428);
        int bajt = 0;
        for (int i = 0; i < 6; i++)
        {
            // Each slot takes four bytes, with UNIF at offset 0, OPH4 at 1 and the local number at
            // 2 and 3, so slot 2 starts at byte 8.
            bajt = 4 * i;
            if (adresy == null)
            {
                ee.set_byte(adrOph4[i], 428, bajt+1);
                ee.set_byte(adrUnif[i], 428, bajt);
                ee.setShort(localNrUnif[i], 428, bajt+2);
            }
            else 
            {
                // With a list, only slots whose OPH4 address is in it are written; the rest are
                // written as empty. The byte is widened with its sign, so 0xFF compares as -1.
                if (adresy.contains((int) adrOph4[i]))
                {
                    ee.set_byte(adrOph4[i], 428, bajt + 1);
                    ee.set_byte(adrUnif[i], 428, bajt);
                    ee.setShort(localNrUnif[i], 428, bajt + 2);
                } else {
                    ee.set_byte((byte) 0xFF, 428, bajt + 1);
                    ee.set_byte((byte) 0, 428, bajt);
                    ee.setShort((short) 0, 428, bajt + 2);
                }
            }

        }

    }

    public void fromEEPROM(EEPROM ee)
    {
        int bajt = 0;
        for (int i = 0; i < 6; i++)
        {
            bajt = 4 * i;
            // Reads the same layout that setEEPROM writes.
            adrOph4[i] = ee.get_byte(428, bajt + 1);
            adrUnif[i] = ee.get_byte(428, bajt);
            localNrUnif[i] = ee.getShort(428, bajt + 2);
        }
    }

    public void setEEPROMslave(EEPROM ee, byte adresoph)
    {
        // The OPH4 byte at offset 1 is never written here and keeps the 0xFF fill; only slots
        // addressed to adresoph keep their UNIF and local number.
        ee.fill_page((byte) 0xFF, 7);
        int bajt = 0;
        for (int i = 0; i < 6; i++)
        {
            bajt = 4 * i;
            if (adrOph4[i] == adresoph){
                ee.set_byte(adrUnif[i], 7, bajt);
                ee.setShort(localNrUnif[i], 7, bajt+2);
            }else{
                ee.set_byte((byte) 0, 7, bajt);
                ee.setShort((short) 0, 7, bajt+2);
            }
        }

    }

    public void fromEEPROMslave(EEPROM ee, byte adresoph)
    {
        int bajt = 0;
        for (int i = 0; i < 6; i++)
        {
            bajt = 4 * i;
            byte adrUnf = ee.get_byte(7, bajt);
            short localUnif = ee.getShort(7, bajt+2);
            // The slave page holds no OPH4 address, so every slot gets address 1, including slots
            // read back as zero.
            adrOph4[i] = 1;
            adrUnif[i] = adrUnf;
            localNrUnif[i] = localUnif;
        }
    }

}
