package com.tormero.settings;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.settings.master.TablicaOPH4;
import com.tormero.settings.master.UstawieniaIndywidualne;
import com.tormero.settings.master.ZakresyUnifonow;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds the locator list entries and the two-line banner, and maps both to and from EEPROM pages
 * in the master, master-loclist and slave layouts.
 */
public class LocatorList {
	CharByteUtil chrByteUtil = new CharByteUtil();
	Collator collator = Collator.getInstance(Locale.getDefault());
	
	TablicaOPH4 tablicaOPH4;
	ZakresyUnifonow zakresyUnifonow;
	
	public static final byte LL_STD1 = (byte)0;
	public static final byte LL_STD2 = (byte)17;
	public static final byte LL_ONE_LINE = (byte)170;
	public static final byte LL_TWO_LINES = (byte)255;
	public static final byte LL_DEFCHAR_BANNER = (byte)3;
	public byte type_firstCh;
	public byte type_secondCh;
	/**
	 * Banner text is 98 bytes; in EEPROM it sits after the two type bytes, at bytes 2..99 of the
	 * banner page.
	 */
	public byte[] bannerStr = new byte[98];
	
	public boolean sortNumerycznie = false;
	
	public LocatorList(TablicaOPH4 tablicaOPH4, ZakresyUnifonow zakresyUnifonow)
	{
		this.tablicaOPH4 = tablicaOPH4;
		this.zakresyUnifonow = zakresyUnifonow;
		setDefault();
	}
	
	public void setDefault()
	{
		setDefaultBanner();
		wpisy.clear();
	}
	
	/**
	 * Field initializers run before the constructor body, so this list already exists when the
	 * constructor calls setDefault() despite being declared below it.
	 */
	List<SingleWpisLocList> wpisy = new ArrayList<SingleWpisLocList>();
	
	/**
	 * Returns the live list, so a caller's changes alter this object directly.
	 */
	public List<SingleWpisLocList> getAll()
	{
		return wpisy;
	}
	
	public void aktualizacjaLogical()
	{
		for(SingleWpisLocList wpis: wpisy)
			if(wpis.getNrUnif() != 0)
				wpis.aktualizacjaLogical();
	}
	
	public void deleteAll()
	{
		wpisy.clear();
	}
	
	public void addAll(List<SingleWpisLocList> lista)
	{
		wpisy.addAll(lista);
	}
	
	public void setDefaultBanner()
	{
		type_firstCh = LL_STD1;
		type_secondCh = LL_STD1;

		for(int i=0; i<bannerStr.length; i++)			//domyślne wypełnienie bannera
			bannerStr[i] = LL_DEFCHAR_BANNER;
	}
	
	public void setBanner(String line1, String line2, byte bannertype1, byte bannertype2)
	{
		String tmp = new String();
		
		if((line1 != null)&&(line2 != null))
			tmp = line1 + '\r' + line2;
		else if((line1 != null)&&(line2 == null))
			tmp = line1;
		else if((line1 == null)&&(line2 != null))
			tmp = '\r' + line2;
		else
			tmp = null;
		
		bannerStr = chrByteUtil.stringToByteArray(tmp, bannerStr.length);
		type_firstCh = bannertype1;
		type_secondCh = bannertype2;
	}
	
	public void setBanner(String line1, String line2, String banner_type)
	{
		// A label matching none of the four leaves both type bytes at 0, which is LL_STD1.
		byte bannertype1 = (byte)0, bannertype2 = (byte)0;
		
		if(banner_type.equals(Lang.get("std1"))) {bannertype1 = LL_STD1; bannertype2 = LL_STD1;}
		if(banner_type.equals(Lang.get("std2"))) {bannertype1 = LL_STD2; bannertype2 = LL_STD2;}
		if(banner_type.equals(Lang.get("jedna_linia"))) {bannertype1 = LL_ONE_LINE; bannertype2 = LL_ONE_LINE;}
		if(banner_type.equals(Lang.get("dwie_linie"))) {bannertype1 = LL_TWO_LINES; bannertype2 = LL_TWO_LINES;}
		
		setBanner(line1, line2, bannertype1, bannertype2);
	}
	
