/*
 * Keeps a list of 5-byte RFID keys plus a phase value, a door opening time and a reed contact
 * delay, and maps them to EEPROM. Deleting a key overwrites it with all bytes 1 ("free") instead
 * of removing it, so positions stay stable and add() reuses the first free slot. List position pos
 * is stored at page 1+pos/12, byte (pos%12)*5, while the scalar settings live on page 0.
 * fromEEPROM scans every key slot and appends non-empty keys in scan order, so gaps between stored
 * keys close up in the list. Keys convert to and from text as "0x" plus ten hex digits.
 */
package com.tormero.settings;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.main.Main;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RFIDdev {	
	public static final byte DEFAULT_FAZA_RFID=-6;
	public static final byte DEFAULT_CZAS_OTW_EZ=3;
	public static final byte DEFAULT_OPOZNIENIE_KONTAKTRONU=10;
	/**
	 * Limit on keys that are not free; free slots do not count toward it.
	 */
	public static final int MAX_RF=2000;
	private List<KluczRF> klucze;
	private byte fazaRFID;
	private short czasOtwarciaEZ;
	private short opoznienieKontaktronu;
	
	public RFIDdev(){
		klucze=new ArrayList<KluczRF>();
		fazaRFID=DEFAULT_FAZA_RFID;
		czasOtwarciaEZ=DEFAULT_CZAS_OTW_EZ;
		opoznienieKontaktronu=DEFAULT_OPOZNIENIE_KONTAKTRONU;
	}
	
	public void setFazaRFID(byte faza){
		fazaRFID=faza;
	}
	
	public byte getFazaRFID(){
		return fazaRFID;
	}
	
	public short getCzasOtwarciaEZ(){
		return czasOtwarciaEZ;
	}
	
	public void setCzasOtwarciaEZ(short czas){
		czasOtwarciaEZ=czas;
	}
	
	public short getOpoznienieKontaktronu(){
		return opoznienieKontaktronu;
	}
	
	public void setOpoznienieKontaktronu(short opoznienie){
		opoznienieKontaktronu=opoznienie;
	}
	
	public int ilosc(){
		int il=0;
		for(int i=0;i<klucze.size();i++){
			if(klucze.get(i).isFree()==false)
				il++;
		}
		return il;
	}
	
	public int listSize(){
		return klucze.size();
	}
	
	public void clear(){
		klucze.clear();
	}
	
	public void setEEPROM(EEPROM ee){
		// The phase is stored offset by 32, so the default -6 is written as 26.
		ee.set_byte((byte)(fazaRFID+32), 0, 1);
		// Times are scaled by 1000 into shorts, e.g. 10 becomes 10000; values above 32 exceed the
		// short range once scaled and wrap around.
		ee.setShort((short)(opoznienieKontaktronu*1000), 0, 59);
		ee.setShort((short)(czasOtwarciaEZ*1000), 0, 61);
		// Only positions 0 to size-1 are written; EEPROM slots past the list are left as they are.
		for(int i=0;i<klucze.size();i++)
			klucze.get(i).setEEPROM(ee,i);
		Main.debug("After setEEPROM in RFIDdev, faza rfid = "+fazaRFID);
	}
	
	public void fromEEPROM(EEPROM ee){
		int readed=0;
		byte[] key=new byte[5];
		klucze.clear();
		// 167 pages of 12 five-byte keys give 2004 slots, starting at page 1 because page 0 holds
		// the settings.
		for(int i=1;i<=167;i++){
			for(int j=0;j<12;j++){
				for(int z=0;z<5;z++){
					key[z]=ee.get_byte(i,(j*5)+z);
				}
				if(isEmpty(key)==false){
					KluczRF klucz=new KluczRF(key);
					klucze.add(klucz);
					readed++;
				}
			}
		}
		// Integer division undoes the scaling, e.g. 10000 gives 10.
		opoznienieKontaktronu=(short)(ee.getShort(0, 59)/1000);
		czasOtwarciaEZ=(short)(ee.getShort(0, 61)/1000);
		// Masking to 0 to 255 before subtracting 32 avoids sign extension, so 26 reads back as -6;
		// any result outside -32 to 32 falls back to 0.
		fazaRFID=(byte)((0x00FF&ee.get_byte(0, 1))-32);
		if(fazaRFID<-32 || fazaRFID>32)
			fazaRFID=0;
		Main.debug("RFIDDEV fromEEPROM -> odczytano "+readed+" kluczy, faza rfid = "+fazaRFID);
	}
	
	/**
	 * A slot counts as empty when every byte is 0x00 or 0xFF, mixed or not.
	 */
	private boolean isEmpty(byte[] b){
		for(int i=0;i<5;i++)
			if(b[i]!=(byte)0x00 && b[i]!=(byte)0xFF)
				return false;
		return true;
	}
	
	/**
	 * Returns the position used: the first free slot if there is one, otherwise the new last
	 * index.
	 */
	public int add(byte[] b) throws SettingsException{
		if(ilosc()>=MAX_RF)
			throw new SettingsException(SettingsException.EX_RF_OVER_MAX,Lang.get("rf_over_max"));
		int pos=firstEmpty();
		if(pos==-1){
			KluczRF key=new KluczRF(b);
			klucze.add(key);
			return listSize()-1;
		}else
			klucze.get(pos).set(b);
		return pos;
	}
	
	/**
	 * Any parse failure, whether a short string or a non-hex digit, becomes a SettingsException.
	 */
	public int add(String key) throws SettingsException{
		byte[] b=null;
		try {
			b=getBytesByString(key);			
		}catch (Exception e){
			throw new SettingsException(SettingsException.EX_RF_BAD_KEY_IN_FILE,Lang.get("rf_bad_key_in_file"));
		}
		return add(b);
	}
	
	private int firstEmpty(){
		for(int i=0;i<klucze.size();i++)
			if(klucze.get(i).isFree())
				return i;
		return -1;
	}
	
	private int getPos(byte[] b){
		for(int i=0;i<klucze.size();i++){
			if(klucze.get(i).equals(b))
				return i;
		}
		return -1;
	}
	
	public boolean exists(byte[] b){
		int pos=getPos(b);
		if (pos==-1)
			return false;
		return true;
	}
	
	public void remove(int pos){
		klucze.get(pos).delete();
	}
	
	public void remove(byte[] b){
		int pos=getPos(b);
		if(pos!=-1)
			remove(pos);
	}
	
	/**
	 * Unlike add(String), parse errors here are not converted to SettingsException.
	 */
	public void remove(String klucz){
		remove(getBytesByString(klucz));
	}
	
	/**
	 * An optional "0x" prefix is skipped, then five two-digit hex pairs are read, so
	 * "0x0A1B2C3D4E" gives 0A 1B 2C 3D 4E; characters after the tenth digit are ignored.
	 */
	private byte[] getBytesByString(String key){
		String[] hex=new String[5];
		int offset=0;
		if(key.startsWith("0x")) offset=2;
		for(int i=0;i<5;i++){
			hex[i]=key.substring(i*2+offset, (i*2+2+offset));
		}
		byte[] rf=new byte[5];
		int tmp=0;
		for(int i=0;i<5;i++){
			tmp=Integer.valueOf(hex[i], 16);
			rf[i]=(byte)tmp;
		}
		return rf;
	}
	
	/**
	 * Returns "" past the end or for an empty key, "P" for a free slot, otherwise "0x" and five
	 * lowercase two-digit hex bytes.
	 */
	public String getKeyAsStr(int pos){	
		if(pos>=klucze.size())
			return "";
		byte[] key=klucze.get(pos).getBytes();
		if(isEmpty(key))
			return "";
		if(klucze.get(pos).isFree())
			return "P";
		String[] key_byte_str=new String[5];
		for(int i=0;i<5;i++){
			key_byte_str[i]=Integer.toHexString(key[i]&0x00FF);
			if(key_byte_str[i].length()==1)
				key_byte_str[i]="0"+key_byte_str[i];
		}	
		return "0x"+key_byte_str[0]+key_byte_str[1]+key_byte_str[2]+key_byte_str[3]+key_byte_str[4];
	}
	
	/**
	 * Bytes 1 to 4 form a big-endian unsigned number and byte 0 is ignored; the long mask stops
	 * sign extension, so bytes xx 00 00 01 00 give "0000000256".
	 */
	public String getKluczRFdecStr(int pos){	
		if(pos>=klucze.size())
			return "";
		byte[] key=klucze.get(pos).getBytes();
		if(isEmpty(key))
			return "";
		if(klucze.get(pos).isFree())
			return "P";	
		long number=0x0000000000000000;
		number=(key[1]<<24)&0xFF000000L;
		number|=(key[2]<<16)&0x00FF0000;
		number|=(key[3]<<8)&0x0000FF00;
		number|=key[4]&0x000000FF;
		DecimalFormat myFormatter = new DecimalFormat("0000000000");
		return myFormatter.format(number);
	}
	
	public List<String> getStringList(){
		List<String> ret=new ArrayList<String>();
		for(int i=0;i<klucze.size();i++){
			String s=getKeyAsStr(i);
			if(!s.equals("") && !s.equals("P"))
				ret.add(s);
		}
		return ret;
	}
	
	public class KluczRF {
		private byte[] key;
		
		public KluczRF(){
			key=new byte[5];
		}
		
		public KluczRF(byte[] b){
			key=new byte[5];
			set(b);
		}
		
		/**
		 * A key of 00 01 01 01 01 has its first byte raised to 1, which turns it into the all-ones
		 * free marker.
		 */
		public void set(byte[] b){
			for(int i=0;i<5;i++)
				key[i]=b[i];
			if(key[0]==0 && key[1]==1 && key[2]==1 && key[3]==1 && key[4]==1)
				key[0]=1;
		}
		
		public boolean isFree(){
			for(int i=0;i<5;i++)
				if(key[i]!=1)
					return false;
			return true;
		}
		
		public void delete(){
			for(int i=0;i<5;i++)
				key[i]=1;
		}
		
		public byte[] getBytes(){
			byte[] ret=new byte[5];
			for(int i=0;i<5;i++)
				ret[i]=key[i];
			return ret;
		}
		
		/**
		 * For example, position 25 goes to page 3 at byte 5.
		 */
		public void setEEPROM(EEPROM ee,int pos){
			int page=1+(pos/12);
			int bajt=(pos%12)*5;
			for(int i=0;i<5;i++){
				ee.set_byte(key[i], page, bajt+i);
			}
		}
		
		/**
		 * Overloads rather than overrides Object.equals and compares all five bytes, so an
		 * all-ones array matches a free slot.
		 */
		public boolean equals(byte[] b){
			for(int i=0;i<5;i++)
				if(key[i]!=b[i])
					return false;
			return true;
		}
	}
}
