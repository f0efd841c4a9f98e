/*
 * Holds a master flag and a slave flag in memory. Both EEPROM directions read or write the same
 * bit, bit 3 of byte 8, through ustOgolne, so which flag is affected depends on which method pair
 * the caller uses. Both flags also go to, and come from, a two-byte file record.
 */
package com.tormero.settings.master;

import com.tormero.settings.EEPROM;

public class PortierniaMasterSlaveSettings {
	/*
	 * Flagi master/slave portierni zapisywane w ustawieniach ogólnych (bajt 8, bit 3)
	 */

	private final UstawieniaOgolne ustOgolne;
	/**
	 * Length of the record that getBytesForFileSave produces and readFromBytesFromFile consumes:
	 * one byte per flag, master first.
	 */
	public static final int IN_FILE_BYTES	=	2;		//ilość bajtów w pliku potrzebna na opisanie (import/export)
	
	private boolean	isForMaster;
	private boolean isForSlave;
	
	public PortierniaMasterSlaveSettings(UstawieniaOgolne ustOgolne){
		this.ustOgolne = ustOgolne;
		clear();
	}

	public boolean isForMaster() {
		return isForMaster;
	}

	public void setForMaster(boolean isForMaster) {
		this.isForMaster = isForMaster;
	}

	public boolean isForSlave() {
		return isForSlave;
	}

	public void setForSlave(boolean isForSlave) {
		this.isForSlave = isForSlave;
	}
	
	public void clear(){
		isForMaster = false;
		isForSlave = false;
	}
	
	/**
	 * The flag is stored through ustOgolne at byte 8, bit 3, the same bit that setEEPROMslave
	 * writes for the slave flag.
	 */
	public void setEEPROM(EEPROM ee){
		ustOgolne.setBit((byte) 0x08, (byte) 3, isForMaster);
	}
	
	public void fromEEPROM(EEPROM ee){
		isForMaster = ustOgolne.getBit((byte) 0x08, (byte) 3);
	}

	public void setEEPROMslave(EEPROM ee){
		ustOgolne.setBit((byte) 0x08, (byte) 3, isForSlave);
	}
	
	public void fromEEPROMslave(EEPROM ee){
		isForSlave = ustOgolne.getBit((byte) 0x08, (byte) 3);
	}

	/**
	 * Expects at least two bytes, master then slave. Any value other than 1 reads as false, and a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void readFromBytesFromFile(byte[] b){
		int index = 0;
		isForMaster = (b[index++]==1);
		isForSlave = (b[index++]==1);
	}
	
	public byte[] getBytesForFileSave(){
		byte[] ret = new byte[IN_FILE_BYTES];
		int index = 0;
		ret[index++] = (byte) (isForMaster ? 1 : 0);
		ret[index++] = (byte) (isForSlave ? 1 : 0);
		return ret;
	}
	
}
