/*
 * Holds a 16×4 grid of OPH4 numbers, with rows by address and columns by channel. A value of 0
 * marks an empty channel, and setAdr limits values to 0..999. The flat index i*4+j names the same
 * cell, and getIndexes and getNumByIndex use it. EEPROM page 3 stores each cell as a big-endian
 * short at byte offset i*8+j*2, and setEEPROM can write zeros for rows that are not in a given
 * address list.
 */
package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.settings.EEPROM;

import java.util.List;

/***
 * TablicaOPH4 - klasa opisująca tablicę modułów OPH4 - ilość i adresy: przechowuje 2bajty * 4kanały * (max)16adresów
 */
public class TablicaOPH4 {

	short[][] tablica_adresow = new short[16][4];
	
	public TablicaOPH4(){
		setDefault();
	}
	
	public void setDefault(){
		for(int i=0; i<tablica_adresow.length; i++)
			for(int j=0; j<tablica_adresow[i].length; j++)
				tablica_adresow[i][j] = 0;
	}
	
	/**
	 * Check if any address in table exists equal to number (search for it)
	 * @param number
	 * @return
	 */
	public boolean exists(short number){
		for(int i=0; i<tablica_adresow.length; i++)
			for(int j=0; j<tablica_adresow[i].length; j++)
				if(number == tablica_adresow[i][j]) return true;
		return false;
	}
	
	/**
	 * Returns the channels of row adres that hold number, in ascending order, or null when none
	 * match. Two passes size the array exactly; for example, row [5,0,5,0] with number 5 gives
	 * {0,2}.
	 */
	public int[] getChannelsFor(short number, int adres){
		int ilosc = 0;
		for(int j=0; j<tablica_adresow[adres].length; j++)
			if(number == tablica_adresow[adres][j]) ilosc++;
		//ilosc = maksimum 4
		if(ilosc == 0) return null;
		int[] numery = new int[ilosc];
		ilosc = 0;
		for(int j=0; j<tablica_adresow[adres].length; j++)
			if(number == tablica_adresow[adres][j]){
				numery[ilosc] = j;
				ilosc++;
			}
		return numery;
	}
	
	public int ilosc(){
		int ilosc;
		ilosc = 0;
		for(int i=0; i<tablica_adresow.length; i++)
			for(int j=0; j<tablica_adresow[i].length; j++)
				if(tablica_adresow[i][j] != 0) ilosc++;
		return ilosc;
	}
	
	/**
	 * The array length comes from ilosc, so the result lists exactly the non-zero cells in
	 * row-major order; for example, cells (1,2) and (3,0) give {6,12}.
	 */
	public int[] getIndexes(){
		int[] ret = new int[ilosc()];
		int num = 0;		//index tablicy ret
		for(int i=0; i<tablica_adresow.length; i++)
			for(int j=0; j<tablica_adresow[i].length; j++){
				if(tablica_adresow[i][j] != 0){
					ret[num] = i*4+j;		//przeliczanie adresu i kanału na index
					num++;
				}
			}
		return ret;
	}
	
	/**
	 * get OPH4 address by index
	 * @param index
	 * @return
	 */
	public short getNumByIndex(int index){
		// Index 13 maps to adres 3, kanal 1; an index outside 0..63 throws
		// ArrayIndexOutOfBoundsException.
		int adres;
		int kanal;
		kanal=index%4;
		adres=index/4;
		return tablica_adresow[adres][kanal];
	}
	
	public void setAdr(short number, byte adres, byte kanal) throws SettingsException{
		// Only the number's range is checked here; adres and kanal must already lie in 0..15 and
		// 0..3.
		if(number>999||number<0) throw new SettingsException(SettingsException.EX_TABOPH4_ADDR, Lang.get("master_oph4_addr"));
		tablica_adresow[adres][kanal] = number;
	}
	public short getAdr(byte adres, byte kanal){
		return tablica_adresow[adres][kanal];
	}
	public void delete(byte adres, byte kanal){
		tablica_adresow[adres][kanal] = 0;
	}
	
	/**
	 * Rows whose index is not in adresy are written as 0, the empty marker, instead of their
	 * stored numbers.
	 */
	public void setEEPROM(EEPROM ee, List<Integer> adresy){
		ee.fill_page((byte)0xff, 3);
		if(adresy == null){
			for(int i=0; i<tablica_adresow.length; i++){
				for(int j=0; j<tablica_adresow[i].length; j++){
					ee.setShortBigEndian(tablica_adresow[i][j], 3, i*4*2+j*2);
				}
			}
		}else{
			for(int i=0; i<tablica_adresow.length; i++){
				for(int j=0; j<tablica_adresow[i].length; j++){
					if(adresy.contains(i)){
						ee.setShortBigEndian(tablica_adresow[i][j], 3, i*4*2+j*2);
					}else{
						ee.setShortBigEndian((short)0, 3, i*4*2+j*2);
					}
				}
			}
		}
	}
	public void fromEEPROM(EEPROM ee){
		for(int i=0; i<tablica_adresow.length; i++){
			for(int j=0; j<tablica_adresow[i].length; j++){
				tablica_adresow[i][j] = ee.getShortBigEndian(3, i*4*2+j*2);
			}
		}
	}
	
}