	public String getBannerType()
	{
		if((type_firstCh == LL_STD1)&&(type_secondCh == LL_STD1))
			return Lang.get("std1");
		
		if((type_firstCh == LL_STD2)&&(type_secondCh == LL_STD2))
			return Lang.get("std2");
		
		if((type_firstCh == LL_ONE_LINE)&&(type_secondCh == LL_ONE_LINE))
			return Lang.get("jedna_linia");
		
		if((type_firstCh == LL_TWO_LINES)&&(type_secondCh == LL_TWO_LINES))
			return Lang.get("dwie_linie");
		
		// Mixed or unknown type byte pairs give an empty label.
		return "";
	}
	
	public String getLine1Banner()
	{
		String tmp = chrByteUtil.byteArrayToString(bannerStr);
		String line1 = tmp.replaceFirst("\r.*", "");
		
		if(line1 != null)
			return line1;
		else
			return "";
	}
	
	public String getLine2Banner()
	{
		String tmp = chrByteUtil.byteArrayToString(bannerStr);
		String line2 = tmp.replaceFirst(".*\r", "");
		
		if(line2 != null)
			return line2;
		else
			return "";
	}
	
	public SingleWpisLocList add(String line1, String line2, byte oph4_adr, byte oph4_ch, int nrUnif) throws SettingsException
	{
		// 765 is the slot count read back by fromEEPROM: 383 pages of two slots, less the second
		// half of page 382.
		if(wpisy.size() >= 765)
			throw new SettingsException(SettingsException.EX_LL_OVER_MAX, Lang.get("ll_przekroczono"));
		
		SingleWpisLocList u = new SingleWpisLocList(line1, line2, oph4_adr, oph4_ch, nrUnif);
		wpisy.add(u);
		return u;
	}
	
	public SingleWpisLocList getBy(byte oph4_adr, byte oph4_ch, int nrUnif)
	{
		for(int i=0; i<wpisy.size(); i++)
		{
			if((wpisy.get(i).oph4_adr == oph4_adr)&&(wpisy.get(i).oph4_ch == oph4_ch)&&wpisy.get(i).getNrUnif() == nrUnif)
				return wpisy.get(i);
		}
		
		return null;
	}
	
	public void delete(SingleWpisLocList wpis)
	{
		wpisy.remove(wpis);
	}
	
	public void setEEPROM(EEPROM ee, List<Integer> adresy)
	{
		int index;
		// Zeroing first makes every unused slot read back as empty, since fromEEPROM skips slots
		// whose oph4 address byte is 0.
		ee.clear((byte)0);
		
		// Sorting reorders this list in place, and the EEPROM slots follow that order.
		Collections.sort(wpisy);
		
		ee.set_byte(type_firstCh, 510, 0);
		ee.set_byte(type_secondCh, 510, 1);
		for(int i=2; i<bannerStr.length+2; i++)
			ee.set_byte(bannerStr[i-2], 510, i);
		
		index = 0;
		for(int i=0; i<wpisy.size(); i++)
		{
			// With no address filter each entry keeps its list position; with one, only matching
			// entries are written, packed from slot 0.
			if(adresy == null)
			{
				wpisy.get(i).setEEPROM(ee, i);
			}
			else if(adresy.contains((int)wpisy.get(i).oph4_adr))
			{
				wpisy.get(i).setEEPROM(ee, index);
				index++;
			}
		}
	}
	
	public void fromEEPROM(EEPROM ee)
	{
		byte oph4adr;
		SingleWpisLocList wpis;
		wpisy.clear();
		
		type_firstCh = ee.get_byte(510, 0);
		type_secondCh = ee.get_byte(510, 1);
		for(int i=2; i<bannerStr.length+2; i++)
			bannerStr[i-2] = ee.get_byte(510, i);
		
		int index = 0;
		
		// Slot n is page n/2, offset 0 or 64; the oph4 address is byte 44 of a slot, so 108 for
		// the second half.
		for(int i=0; i<383; i++)
		{
			oph4adr = ee.get_byte(i, 44);
			// 0 marks a slot cleared by setEEPROM and 0xFF an erased one; both count as empty.
			if((oph4adr != (byte)0xFF)&&(oph4adr != (byte)0))
			{					
				wpis = new SingleWpisLocList();
				wpis.fromEEPROM(ee, index);
				wpisy.add(wpis);
			}

			// The index advances for empty slots too, so it stays equal to the physical slot
			// number.
			index++;
			
			if(i < 382)
			{
				oph4adr = ee.get_byte(i, 108);
				if((oph4adr != (byte)0xFF)&&(oph4adr != (byte)0))
				{					
					wpis = new SingleWpisLocList();
					wpis.fromEEPROM(ee, index);
					wpisy.add(wpis);
				}
				index++;
			}
		}
		
		Main.debug("LocatorList::fromEEPROM: dodano wpisow "+wpisy.size());
	}
	
