/*
 * Reads a text file of RFID keys grouped by unifon number and keeps them in memory for lookup. A
 * line starting with "##" plus three digits selects the unifon. The first time a number appears it
 * is created, and later headers with that number reuse it. Each following non-blank line holds
 * comma-separated keys in hex. Each key is decoded into five bytes and stored at its column index
 * in that unifon's key table. File, I/O and any other parsing failure are each turned into a
 * ReadWriteException with its own code.
 */
package com.tormero.settings;

import com.tormero.exceptions.ReadWriteException;
import com.tormero.settings.master.UstawieniaIndywidualne;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImportRfidParser
{
    /**
     * Unifons in the order their first header appeared; getByUnif scans this list linearly.
     */
    List<rfidParsed> unifony = new ArrayList<>();
    
    public ImportRfidParser(String filename) throws ReadWriteException
    {
        String linia;
        BufferedReader in;
        String tmp;
        int currentUnif = 0;
        rfidParsed currentRf = null;
        
        try {
         in = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException e) {
            throw new ReadWriteException(ReadWriteException.EX_READ_FILENOTFOUND,"Nie znaleziono pliku!");
        }
        
        try {
            linia = null;
            while ( (linia = in.readLine()) != null ) {
                linia = linia.trim();
                if (linia.equals("")) {
                    continue;
                }
                // A line shorter than two characters makes substring throw, which the generic
                // catch reports as a parse error.
                tmp = linia.substring(0, 2);
                // header line "##NNN" selects the unifon number for the following key lines
                if (tmp.equals("##"))
                {
                    // Exactly three digits after the marker are read, so "##007" selects unifon 7.
                    // After a repeated header, key lines again start at position 0 and overwrite
                    // earlier keys.
                    tmp = linia.substring(2, 5);
                    currentUnif = Integer.parseInt(tmp);
                    currentRf = getByUnif(currentUnif);
                    if (currentRf == null)
                    {
                        currentRf = createUnif(currentUnif);
                    }
                    continue;
                }
                // A key line before any header leaves currentRf null, and the resulting exception
                // is reported as EX_READ_PARSE.
                String klucze[] = linia.split(",");
                for (int i = 0; i < klucze.length; i++)
                {
                    currentRf.dodajKlucz(klucze[i], i);
                }
            }
            
            in.close();
            
        } catch (IOException e) {
            throw new ReadWriteException(ReadWriteException.EX_READ_IO,"Błąd wejścia/wyjścia podczas odczytu!");
        } catch (Exception e)
        {
            throw new ReadWriteException(ReadWriteException.EX_READ_PARSE,"Błąd podczas parsowania pliku!");
        } finally {
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }
    
    public rfidParsed getByUnif(int unifNr)
    {
        for (int i = 0; i < unifony.size(); i++)
        {
            if (unifony.get(i).unifNr == unifNr)
            {
                return (unifony.get(i));
            }
        }
        return null;
    }
    
    public rfidParsed get(int index)
    {
        return (unifony.get(index));
    }
    
    public int ilosc()
    {
        return unifony.size();
    }
    
    public rfidParsed createUnif(int unifNr)
    {
        rfidParsed rf = new rfidParsed(unifNr);
        unifony.add(rf);
        return rf;
    }
    
    
    public class rfidParsed 
    {
        /**
         * One five-byte row per key slot; slots never filled stay all zero.
         */
        public byte[][] klucze = new byte[UstawieniaIndywidualne.UstIndywidualne.MAX_ILOSC_RF][5];
        public int unifNr;
        
        public rfidParsed (int unifNr)
        {
            this.unifNr = unifNr;
        }
        
        public void dodajKlucz(String klucz, int pos)
        {
            // skip the first two characters, then read five hex-encoded bytes
            String[] hex = new String[5];
            for (int i = 1; i < 6; i++)
            {
                // Reads character pairs 2-3, 4-5 and so on up to 10-11, so a key needs at least 12
                // characters.
                hex[i-1] = klucz.substring(i*2, (i*2) + 2);
            }
            
            byte[] rf = new byte[5];
            for (int i = 0; i < 5; i++) 
            {
                int tmp = Integer.valueOf(hex[i], 16);
                // Values above 127 wrap to negative bytes, so "FF" is stored as -1.
                rf[i] = (byte)tmp;
            }
            
            setKluczRF(pos, rf);
        }
        
        public void setKluczRF(int pos, byte[] key) 
        {
            for (int i = 0; i < 5; i++) 
            {
                klucze[pos][i] = key[i];
            }
        }
        
        public byte[] getKlucz(int index)
        {
            // Returns the stored row itself, so writing to it changes the table.
            return (klucze[index]);
        }
    }
}
