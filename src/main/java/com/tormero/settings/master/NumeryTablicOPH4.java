package com.tormero.settings.master;

import com.tormero.settings.EEPROM;

/***
 * NumeryTablic - klasa, ustawienia dla białej listy (numery tablic na OPH4 dla kanałów)
 *
 */
public class NumeryTablicOPH4 {

	/**
	 * 64 slots, 16 addresses by 4 channels, indexed adres*4+kanal; e.g. address 3, channel 2 is
	 * slot 14.
	 */
	int[] tablicaNr = new int[64];	//Index [adres][kanał] -> adres*4 + kanał
	int numer_seryjny;
	TablicaOPH4 tabOPH4 = null;
	
	public NumeryTablicOPH4(int numer_seryjny, TablicaOPH4 tabOPH4){
		this.numer_seryjny = numer_seryjny;
		this.tabOPH4 = tabOPH4;
		// Default value is the serial number; isUsed treats any other value as set by the user.
		setDefault();
	}
	
	public void setDefault(){
		for(int i=0; i<tablicaNr.length; i++){
			tablicaNr[i]=numer_seryjny;
		}
	}
	
	/**
	 * calculate number tablic by address and channel
	 */
	public void setNumer(byte adres, byte kanal){
		
		int ak = adres*4 + kanal;		//dla zakodowania adresu i kanału
		// The 27-bit mask keeps sn non-negative, so sn>>24 is between 0 and 7.
		int sn = numer_seryjny & 0x07FFFFFF;		//obcinane są starsze bity numeru seryjnego
		
		long temp = sn>>24;
		temp = temp*temp;
		temp += ak;
		long temp2 = sn&0xff;
		temp2 = temp2*temp2;
		temp2 += ak;
		temp = temp + temp2;
		// Long is needed: the sum before the shift can reach about 65,000, and shifted by 16 it
		// exceeds the int range.
		temp = temp<<16;
		temp2 = (sn>>8)&0xff;
		temp2 += ak;
		temp2 = temp2*temp2;
		temp = temp + temp2;
		temp2 = sn&0xff;
		temp2 += ak;
		temp2 = temp2*temp2;
		temp = temp + temp2;
		
		temp = temp ^ 0x057cf32e;
		// temp is never negative here, so the result is 0..99,999,999 and fits the int cast.
		temp = temp % 100000000;		//obliczenie modulo zgodnie z ustalonym wzorcem
		
		//save number to memory
		if(ak<0 || ak >63) ak =0;
		// Combinations outside 0..63 write slot 0 instead of throwing.
		tablicaNr[ak] = (int)temp;
	}
	
	/**
	 * set own number to channel (e.g. from server or from slave)
	 * @param adres
	 * @param kanal
	 * @param numer
	 */
	public void setOwnNumer(byte adres, byte kanal, int numer){
		
		int ak = adres*4 + kanal;
		//save number to memory
		if(ak<0 || ak >63) ak =0;
		tablicaNr[ak] = numer;
	}
	
	public void setNumer(byte index){
		int adres = index/4;
		int kanal = index%4;
		setNumer((byte)adres, (byte)kanal);
	}
	
	/**
	 * return number tablic for given address and channel
	 */
	public int getNr(byte adres, byte kanal){
		int ak = adres*4 + kanal;	//dla zakodowania adresu i kanału
		if(ak<0 || ak >63) ak =0;
		return tablicaNr[ak];
	}
	
	public int getNr(byte index){
		// No range check here; index must be 0..63.
		return tablicaNr[index];
	}
	
	/**
	 * Set default number tablic for given channel
	 * @param adres
	 * @param kanal
	 */
	public void delete(byte adres, byte kanal){
		int ak = adres*4 + kanal;
		if(ak<0 || ak >63) ak = 0;
		tablicaNr[ak] = numer_seryjny;		//jako wartość domyślna - numer seryjny OPJ
	}
	
	public void delete(byte index){
		tablicaNr[index] = numer_seryjny;
	}
	
	/**
	 * check if any association (adres/kanał) exists in table (if user set some number)
	 * @return
	 */
	public boolean isUsed(byte adres, byte kanal){
		int ak = adres*4 + kanal;
		if(ak<0 || ak >63) ak = 0;
		// A generated number equal to the serial number also reads as unused.
		if(tablicaNr[ak]!=numer_seryjny) return true;
		else return false;
	}
	
	public void setEEPROM(EEPROM ee){
		for(int i=0; i<tablicaNr.length; i++){
			// Each number takes 4 bytes at offset i*4 on page 1, 256 bytes in all.
			ee.setInt(tablicaNr[i], 1, i*4);
		}
	}
	
	public void fromEEPROM(EEPROM ee){
		for(int i=0; i<tablicaNr.length; i++){
			tablicaNr[i] = ee.getInt(1, i*4);
		}
	}
	
	/**
	 * regenerate numbers after change numer seryjny
	 * @param serial
	 */
	public void regenerate(int serial){
		// Set first, because setNumer and delete both read numer_seryjny.
		numer_seryjny = serial;
		for(int i=0; i<64; i++){
			if(tabOPH4.getAdr((byte)(i/4), (byte)(i%4)) != 0) setNumer((byte)i);		//if address not 0, set number tab
			else delete((byte)i);
		}
	}

	/**
	 * save number tab from slave EEPROM to master EEPROM
	 * @param ee - slave EEPROM
	 * @param adres
	 * @param kanal
	 */
	public void fromEEPROMslave(EEPROM ee, byte adres, byte kanal) {
		//read number tab from slave EEPROM
		int numerTab = ee.getInt(1, 13*4);
		// Takes the int stored at page 1, offset 52 (slot 13) of the slave's image.
		setOwnNumer(adres, kanal, numerTab);
	}
}