	public void setEEPROMslaveLoclist(EEPROM ee, byte adres, byte kanal)
	{
		int index;
		// Only entries on this address and channel are written, and their oph4 bytes are stored as
		// 0.
		ee.clear((byte)0);
		
		Collections.sort(wpisy);
		
		ee.set_byte(type_firstCh, 510, 0);
		ee.set_byte(type_secondCh, 510, 1);
		for(int i=2; i<bannerStr.length+2; i++)
			ee.set_byte(bannerStr[i-2], 510, i);
		
		index = 0;
		for(int i=0; i<wpisy.size(); i++)
		{
			if((wpisy.get(i).oph4_adr == adres)&&(wpisy.get(i).oph4_ch == kanal))
			{
				wpisy.get(i).setEEPROMslaveLoclist(ee, index);	
				index++;
			}
		}
	}
	
	public void fromEEPROMslaveLoclist(EEPROM ee, int adres, int kanal)
	{
		int nrUnif;
		SingleWpisLocList wpis;
		wpisy.clear();
		
		type_firstCh = ee.get_byte(510, 0);
		type_secondCh = ee.get_byte(510, 1);
		for(int i=2; i<bannerStr.length+2; i++)
			bannerStr[i-2] = ee.get_byte(510, i);
		
		int index = 0;
		for(int i=0; i<383; i++)
		{
			nrUnif = 0xFF&(int)ee.get_byte(i, 46);					//adres unifonu
			
			// Emptiness is judged by the unifon number because this layout stores the oph4 address
			// as 0.
			if(nrUnif > 0)
			{					
				wpis = new  SingleWpisLocList();
				wpis.fromEEPROMslaveLoclist(ee, index, adres, kanal);
				wpisy.add(wpis);
			}
			index++;
			
			if(i < 382)
			{
				nrUnif = 0xFF&(int)ee.get_byte(i, 110);					//adres unifonu
				
				if(nrUnif > 0)
				{					
					wpis = new  SingleWpisLocList();
					wpis.fromEEPROMslaveLoclist(ee, index, adres, kanal);
					wpisy.add(wpis);
				}
				index++;
			}
		}
		
		Main.debug("LocatorList::fromEEPROM: dodano wpisow "+wpisy.size());
	}
	
	public void setEEPROMslave(EEPROM ee, byte adres, byte kanal, UstawieniaIndywidualne ui)
	{
		// Pages 421..505 are 85 pages of three 40-byte records, giving the 255 unifon slots.
		for(int i=421; i<=505; i++)		//czyścimy listę unifonów
			ee.fill_page((byte)0x00, i);

		Collections.sort(wpisy);
		
		ee.set_byte(type_firstCh, 6, 0);
		ee.set_byte(type_secondCh, 6, 1);
		for(int i=2; i<bannerStr.length+2; i++)
			ee.set_byte(bannerStr[i-2], 6, i);
		
		SingleWpisLocList wpis;
		
		//uzupełnianie pustymi wpisami unifonów
		for(int i=0; i<255; i++)
		{
			wpis = new SingleWpisLocList();
			wpis.setNrUnif(3);								//wypelnione 3 jako puste
			wpis.setEEPROMslave(ee, i);
		}
		
		boolean ustaw;
		int index = 0;
		for(int i=0; i<wpisy.size(); i++)
		{
			ustaw = false;
			if((wpisy.get(i).oph4_adr == adres)&&(wpisy.get(i).oph4_ch == kanal))
				ustaw = true;
			else
			{
				UstawieniaIndywidualne.UstIndywidualne u = ui.getByUnif(adres, (byte)wpisy.get(i).getNrUnif());
				// An entry for another channel is still written when its individual settings
				// duplicate it on this channel, but only under the same oph4 address.
				if((u != null)&&(wpisy.get(i).oph4_adr == adres)&&(u.isDuplicated(kanal)))
					ustaw = true;
			}
			
			if(ustaw)
			{
				Main.debug("Ustawiam locList dla unifonu: "+wpisy.get(i).getNrUnif());
				wpisy.get(i).setEEPROMslave(ee, index);	
				index++;
			}
		}
		
		byte ilosc = (byte)(0xFF&index);
		// Three records fill bytes 0..119 of page 421, so byte 127 is free for the count, which
		// fits a byte because at most 255 slots exist.
		ee.set_byte(ilosc, 421, 127);
	}
	
