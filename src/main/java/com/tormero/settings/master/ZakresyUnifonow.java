/*
 * Holds 16 tables of 256 handset numbers each and moves them to and from EEPROM pages. Each 16-bit
 * entry keeps the number in its low 14 bits and a channel 0-3 in its top 2 bits, and 0 marks an
 * empty slot. In the master layout, table n fills pages 4+2n and 5+2n with 128 big-endian shorts
 * per page. In the slave layout, one table is spread over pages 2-5 with 64 shorts per page.
 * copyEEPROM merges one channel's entries from either layout into a target table.
 */
package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.settings.EEPROM;

import java.util.List;

public class ZakresyUnifonow{
	//ZAKRESY UNIFONÓW
	ZakresUnif [] zakres;
	public ZakresyUnifonow(){
		zakres = new ZakresUnif[16];
		for(int i = 0; i < 16; i++){
			zakres[i] = new ZakresUnif();
		}
	}
	
	public void setDefault(){
		for(int i = 0; i < 16; i++){
			zakres[i].setDefault();
		}
	}
		
	/**
	 * z indexes the 16-element array directly, so it must be 0-15.
	 */
	public  ZakresUnif get(byte z){
		return zakres[z];
	}

	/**
	 * A null list writes all 16 tables; otherwise only the listed tables are written, and the two
	 * pages of every other table are zero-filled.
	 */
	public void setEEPROM(EEPROM ee,List <Integer> adresy){
				
		if (adresy==null){
			for(int i =0; i <zakres.length; i++) {
				zakres[i].setEEPROM(ee, i);	
			}			
		}
		else{
			for(int i =0; i <zakres.length; i++) {
				// The int i is autoboxed, so contains matches the Integer values in the list.
				if(adresy.contains(i)){	zakres[i].setEEPROM(ee, i);	}
				else{
					//zerowanie stron tylko tej tablicy
					for(int j =4+i*2; j <=5+i*2; j++){
						ee.fill_page((byte)0x00, j);
					}				
				}
			}
		}
	}	


	public  void fromEEPROM(EEPROM ee){
		for(int i =0; i <zakres.length; i++) 
			zakres[i].fromEEPROM(ee,i);	
	}	
	
	public static void copyEEPROM(EEPROM ee,EEPROM target,int adres, byte kanal, boolean isMaster){
	int i, page=0;
	short nr;
	//odzyskaj tablice unifonow w uporzadkowanej postaci	
	short tmpTab[] = new short[256];


	// The master source is read from the same two pages that the target uses for this table.
	if(isMaster){	
		page= 4+adres*2;
		for(i=0;i<tmpTab.length;i++){
			if(i<128)	tmpTab[i] = ee.getShortBigEndian(page, i*2);	
			else	tmpTab[i] = ee.getShortBigEndian(page+1, i*2-256);
		}
	}
	else { 
		// In the slave layout, each page holds 64 entries, so the byte offset drops by 128 at each
		// page change; e.g. i=200 gives page 5 and byte 400-384=16.
		int offset=0; page=2;
		for(i=0;i<tmpTab.length;i++){
			if( i!=  0 && (i%64)== 0){
				offset+=128;
				page++;
			}
			nr = ee.getShortBigEndian(page, i*2-offset);
			tmpTab[i]= nr;
		}
	}
	page= 4+adres*2;
	for(i=0;i<tmpTab.length;i++){
		nr= (i<128) ? target.getShortBigEndian(page, i*2) : target.getShortBigEndian(page+1, i*2-256);
		// If the source has no entry on kanal here, the target keeps another channel's number, but
		// its own kanal number is cleared to 0.
		if(ZakresUnif.getChannelByShort(tmpTab[i])!=kanal || tmpTab[i]==0)	//brak numeru kanalu w zrodle: numer innego kanalu zostaje, stary numer kanalu znika
			tmpTab[i]= (ZakresUnif.getChannelByShort(nr)==kanal) ? 0 : nr;
		// Only kanal entries or zeros are written, so other channels' slots in the target stay
		// untouched.
		if(ZakresUnif.getChannelByShort(tmpTab[i])==kanal || tmpTab[i]==0) {
			if(i<128)	target.setShortBigEndian(tmpTab[i], page, i*2);	
			else	target.setShortBigEndian(tmpTab[i], page+1, i*2-256);
		}
	}
}

//******************************************************************************
public static class ZakresUnif{
	short [] tablicaNr; //256 numerow unifonow
	//dolne 14 bitow - numer, gorne 2 bity - kanal
	
	
	public ZakresUnif(){
		tablicaNr = new short[256];
		setDefault();
	}


