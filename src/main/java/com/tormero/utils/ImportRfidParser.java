/*
 * Reads a text file of RFID keys into a list of sections, each a table of five-byte keys. The
 * constructor reads the file line by line. A line starting with "##" selects an existing section
 * or creates one: it is numbered when the three characters after the marker parse as an integer,
 * and named otherwise. Each other non-empty line is split on commas, and its keys are written into
 * the current section from position 0. Callers then walk the sections with ilosc/get or look them
 * up by number or by name. Any read or parse failure surfaces as a ReadWriteException.
 */
package com.tormero.utils;

import com.tormero.exceptions.ReadWriteException;
import com.tormero.main.Lang;
import com.tormero.settings.RFIDdev;
import com.tormero.settings.master.UstawieniaIndywidualne.UstIndywidualne;
import com.tormero.settings.master.UstawieniaOgolne;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImportRfidParser
{
	 //list of rfids/usercards
	private final List<RfidParsedKeys> unifony = new ArrayList<RfidParsedKeys>();
	
	//<editor-fold defaultstate="collapsed" desc="Klasa wnetrzna - klucze pojedynczego unifona">
	public class RfidParsedKeys
	{
		private static final int KEY_LEN = 5;
		
		public final int unifNr;		//for eeprom
		public final String name;		//for usercards
		
		/**
		 * The row count is fixed at construction by the section kind, so a key line with more
		 * entries than rows fails the parse.
		 */
		public byte[][] klucze;

		RfidParsedKeys(int unifNr)	//for eeprom
		{
			klucze = new byte[UstIndywidualne.MAX_ILOSC_RF][KEY_LEN];
			this.unifNr = unifNr;
			this.name = null;
		}

		RfidParsedKeys(String name)	//for usercards
		{
			unifNr = 0;
			this.name = name;
			// Only the names GENERAL and CZYTNIKRF get sizes from settings constants; every other
			// name gets 100 rows.
			if(name.equals("GENERAL"))
				klucze = new byte[UstawieniaOgolne.ILOSC_RF][KEY_LEN];
			else if(name.equals("CZYTNIKRF"))
				klucze = new byte[RFIDdev.MAX_RF][KEY_LEN];
			else
				klucze = new byte[100][KEY_LEN];
		}

		void dodajKlucz(String klucz, int pos)
		{
			String [] hex = new String[KEY_LEN];
			// Reads characters 2 to 11 as five hex pairs and skips the first two characters, so a
			// key needs at least 12 characters; for example "000A1B2C3D4E" gives 0A 1B 2C 3D 4E.
			// Keys are not trimmed, so a space after a comma shifts every pair by one.
			for(int i = 1; i < 6; i++)
				hex[i-1] = klucz.substring(i*2,i*2+2);
			
			byte [] rf = new byte[KEY_LEN];
			for(int i = 0; i < KEY_LEN; i++)
			{
				int tmp = Integer.valueOf(hex[i],16);
				// Values up to 255 are narrowed to a signed byte; for example "FF" gives 255,
				// stored as -1.
				rf[i] = (byte)tmp;
			}
			setKluczRF(pos, rf);
		}

		void setKluczRF(int pos, byte[] b)
		{
			for(int i = 0; i < KEY_LEN; i++)
				klucze[pos][i] = b[i];
		}

		/**
		 * Returns a copy of the row, so callers cannot change the table through it.
		 */
		public byte[] getKlucz(int index)
		{
			if(index > klucze.length-1 || index < 0)
				return null; //index out of bounds
			
			byte []ret = new byte[KEY_LEN];
			for(int i = 0; i < KEY_LEN; i++)
			{
				ret[i] = klucze[index][i];
			}
			return ret;
		}

		public boolean isEmptyKey(int index)
		{
			if(index > klucze.length-1 || index < 0)
				return true;	//index out of bounds
			return isEmpty(klucze[index]);
		}

		
		public int iloscMaxRF()
		{
			return klucze.length;
		}

		/**
		 * Counts only rows that are not blank in the isEmpty sense, so a key written as all FF
		 * does not count.
		 */
		public int iloscRF()
		{
			int ret = 0;
			for(int i = 0; i < klucze.length; i++)
				if (!isEmpty(getKlucz(i)))
					ret++;
			return ret;
		}
	} 
	//</editor-fold>

	private static boolean isInteger(String s)
	{
	    try
	    {
	        Integer.parseInt(s);
	    } catch(Exception e)
	    {
	        return false;
	    }
	    // only got here if we didn't return false
	    return true;
	}


	/**
	 * A key counts as empty when each of its five bytes is 0x00 or 0xFF, which covers both zeroed
	 * and erased rows.
	 */
	private static boolean isEmpty(byte[] b)
	{
		for(int i = 0; i < RfidParsedKeys.KEY_LEN; i++)
			if((b[i] != 0) && (b[i] != (byte)0xff))
				return false;
		return true;
	}
	
	//konstruktor - parse pliku
	public ImportRfidParser(String filename) throws ReadWriteException
	{
		BufferedReader in;
		try { in = new BufferedReader(new FileReader(filename)); }
		catch (FileNotFoundException e) { throw new ReadWriteException(ReadWriteException.EX_READ_FILENOTFOUND, Lang.get("parser_filenotf")); }
		
		int currentUnif = 0;
		RfidParsedKeys currentRf = null;

		try (in)
		{
			String linia = null;
			while((linia = in.readLine()) != null)
			{
				linia = linia.trim();
				if(!linia.equals(""))
				{	
					// A trimmed line shorter than 2 characters, or a header shorter than 5, throws
					// here and ends in the parse error below.
					String tmp = linia.substring(0,2);
					if(tmp.equals("##")) //jestesmy na nowym unifonie
					{
						//sprawdzamy czy jest liczba, czy nazwa pliku
						tmp = linia.substring(2,5);
						// For example "##007" selects section 7, while "##GENERAL##" fails the
						// integer test and takes the name branch.
						if(isInteger(tmp)) //liczba
						{
							//pobieramy wartosc
							currentUnif = Integer.parseInt(tmp);
							currentRf = getByUnif(currentUnif);
							if(currentRf == null)
								currentRf = createUnif(currentUnif);
						}
						else//nazwa pliku
						{
							tmp = linia.substring(2);
							int pos = tmp.indexOf("##");
							// The name ends at the next "##"; without that closing marker indexOf
							// gives -1, substring throws, and the file is rejected as unparsable.
							tmp = tmp.substring(0,pos);
							
							currentRf = getByName(tmp);
							if(currentRf == null)
								currentRf = createName(tmp);
						}
					}
					else	//parse keys
					{
						// A repeated header reuses the earlier section, so its keys overwrite
						// positions from 0 again. Key lines that come before any header meet a
						// null currentRf and end in the parse error.
						String[] klucze = linia.split(",");
						for(int i = 0; i < klucze.length; i++)
							currentRf.dodajKlucz(klucze[i], i);
					}
				}
			}
			in.close();
		} catch (IOException e)  {
			throw new ReadWriteException(ReadWriteException.EX_READ_IO, Lang.get("io_err"));
		} catch (Exception e)  {
			// Everything that is not an IOException, such as bad hex, short lines or too many
			// keys, is reported as a parse error.
			throw new ReadWriteException(ReadWriteException.EX_READ_PARSE, Lang.get("parser_parse"));
		}
	}

	/**
	 * Named sections carry unifNr 0, so a lookup for 0 can also match them; the first match in
	 * list order wins.
	 */
	public RfidParsedKeys getByUnif(int unifNr)
	{
		for(int i = 0; i < unifony.size(); i++)
		{
			if(unifony.get(i).unifNr == unifNr)
				return unifony.get(i);
		}
		return null;
	}

	public RfidParsedKeys getByName(String name)
	{
		for(int i = 0; i < unifony.size(); i++)
		{
			// Calling equals on the argument lets numbered sections, whose name is null, simply
			// fail to match.
			if(name.equals(unifony.get(i).name))
				return unifony.get(i);
		}
		return null;
	}

	public RfidParsedKeys get(int i)
	{
		return unifony.get(i);
	}

	public int ilosc()
	{
		return unifony.size();
	}

	
	private RfidParsedKeys createUnif(int unifNr)
	{
		RfidParsedKeys rf = new RfidParsedKeys(unifNr);
		unifony.add(rf);
		return rf;
	}

	private RfidParsedKeys createName(String name)
	{
		RfidParsedKeys rf = new RfidParsedKeys(name);
		unifony.add(rf);
		return rf;
	}

}