	public void fromEEPROMslave(EEPROM ee, byte adres, byte kanal, boolean is_one_channel) throws SettingsException
	{
		int page;
		int bajt;
		int nrUnif;
		int pierwszyBajt;
		SingleWpisLocList wpis;
		
		// In one-channel mode only entries of this address and channel are replaced; the rest of
		// the list and the banner are kept.
		if(!is_one_channel)
			wpisy.clear();
		else
		{
			List<SingleWpisLocList> toDelete = new ArrayList<LocatorList.SingleWpisLocList>();
			for(int i=0; i<wpisy.size(); i++)
				if((wpisy.get(i).oph4_adr == adres)&&(wpisy.get(i).oph4_ch == kanal))
					toDelete.add(wpisy.get(i));
			
			wpisy.removeAll(toDelete);
		}
		
		if(!is_one_channel)
		{
			type_firstCh = ee.get_byte(6, 0);
			type_secondCh = ee.get_byte(6, 1);
			for(int i=2; i<bannerStr.length+2; i++)
				bannerStr[i-2] = ee.get_byte(6, i);
		}

		for(int i=0; i<255; i++)
		{
			page = 421 + (i/3);
			bajt = (i%3)*40;
			
			// With i below 255 the page stays at most 421 + 84 = 505.
			if(page > 505) break;
			
			nrUnif = 0xFF&(int)ee.get_byte(page, bajt+39);		//nr unifonu
			if(nrUnif != 0) {
			
			pierwszyBajt = 0xFF&(int)ee.get_byte(page, bajt);				//tu w każdym bajcie są 3 a w loclist na początku 0x00 lub liczba oph4
			if(pierwszyBajt != (byte)3)
			{
				// Going through add() means the 765-entry cap can throw here.
				wpis = add(null, null, adres, kanal, nrUnif);
				wpis.fromEEPROMslave(ee, i);
				
			}}
		}
		
		Main.debug("LocList: koniec fromEEPROMslave, ilosc wpisow: "+ilosc());
	}
	
	public int ilosc()
	{
		return wpisy.size();
	}
	
	public int ilosc(byte adres, byte kanal)
	{
		int ile = 0;
		for(int i=0; i<wpisy.size(); i++)
			if((wpisy.get(i).oph4_adr == adres)&&(wpisy.get(i).oph4_ch == kanal))
				ile++;
		
		return ile;
	}
	
	/**
	 * One list entry; its master EEPROM slot holds name at bytes 0..39, logical numbers at 40..43,
	 * then address, channel and unifon number at 44..46.
	 */
	public class SingleWpisLocList implements Comparable<SingleWpisLocList>
	{
		private byte[] name = new byte[40];
		
		public byte oph4_adr;
		public byte oph4_ch;
		private byte nrUnif;
		
		//obliczane przy pobieraniu z EEPROMu
		private short channel_logical;
		private short unif_logical;
		
		public SingleWpisLocList()
		{
			setDefault();
		}
		
		public SingleWpisLocList(String line1, String line2, byte oph4_adr, byte oph4_ch, int nrUnif)
		{
			Main.debug("LocatorList: NEW oph: "+oph4_adr+" kan: "+oph4_ch+" unif: "+nrUnif);
			setName(line1, line2);
			
			this.oph4_adr = oph4_adr;
			this.oph4_ch = oph4_ch;
			
			// Stored as a byte; getNrUnif masks it back, so 200 is kept as -56 and read as 200.
			this.nrUnif = (byte)nrUnif;
			// Unifon 0 means no unifon, so no logical numbers are looked up.
			if(nrUnif != 0)
				aktualizacjaLogical();
		}
		
		public void aktualizacjaLogical()
		{
			channel_logical = tablicaOPH4.getAdr(oph4_adr, oph4_ch);
			// Needs a unifon range for this oph4 address in zakresyUnifonow.
			unif_logical = zakresyUnifonow.get(oph4_adr).getNr(0xFF&nrUnif);
		}
		