	public void setDefault(){
		for(int i = 0; i< 256; i++)
			tablicaNr[i] = 0;//zerowanie (0 - pusty)
	}


	public void setNr(int pos, short nr, byte kanal){
		tablicaNr[pos] = nr;
		// kanal is ORed into bits 14-15, so nr must be below 0x4000 for the stored channel to
		// equal kanal.
		tablicaNr[pos] |= kanal<<14;
	}
	public void setNr(int pos, short nr){
		tablicaNr[pos] = nr;
	}


	public void delNr(int pos){
		tablicaNr[pos] = 0;
	}

	//zwraca numer unifonu bez bitow kanalu
	public short getNr(int pos){
			return (short) (0x3FFF&tablicaNr[pos]);
	}
	
	public static short getNrByShort(short nr){
		return (short) (0x3FFF&nr);
	}

	public boolean isEmpty(int pos){
		// Only the number bits are tested, so a slot holding channel bits with number 0 counts as
		// empty.
		if(getNr(pos)==0) return true;
		else return false;
	}


	public int getIndexOf(short nr){
		for(int i = 0; i < 256; i++){
			if(nr==getNr(i)) return i;
		}
		return -1; //nie znaleziono
	}

	public int getIndexOf(short nr, byte kanal){
		for(int i = 0; i < 256; i++){
			if(nr==getNr(i)&&kanal==getChannel(i)) return i;
		}
		return -1; //nie znaleziono
	}


	//zwraca index pierwszego wolnego numeru od podanego indexu; -1 jeśli nie znaleziono
	public int firstEmpty(int index){
		// Slot 0 is never returned; out-of-range starts are moved to 1.
		if(index >255)index =1; //miejsce 0 zarezerwowane dla 0 
		if(index<1)index =1;

		for(int i = index; i < 256; i++){
			if(isEmpty(i)) return i;
		}
		return -1; //nie znaleziono
	}

	/**
	 * The first pass counts matches to size the array, and the second pass fills it with the
	 * numbers without their channel bits.
	 */
	public short[] getAllNumbers(byte kanal){
		int ilosc = 0;
		for(int i = 0; i < 256; i++){
			if(kanal==getChannel(i) && tablicaNr[i]!=0) ilosc++;

		}
		short [] ret = new short[ilosc];
		ilosc = 0;
		for(int i = 0; i < 256; i++){
			if(kanal==getChannel(i) && tablicaNr[i]!=0) {
				ret[ilosc]= getNr(i);
				ilosc++;
			}
		}
		return ret;
	}


	//zwraca numer kanalu dla unifonowego numeru podanego jaro arg pos. Maksymalnie kanal moze miec numer 0-3
	public byte getChannel(int pos){
		// The 0xFFFF mask stops sign extension; e.g. 0xC005, a negative short, gives 0xC005>>14 =
		// 3.
		return (byte) ((0xFFFF&tablicaNr[pos])>>14);
	}

	public static byte getChannelByShort(short nr){
		return (byte) ((0xFFFF&nr)>>14);
	}


	public short ilosc(){
		short users = 0;
		for(int i = 0; i < 256; i++){
			if(!isEmpty(i)) users++;
		}
		return users;
	}
	
