/*
 * Holds an in-memory image of page-organized memory whose page count and page size come from an
 * EEPROMType, filled with 0xFF at construction. All data access passes through set_byte and
 * get_byte, so an out-of-range page or index throws ArrayIndexOutOfBoundsException. Multi-byte
 * values are stored low byte first unless a BigEndian method is used.
 */
package com.tormero.settings;

public class EEPROM {

	private final EEPROMType type;
	private final byte[][] eeprom;

	public EEPROM(EEPROMType type) {
        this.type = type;
        this.eeprom = new byte[type.getPages()][type.getBytesPerPage()];
	    clear();
    }

	public void clearPage(byte val, int page) {
		for(int i=0;i<getPageSize();i++)
			set_byte(val,page,i);
	}

	public void clear(byte val) {
		for(int i=0;i<eeprom.length;i++){
			for(int j=0;j<getPageSize();j++){
				set_byte(val,i,j);
			}
		}
	}

	public void clear() {
		clear((byte)0xFF);
	}

	public void set_byte(byte val, int page, int index) {
		eeprom[page][index]=val;
	}

	public byte get_byte(int page, int index) {
		return eeprom[page][index];
	}

	/**
	 * val must hold at least one page of bytes; any extra bytes are ignored.
	 */
	public void set_page(byte[] val, int page) {
		for(int i=0;i<getPageSize();i++){
			set_byte(val[i],page,i);
		}
	}

	/**
	 * Returns a copy, so changing the returned array leaves the image untouched.
	 */
	public byte[] get_page(int page) {
		byte[] ret = new byte[getPageSize()];
		for(int i=0;i<ret.length;i++){
			ret[i]=get_byte(page,i);
		}
		return ret;
	}

	public void fill_page(byte val, int strona) {
		for(int i=0;i<getPageSize();i++){
			set_byte(val,strona,i);
		}
	}

	/**
	 * mem must be at least getPages() by getPageSize(); only that region is copied.
	 */
	public void set_memory(byte[][] mem) {
		for(int i=0;i<eeprom.length;i++){
			for(int j=0;j< getPageSize();j++){
				set_byte(mem[i][j],i,j);
			}
		}
	}

	public byte[][] get_memory() {
		byte[][] mem = new byte[eeprom.length][getPageSize()];
		for(int i=0;i<eeprom.length;i++){
			for(int j=0;j<getPageSize();j++){
				mem[i][j]=get_byte(i,j);
			}
		}
		return mem;
	}

	public int getPages() {
		return eeprom.length;
	}

	public int getSize() {
		return getPages()*getPageSize();
	}

    public int getPageSize() {
	    return type.getBytesPerPage();
    }

    /**
     * Little-endian: bytes 78 56 34 12 from startbyte give 0x12345678. Each mask drops the
     * sign-extended bits that a negative byte brings when it is promoted to int.
     */
    public int getInt(int page, int startbyte) {
		int ret;
		ret =  ((get_byte(page, startbyte + 3) << 24) & 0xFF000000);
		ret |= ((get_byte(page, startbyte + 2) << 16) & 0xFFFFFF);
		ret |= ((get_byte(page, startbyte + 1) << 8) & 0xFFFF);
        ret |= (get_byte(page, startbyte) & 0xFF);
		return ret;
	}

	public void setInt(int val, int page, int startbyte) {
		set_byte((byte)((val >> 24) & 0xFF), page, startbyte + 3);
		set_byte((byte)((val >> 16) & 0xFF), page, startbyte + 2);
		set_byte((byte)((val >> 8) & 0xFF), page, startbyte + 1);
		set_byte((byte)(val & 0xFF), page, startbyte);
	}

    public short getShort(int page, int startbyte) {
        // The short cast keeps only the low 16 bits, so the high byte's sign extension vanishes;
        // the low byte is then ORed in unsigned.
        short ret = (short) ((get_byte(page, startbyte + 1) & 0xFFFF) << 8);
        ret |= (get_byte(page, startbyte) & 0xFF);
        return ret;
    }

	/**
	 * Reads the byte at startbyte as the high byte, so 12 34 gives 0x1234.
	 */
	public short getShortBigEndian(int page, int startbyte) {
		return (short)(((0xFF00 & (get_byte(page, startbyte) << 8)) | (0xFF & get_byte(page, startbyte + 1))));
	}

	public void setShort(short val, int page, int startbyte) {
		set_byte((byte)((val >> 8) & 0xFF), page, startbyte + 1);
		set_byte((byte)(val & 0xFF), page, startbyte);
	}

	public void setShortBigEndian(short val, int page, int startbyte) {
		set_byte((byte)((val >> 8) & 0xFF), page, startbyte);
		set_byte((byte)(val & 0xFF), page, startbyte + 1);
	}

}