		public int getNrUnif()
		{
			return 0xFF&nrUnif;
		}
		
		public void setNrUnif(int unif)
		{
			nrUnif = (byte)unif;
		}
		
		public void setName(String line1, String line2)
		{
			String tmp = new String();
			
			if((line1 != null)&&(line2 != null))
				tmp = line1 + '\r' + line2;
			else if((line1 != null)&&(line2 == null))
				tmp = line1;
			else if((line1 == null)&&(line2 != null))
				tmp = '\r' + line2;
			else
				tmp = null;
			
			name = chrByteUtil.stringToByteArray(tmp, name.length);
		}
		
		public String getLine1()
		{
			String tmp = chrByteUtil.byteArrayToString(name);
			if(tmp == null) return "";
			String line1 = tmp.replaceFirst("\r.*", "");
			
			if(line1 != null)
				return line1;
			else
				return "";
		}
		
		public String getLine2()
		{
			String tmp = chrByteUtil.byteArrayToString(name);
			if(tmp == null) return "";
			String line2 = tmp.replaceFirst(".*\r", "");
			
			if(line2 != null)
				return line2;
			else
				return "";
		}
		
		public void setDefault()
		{
			name = new byte[40];
			setName(null, null);
			channel_logical = 0;
			unif_logical = 0;
			oph4_adr = 0;
			oph4_ch = 0;
			nrUnif = 0;
		}
		
		public void setEEPROM(EEPROM ee, int index)
		{
			// Example: index 5 is page 2, byte 64.
			int page = index/2;
			int bajt = (index%2)*64;
			
			for(int i=0; i<name.length; i++)
				ee.set_byte(name[i], page, bajt+i);
			
			ee.setShort(channel_logical, page, bajt+40);
			ee.setShort(unif_logical, page, bajt+42);
			ee.set_byte(oph4_adr, page, bajt+44);
			ee.set_byte(oph4_ch, page, bajt+45);
			ee.set_byte(nrUnif, page, bajt+46);
		}
		
		public void fromEEPROM(EEPROM ee, int index)
		{
			int page = index/2;
			int bajt = (index%2)*64;
			
			for(int i=0; i<name.length; i++)
				name[i] = ee.get_byte(page, bajt+i);
			
			channel_logical = ee.getShort(page, bajt+40);
			unif_logical = ee.getShort(page, bajt+42);
			oph4_adr = ee.get_byte(page, bajt+44);
			oph4_ch = ee.get_byte(page, bajt+45);
			nrUnif = ee.get_byte(page, bajt+46);
		}
		
		/**
		 * Wskakuje do EEPROM w danej komórce jak w LOCLIST
		 */
		public void setEEPROMslaveLoclist(EEPROM ee, int index)
		{
			int page = index/2;
			int bajt = (index%2)*64;
			
			for(int i=0; i<name.length; i++)
				ee.set_byte(name[i], page, bajt+i);
			
			// The address, channel and logical channel are written as 0; fromEEPROMslaveLoclist
			// fills them from its arguments.
			ee.setShort((short)0, page, bajt+40);
			ee.setShort(unif_logical, page, bajt+42);
			ee.set_byte((byte)0, page, bajt+44);
			ee.set_byte((byte)0, page, bajt+45);
			ee.set_byte(nrUnif, page, bajt+46);
		}
		
		public void fromEEPROMslaveLoclist(EEPROM ee, int index, int adres, int kanal)
		{
			int page = index/2;
			int bajt = (index%2)*64;
			
			for(int i=0; i<name.length; i++)
				name[i] = ee.get_byte(page, bajt+i);
			
			channel_logical = 0;
			unif_logical = ee.getShort(page, bajt+42);
			oph4_adr = (byte)adres;
			oph4_ch = (byte)kanal;
			nrUnif = ee.get_byte(page, bajt+46);
		}
		
		/**
		 * Wskakuje do EEPROM w danej komórce listy unifonów
		 */
		public void setEEPROMslave(EEPROM ee, int index)
		{
			int page = 421 + (index/3);
			int bajt = (index%3)*40;
			
			// Only 39 name bytes fit, because byte 39 of the 40-byte record holds the unifon
			// number.
			for(int i=0; i<name.length-1; i++)
				ee.set_byte(name[i], page, bajt+i);
			
			ee.set_byte(nrUnif, page, bajt+39);
		}
		