	public short ilosc(byte kanal){
		short users = 0;
		for(int i = 0; i < 256; i++){
			if(!isEmpty(i)&& kanal==getChannel(i)) users++;
		}
		return users;
	}

	public void setEEPROM(EEPROM ee, int nrTab){
		int i;
		int page= 4+nrTab*2;
		
		for(i=0;i<tablicaNr.length;i++){
			if(i<128)	ee.setShortBigEndian(tablicaNr[i], page, i*2);	
			else	ee.setShortBigEndian(tablicaNr[i], page+1, i*2-256);
		}
	}	

	public void fromEEPROM(EEPROM ee, int nrTab){
		int i;
		int page= 4+nrTab*2;
	
		for(i=0;i<tablicaNr.length;i++){
			if(i<128)	tablicaNr[i]  = ee.getShortBigEndian(page, i*2);	
			else	tablicaNr[i] = ee.getShortBigEndian(page+1, i*2-256);
		}
	}	
	
	public void setEEPROMslave(EEPROM ee, byte adres, byte kanal, UstawieniaIndywidualne ui) {
		int page; short nr, offset;
		// Pages 2-5 are cleared first, so slots that are not marked as duplicated for kanal read
		// back as 0.
		for(int i =2;i<=5; i++) ee.fill_page((byte)0x00, i);
		
		offset=0;
		page=2;
		for(int i = 0; i < 256; i++){
			if( i != 0 && (i%64)== 0){
				offset+=128;
				page++;
			}
			UstawieniaIndywidualne.UstIndywidualne u = ui.getByUnif(adres, (byte) i);
			if(u!=null&&u.isDuplicated(kanal)){
				nr = getNr(i);
				// getNr strips the channel bits, so slave entries are written with channel 0.
				ee.setShortBigEndian(nr, page, i*2-offset);
			}		
		}	
	}

	public void fromEEPROMslave(EEPROM ee, byte kanal, boolean addall) throws SettingsException {
		short nr;
		int page;
		int offset=0; page=2;
		short[]nrUnif = new short[256];
		
		// Every entry is checked before anything is changed, so a thrown SettingsException leaves
		// tablicaNr unmodified.
		for(int i=0;i<256;i++){
			if( i!=  0 && (i%64)== 0){
				offset+=128;
				page++;
			}
			nr = ee.getShortBigEndian(page, i*2-offset);

			if(getChannelByShort(nr) == kanal || addall) //jeśli w pamięci jest duplikat unifonu kanalu kanal punkt slave
				if(nr!=0){
					if(isEmpty(i)) nrUnif[i]= nr;
					else throw new SettingsException(SettingsException.EX_IMPORT_SL_MA, Lang.get("master_import_sl_ma")); //"Duplikacja numerów. W pamięci MASTER jest co najmniej jeden numer który jest już przypisany do punktu SLAVE!"
				}
		}
		for(int i=0; i<256; i++){   //na samym końcu (po każdorazowym sprawdzeniu wprowadzenie nr)
			if(getChannelByShort(nrUnif[i]) == kanal || addall) 
				if(nrUnif[i]!=0) setNr(i, getNrByShort(nrUnif[i]), kanal);
		}
	}
	
	/**
	 * Slots on kanal whose index appears as no adres_unifonu in lista are cleared; other channels
	 * are kept.
	 */
	public void deleteUnused(List<UstawieniaIndywidualne.UstIndywidualne> lista, byte kanal){
		boolean [] uzywane = new boolean[256];
		for(int i = 0; i < 256; i++)
			uzywane[i] = false;
		
		for(int i = 0; i < lista.size(); i++){
			uzywane[lista.get(i).adres_unifonu] = true;
		}
		
		for(int i = 0; i < 256; i++){
			if(!uzywane[i] && getChannel(i) ==kanal) 	delNr(i);
		}
	}
	
}//KONIEC_ zakresUnif








}
