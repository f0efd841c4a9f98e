/*
 * Maps each of twelve slots to an OPH4 address in 1..15 and a unif value in 1..255; the pair
 * 0xff/0 marks an empty slot. Values arrive as text through set(int,String,String), which
 * validates them through set(int,byte,short), or from EEPROM. Page 419 holds the master copy at
 * two bytes per slot. Page 420 holds a slave copy at one unif byte per slot, for a single OPH4
 * address. getIfUseOPH4 and getIfUseUnif render empty slots as "0".
 */
package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.settings.EEPROM;
import com.tormero.settings.MasterSettings;

import java.util.List;

/***
 * PrzyciskOPJ - klasa pozwala przechowywać przyporządkowywać przyciski klawiatury OPJ do przycisków OPH4
 */

public class PrzyciskiOPJ4 {
	
	/**
	 * 0xff means the slot is unassigned; otherwise the value is 1..15 once set has validated it.
	 */
	byte adrOPH4[] = new byte[12];			//numer adresowy pojedynczego modułu OPH4
	/**
	 * Stored as a signed byte; getUnif masks it with 0xFF, so 200 reads back as 200 rather than
	 * -56.
	 */
	byte adrUnif[] = new byte[12];		//identyfikator ustawienia
	
	public PrzyciskiOPJ4(){
		setDefault();
	}
	
	public void setDefault(){
		for(int i=0; i<adrOPH4.length; i++){
			adrOPH4[i] = (byte)0xff;
			adrUnif[i] = 0x00;
		}
	}
	
	public void set(int n, byte adr, short unif) throws SettingsException{		//ustawienie wartości w miejscu n tablicy
		
		// Both values at zero clear the slot, so an entry can be erased without tripping the range
		// checks below.
		if(adr==0 && unif==0){
			del(n);
			return;		//jeśli oba w zerach to usuwanie, a nie ustawianie
		}
		if(adr<1 || adr>15){
			throw new SettingsException(SettingsException.EX_OGOLNE_PRZYCISKI_OPJ4, Lang.get("master_opj_oph"));
		}
		if(unif<1 || unif>255){
			throw new SettingsException(SettingsException.EX_OGOLNE_PRZYCISKI_OPJ4, Lang.get("master_opj_unif"));
		}
		adrOPH4[n] = adr;
		adrUnif[n] = (byte)unif;
		
	}
	
	public void set(int n, String adr, String unif) throws SettingsException{
		
		// When currentTryb is 1 or 2 and unif is neither empty nor "0", the address is forced to
		// "1", whatever the caller passed.
		if(MasterSettings.getMasterInstance().currentTryb==1 && !unif.equals("") && !unif.equals("0")) adr = "1";		//automatyczne ustawienie adresu na 1
		if(MasterSettings.getMasterInstance().currentTryb==2 && !unif.equals("") && !unif.equals("0")) adr = "1";		//automatyczne ustawienie adresu na 1
		
		try{
			if(adr.equals("0") || adr.equals("") || unif.equals(""))
				del(n);
			else
				set(n, Byte.parseByte(adr), Short.parseShort(unif));
		}catch(SettingsException e){
			throw e;
		}catch(Exception e){
			throw new SettingsException(SettingsException.EX_OGOLNE_PRZYCISKI_OPJ4, Lang.get("master_opj_nan"));
		}
	}
	
	public void del(int n){	//usuwanie przypisania
		adrOPH4[n] = (byte) 0xff;
		adrUnif[n] = 0;
	}
	
	public byte getOPH4(int n){
		return adrOPH4[n];
	}
	
	public short getUnif(int n){
		return (short) (0x000000FF & adrUnif[n]);
	}
	
	public String getIfUseOPH4(int n){
		if(getOPH4(n) == (byte)0xff) return "0";
		else return Integer.toString(getOPH4(n));
	}
	
	public String getIfUseUnif(int n){
		if(getUnif(n)==0) return "0";
		else return Integer.toString(getUnif(n));
	}
	
	/**
	 * A non-null adresy keeps only the slots whose OPH4 address is listed; all other slots are
	 * written as empty (0xff, 0). Slot i occupies bytes 2i and 2i+1, so slot 3 sits at bytes 6 and
	 * 7.
	 */
	public void setEEPROM(EEPROM ee, List<Integer> adresy){
		ee.fill_page((byte)0xff, 419);
		int bajt = 0;
		for(int i=0; i<adrOPH4.length; i++){
			if(adresy == null){
				ee.set_byte(adrOPH4[i], 419, bajt);
				ee.set_byte(adrUnif[i], 419, bajt+1);
			}else{
				if(adresy.contains((int) adrOPH4[i])){
					ee.set_byte(adrOPH4[i], 419, bajt);
					ee.set_byte(adrUnif[i], 419, bajt+1);
				}else{
					ee.set_byte((byte)0xff, 419, bajt);
					ee.set_byte((byte)0x00, 419, bajt+1);
				}
			}
			bajt+=2;
		}
	}
	
	public void fromEEPROM(EEPROM ee){
		int bajt = 0;
		for(int i=0; i<adrOPH4.length; i++){
			adrOPH4[i] = ee.get_byte(419, bajt);
			adrUnif[i] = ee.get_byte(419, bajt+1);
			bajt+=2;
			Main.debug("OPJ4 wpis master "+i+": oph: "+adrOPH4[i]+" unif: "+adrUnif[i]);
		}
	}
	
	/**
	 * Byte i holds slot i's unif when that slot belongs to oph4 and 0 otherwise; fromEEPROMslave
	 * treats 0 as empty.
	 */
	public void setEEPROMslave(EEPROM ee, byte oph4){
		ee.fill_page((byte)0xff, 420);
		for(int i=0; i<adrOPH4.length; i++){
			if(adrOPH4[i] == oph4) ee.set_byte(adrUnif[i], 420, i);
			else ee.set_byte((byte) 0, 420, i);
		}
	}

	/**
	 * A non-zero byte re-attaches slot i to oph4 with that unif; a zero byte clears the slot.
	 */
	public void fromEEPROMslave(EEPROM ee, byte oph4){
		for(int i=0; i<adrOPH4.length; i++){
			byte adrUnf = ee.get_byte(420, i);
			if(adrUnf!=0){
				adrUnif[i] = adrUnf;
				adrOPH4[i] = oph4;
			}else{
				del(i);
			}
			Main.debug("OPJ4 wpis slave "+i+": oph: "+adrOPH4[i]+" unif: "+adrUnif[i]);
		}
	}
}
