package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.settings.EEPROM;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class UstawieniaSerwisowe{
public static final int ILOSC_RF = 8;
public int kod_master, kod_serwisowy;
private byte [][] klucz_rf = new byte[ILOSC_RF][5];
public int numer_seryjny;
public int kod_init;
public int numer_generacji;




public UstawieniaSerwisowe(int numer_seryjny){
		this.numer_seryjny  = numer_seryjny;
		setDefault();
	}

public void setDefault(){
	//zerowanie tablicy kluczy
	for(int i = 0; i < ILOSC_RF; i++)
		for(int j = 0; j < 5; j++)
			klucz_rf[i][j] = 0;
	
	// Fixed value, not derived from the serial; numer_generacji is not reset here.
	kod_init = 0x2345613;
	// Both codes come from the serial's bytes. For serial 0x01020304 the squares sum to
	// 1+4+9+16=30 and 30^4179=4173, so the service code is 11314173; it always falls in
	// 11310000..11319999. The master code is ((1+16)<<16)+9+16=1114137, and 1114137^13667788 gives
	// 12684757.
	int nr_s = numer_seryjny;
	//kod serwisowy bazuje na numerze seryjnym unitu
	kod_serwisowy =  11310000 + ((((nr_s>>24)*(nr_s>>24) + ((nr_s>>16)&0xFF)*((nr_s>>16)&0xFF) + ((nr_s>>8)&0xFF)*((nr_s>>8)&0xFF) + (nr_s&0xFF)*(nr_s&0xFF)) ^ 4179)%10000);
	
	//kod master bazuje na numerze seryjnym unitu
	kod_master = 	(((((nr_s>>24)*(nr_s>>24) + (nr_s&0xFF)*(nr_s&0xFF))<<16) + ((nr_s>>8)&0xFF)*((nr_s>>8)&0xFF) + (nr_s&0xFF)*(nr_s&0xFF)) ^ 13667788)%100000000;
}

/**
 * Returns a copy, so changing the array leaves the slot unchanged.
 */
public byte [] getKluczRF(int pos){
	byte rf[] = new byte[5];
	for(int i = 0; i < 5; i++)
		rf[i] = klucz_rf[pos][i];
	return rf;
}

public void setKluczRF(int pos, byte [] b){
	for(int i = 0; i < 5; i++)
		klucz_rf[pos][i] = b[i];
}
/**
 * Uses the lowest empty slot. An all-zero key counts as empty, so adding one leaves the slot free.
 */
public void addKluczRF(byte [] b) throws SettingsException{
	int pos = firstEmptyRF();
	if(pos == -1)
		throw new SettingsException(SettingsException.EX_OGOLNE_RF_OVER_MAX,"Brak miejsca na dodanie nowego klucz RFID!");
	setKluczRF(pos, b);
}
//zwraca pierwsza wolna komorke RF
public int firstEmptyRF(){
	for(int i = 0; i < ILOSC_RF; i++){
		if(isRFempty(i)) return i;
	}
	return -1;
}
//zwraca true, jesli komorka RF klucz pamieci o podanym indexie jest pusta
public boolean isRFempty(int pos){
	for(int i = 0; i < 5; i++)
		if(klucz_rf[pos][i] != 0)
			return false;
	return true;
}

//zwraca listy wszystkich uzywanych kluczy RF, jako byte [] w postaci 5 bajtow
public List <byte[]> getAllRF(){
	List <byte []> ret = new ArrayList<byte []>();

	for(int i = 0; i < ILOSC_RF; i++){	
		if(!isRFempty(i))
			ret.add(getKluczRF(i));
	}
	//TODO nie moga byc duplikaty kluczy !!!!
	return ret;
}
public int iloscRF(){
	return getAllRF().size();  //TODO duplikaty??? czy przeciez bylo zabronione wprowadzanie kluczy udplikowanych???
}
public void deleteKluczRF(int pos){
	for(int i = 0; i < 5; i++)
		klucz_rf[pos][i] = 0;	
}

/**
 * Expects ten hex digits with no "0x" prefix, e.g. "0a1b2c3d4e". Shorter or non-hex text throws.
 */
public void deleteKluczRF(String klucz){
	String [] hex = new String[5];
	int i;
	//kazdy bajt zapisany jest dwoma znakami hex
	for(i = 0; i < 5; i++)
		hex[i] = klucz.substring(i*2, i*2+2);

	byte[] rf = new byte[5];
	for(i = 0; i < 5; i++){
		int tmp = Integer.valueOf(hex[i], 16);
		rf[i] = (byte) tmp;
	}	
	deleteKluczRF(rf);
}

/**
 * The key must be stored, otherwise the index is -1 and the slot access throws.
 */
public void deleteKluczRF(byte[]b){
	deleteKluczRF(getRFindex(b));
}

public String getKluczRFasStr(int pos){	
	byte [] key = getKluczRF(pos);
	if(key[0] == 0 && key[1] == 0 && key[2] == 0 && key[3] == 0 && key[4] == 0) return "";
	String [] key_byte_str = new String[5];
	
	for(int i = 0; i < 5; i++){
		// Masking stops negative bytes printing as ffffff..; padding keeps two digits per byte,
		// e.g. {1,0xAB,0,0,0x10} gives "0x01ab000010".
		key_byte_str[i] = Integer.toHexString(key[i]&0xFF);
		if(key_byte_str[i].length()==1) key_byte_str[i] = "0" + key_byte_str[i];  //prawidlowo parsowanie zero
	}
	return "0x"+ key_byte_str[0]+key_byte_str[1]+key_byte_str[2]+key_byte_str[3]+key_byte_str[4];

}

public String getKluczRFdecStr(int pos){
	byte [] key = getKluczRF(pos);
	if(key[0] == 0 && key[1] == 0 && key[2] == 0 && key[3] == 0 && key[4] == 0) return "";


	// Byte 0 is left out. Bytes 1..4 form an unsigned 32-bit value padded to ten digits, e.g.
	// {0,0,0,1,0} gives "0000000256".
	long number = 0;

	number = (key[1]<<24)&0xFFFFFFFFL;

	number |= (key[2]<<16)&0xFFFFFF;
	number |= (key[3]<<8)&0xFFFF;
	number |= key[4]&0xFF;
	
	DecimalFormat myFormatter = new DecimalFormat("0000000000");

	return myFormatter.format(number);

}

/**
 * Returns the lowest matching slot, or -1. An all-zero key matches the first empty slot.
 */
public int getRFindex(byte [] b){
	for(int i = 0; i < ILOSC_RF; i++){
		byte [] key = getKluczRF(i);

		if(key[0] == b[0] && key[1] == b[1] && key[2] == b[2] && key[3] == b[3] && key[4] == b[4]) return i;
	}
	return -1;	
}



public boolean keyRFexists(byte []b){
	for(int i = 0; i < ILOSC_RF; i++){
		byte [] key = getKluczRF(i);

		if(key[0] == b[0] && key[1] == b[1] && key[2] == b[2] && key[3] == b[3] && key[4] == b[4]) return true;
	}
	return false;
}


public void setEEPROM(EEPROM ee){
	// Bytes from 60 up read back as 0xFF. Slot i sits at 8+5*i, so the keys fill bytes 8..47.
	ee.fill_page((byte)0xFF, 0);  //czyszczenie pamieci
	ee.setInt(kod_master     , 0, 0); //kod master  0-3
	ee.setInt(kod_serwisowy  , 0, 4); //kod serwisowy 4-7
	//ustawianie kluczy RF
	for(int i = 0; i < ILOSC_RF; i++)
		for(int j = 0; j < 5; j++)
			ee.set_byte(klucz_rf[i][j], 0,j + i*5 + 8);
	
	ee.setInt(numer_seryjny  , 0, 48);//nr ser. 48 - 51; 
	ee.setInt(kod_init       , 0, 52); // Kod poczatkowy   52-55
	ee.setInt(numer_generacji       , 0, 56); // nr. generacji   56-59
}





public void fromEEPROM(EEPROM ee){
	kod_master     = ee.getInt(0,0); //kod master  0-3
	kod_serwisowy = ee.getInt(0,4); //kod serwisowy 4-7
	System.out.println("Kod master: " + kod_master);
	System.out.println("Kod serwisowy: " + kod_serwisowy);
	//odczytywanie kluczy RF
	for(int i = 0; i < ILOSC_RF; i++)
		for(int j = 0; j < 5; j++)
			klucz_rf[i][j] = ee.get_byte(0,j + i*5 + 8);
	
	// The codes are read as stored, not recomputed from this serial.
	numer_seryjny = ee.getInt(0,48);//nr ser. 48 - 51; 
	kod_init = ee.getInt(0,52); // Kod poczatkowy   52-55
	numer_generacji = ee.getInt(0,56); // nr. generacji   56-59
}

public void regenerate(int serial){
//  TODO regenerowanie		
}

public void setEEPROMslave(EEPROM ee, int nrTab){
	// Same layout as page 0 up to byte 51, but byte 52 holds the table number and the init code
	// moves to 56. No generation number is stored.
	ee.fill_page((byte)0xFF, 1);  //czyszczenie pamieci
	
	ee.setInt(kod_master     , 1, 0); //kod master  0-3
	ee.setInt(kod_serwisowy  , 1, 4); //kod serwisowy 4-7
	//ustawianie kluczy RF
	for(int i = 0; i < ILOSC_RF; i++)
		for(int j = 0; j < 5; j++)
			ee.set_byte(klucz_rf[i][j], 1,j + i*5 + 8);
	
	ee.setInt(numer_seryjny  , 1, 48);//nr ser. 48 - 51;
	ee.setInt(nrTab          , 1, 52);//nr tab. 52 - 55
	ee.setInt(kod_init       , 1, 56); //     56-59 Kod poczatkowy
}

public void fromEEPROMslave(EEPROM ee, NumeryTablicOPH4 numery, byte adres,  byte kanal){
	kod_master     = ee.getInt(1,0); //kod master  0-3
	kod_serwisowy = ee.getInt(1,4); //kod serwisowy 4-7
	//odczytywanie kluczy RF
	for(int i = 0; i < ILOSC_RF; i++)
		for(int j = 0; j < 5; j++)
			klucz_rf[i][j] = ee.get_byte(1,j + i*5 + 8);
	numer_seryjny = ee.getInt(1,48); //nr ser. 48 - 51;
	int nrTab = ee.getInt(1,52);     //nr tab. 52 - 55
	// The table number goes to numery, not to this object; numer_generacji keeps its old value.
	numery.setOwnNumer(adres, kanal, nrTab);  //z master pobierany jest nrTab !!!	
	kod_init = ee.getInt(1,56); //     56-59 Kod poczatkowy
}
}