		public void fromEEPROMslave(EEPROM ee, int index)
		{
			int page = 421 + (index/3);
			int bajt = (index%3)*40;
			
			for(int i=0; i<name.length-1; i++)
				name[i] = ee.get_byte(page, bajt+i);
			
			nrUnif = ee.get_byte(page, bajt+39);
			
			aktualizacjaLogical();
		}
		
		//implementacja Comparable
		@Override
		public int compareTo(SingleWpisLocList w)
		{
			// The order depends on the outer sortNumerycznie flag, so it must not change while a
			// sort runs.
			if(!sortNumerycznie)
				return sortAlfabetycznie(w);
			else
				return sortNumerycznie(w);
		}
		
		private int sortAlfabetycznie(SingleWpisLocList w)
		{
			String line1 = getLine1();
			String line2 = getLine2();
			
			String w_line1 = w.getLine1();
			String w_line2 = w.getLine2();

			int porownanie = collator.compare(line1, w_line1);
			if(porownanie == 0)
				porownanie = collator.compare(line2, w_line2);
			
			return porownanie;
		}
		
		private int sortNumerycznie(SingleWpisLocList w)
		{
			String line1 = getLine1().trim();
			String line2 = getLine2().trim();
			String w_line1 = w.getLine1().trim();
			String w_line2 = w.getLine2().trim();
			
			if(line1.equals("")) line1 = "0";
			if(line2.equals("")) line2 = "0";
			if(w_line1.equals("")) w_line1 = "0";
			if(w_line2.equals("")) w_line2 = "0";
			
			try
			{
				int i_line1 = Integer.parseInt(line1);
				int i_line2 = Integer.parseInt(line2);
				int iw_line1 = Integer.parseInt(w_line1);
				int iw_line2 = Integer.parseInt(w_line2);
				if(i_line1 > iw_line1) return 1;
				else if(i_line1 < iw_line1) return -1;
				else
				{
					if(i_line2 > iw_line2) return 1;
					else if(i_line2 < iw_line2) return -1;
					else return 0;
				}
			}
			catch(Exception ex)
			{
				boolean liczba = czyLiczba(line1) && czyLiczba(line2);
				if(liczba != (czyLiczba(w_line1) && czyLiczba(w_line2)))
					return liczba ? -1 : 1;		//wpisy liczbowe przed pozostałymi
				return sortAlfabetycznie(w);
			}
		}
		
		private boolean czyLiczba(String s)
		{
			try
			{
				Integer.parseInt(s);
				return true;
			}
			catch(NumberFormatException ex)
			{
				return false;
			}
		}
	}
	
	/**
	 * Removes entries of this address and channel whose unifon number has no mapping (0) in the
	 * given range, and returns how many were removed.
	 */
	public int delNieuzywane(ZakresyUnifonow.ZakresUnif z, byte adres, byte kanal)
	{
		int ile = 0;
		
		for(int i=0; i<wpisy.size(); i++)
			if((wpisy.get(i).oph4_adr == adres)&&(wpisy.get(i).oph4_ch == kanal))
			{
				if(z.getNr(wpisy.get(i).getNrUnif()) == 0)
				{
					delete(wpisy.get(i));
					// Steps back so the element that moved into slot i is not skipped.
					i--;
					ile++;
				}
			}
		
		return ile;
	}
	
	/**
	 * Appends the entries of other that are missing from master, keyed by address, channel and
	 * unifon number; the same objects are added, and entries with address 0 are ignored.
	 */
	public static void integrateUnused(List<SingleWpisLocList> master, List<SingleWpisLocList> other)
	{
		for(int i=0; i<other.size(); i++)
		{
			SingleWpisLocList so = other.get(i);
			boolean exist = false;
			
			if(so.oph4_adr != 0)
			{
				for(int j=0; j<master.size(); j++)
				{
					SingleWpisLocList sm = master.get(j);		
					if((so.oph4_adr == sm.oph4_adr)&&(so.oph4_ch == sm.oph4_ch)&&(so.getNrUnif() == sm.getNrUnif()))
					{
						exist = true;
						break;
					}
				}
				
				if(!exist)
				{
					master.add(so);
				}
			}
		}
	}
}
