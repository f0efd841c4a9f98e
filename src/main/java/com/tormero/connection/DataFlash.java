/*
 * Holds a firmware image split into fixed-size pages and works out which device family it targets.
 * New-style files carry text metadata: str[0] is "DEVICE" or "DEVICE_LANG" and str[1] is the
 * version. checkIsNewFile maps the device name to a FLASH_ code. Old-style files are recognised by
 * check_oldfile, which XOR-decodes three header bytes with Coder and compares them with three
 * known IDs. Pages are 2056 bytes for OP-H4 devices and 267 bytes otherwise.
 */
package com.tormero.connection;

public class DataFlash
{
	public static final int PAGE_LEN = 267;
	private static final int PAGE_LEN_OPH4 = 2056;
	
	public static final byte
	FLASH_BADFILE		= -1,
	FLASH_MA765_OLD		= 16,
	FLASH_MA765			= 17,
	FLASH_SL255_OLD		= 32,
	FLASH_SL255			= 33,
	FLASH_255V2_OLD		= 48,
	FLASH_255V2			= 49,
	FLASH_255			= 50,
	FLASH_OPH4      	= 64,
	FLASH_OPH4V4		= 65,
	FLASH_PORTIERNIA	= 80;
	
	private static final String
	S_OPH4 = "OP-H4V3",
	S_OPH4V4 = "OP-H4V4",
	S_255RV2 = "255RV2",
	S_255V2  = "255V2",
	S_255R = "255R",
	S_255  = "255",
	S_MA765RCV3 = "MA765RCV3",
	S_MA765RCV4 = "MA765RCV4",
	S_MA765RC = "MA765RC",
	S_MA765RV3 = "MA765RV3",
	S_MA765RV4 = "MA765RV4",
	S_MA765R = "MA765R",
	S_SL255RC  =  "SL255RC",
	S_SL255RCV3  =  "SL255RCV3",
	S_SL255RCV4  =  "SL255RCV4",
	S_SL255R = "SL255R",
	S_SL255RV3 = "SL255RV3",
	S_SL255RV4 = "SL255RV4",
	S_SL255 = "SL255",
	S_SL255V3 = "SL255V3",
	S_SL255V4 = "SL255V4",
	S_PORTIERNIA = "PORTIERNIA";
	
	private byte[][] data;
	private String[] str;
	private int pageLen;
	private byte deviceFlash;
	
	private static final byte[]
	ID_MS =     {77,44,83},
	ID1 = 		{83,-112,76},
	ID2 = 		{86,-82,68};

	/**
	 * Takes pages that are already split, together with a known device code; the header argument
	 * is not used.
	 */
	public DataFlash(byte[][] data, byte[] header, byte deviceFlash)
	{
		this.data = data;
		str = null;
		pageLen = PAGE_LEN;
		this.deviceFlash = deviceFlash;
	}
	
	public DataFlash(byte[] data, String[] str)
	{
		this.str = str;
		// Without a device string the constructor returns early: data stays null and pageLen 0.
		if(getDevice() == null) return;
		if(getDevice().toUpperCase().startsWith("OP-H4")) pageLen = PAGE_LEN_OPH4;
		else pageLen = PAGE_LEN;

		// Trailing bytes that do not fill a whole page are dropped: 600 bytes at 267 per page give
		// 2 pages, and 66 bytes are lost.
		int pages = data.length / pageLen;
		this.data = new byte[pages][pageLen];
	
		for(int i = 0; i < pages; i++)
			for(int j = 0; j < pageLen; j++)
				this.data[i][j] = data[i * pageLen + j];
	}
	
	public byte getDeviceType()
	{
		return deviceFlash;
	}

	/**
	 * "SL255_EN" gives "SL255"; a name with no underscore is returned whole.
	 */
	public String getDevice()
	{
		String s = getDeviceAndLang();
		if(s == null) return null;
		int pos = s.indexOf('_');
		if(pos == -1) return s;
	  else 	return s.substring(0, pos);	
	}
	
	private String getDeviceAndLang()
	{
		if(str == null || str.length < 1) return null;
		return str[0];
	}
		
	/**
	 * "SL255_EN" gives "EN"; with no underscore the result is null.
	 */
	public String getLang()
	{
		String s = getDeviceAndLang();
		if(s == null) return null;
		int pos = s.indexOf('_');
		if(pos == -1) return null;
	  else 	return s.substring(pos + 1);	
	}
	
	public String getVersion()
	{
		if(str == null) return null;
		if(str.length < 2) return null;
		return str[1];
	}
	
	public boolean checkIsNewFile()
	{
		// Resets to FLASH_BADFILE first, so an unmatched name or fewer than 2 strings leaves the
		// type at FLASH_BADFILE. Names are matched exactly, except PORTIERNIA, which only needs to
		// be a prefix.
		deviceFlash = FLASH_BADFILE;
		if(str.length < 2) return false;
		String dev = getDevice();
		if(dev.equals(S_OPH4)) deviceFlash = FLASH_OPH4;
		else if(dev.equals(S_OPH4V4)) deviceFlash = FLASH_OPH4V4;
		else if(dev.equals(S_255RV2) || dev.equals(S_255V2)) deviceFlash = FLASH_255V2;
		else if(dev.equals(S_255R) || dev.equals(S_255)) deviceFlash = FLASH_255;
		else if(dev.equals(S_MA765RCV3) || dev.equals(S_MA765RCV4) || dev.equals(S_MA765RC) ||
				dev.equals(S_MA765RV3) || dev.equals(S_MA765RV4) || dev.equals(S_MA765R)) deviceFlash = FLASH_MA765;
		else if(dev.equals(S_SL255RC) || dev.equals(S_SL255RCV3) || dev.equals(S_SL255RCV4) || 
				dev.equals(S_SL255R) || dev.equals(S_SL255RV3) || dev.equals(S_SL255RV4) ||
				dev.equals(S_SL255) || dev.equals(S_SL255V3) || dev.equals(S_SL255V4)) deviceFlash = FLASH_SL255;
		else if(dev.startsWith(S_PORTIERNIA)) deviceFlash = FLASH_PORTIERNIA;
		if(deviceFlash != FLASH_BADFILE) return true;
		return false;
	}
	
	/**
	 * Compares exactly three bytes and returns a label, which check_oldfile maps to a FLASH_ code.
	 */
	private static String compare_by_id(byte[] ID) 
	{
		if(ID[0] == DataFlash.ID_MS[0] && ID[1] == DataFlash.ID_MS[1] && ID[2] == DataFlash.ID_MS[2]) return "ID_MS";
		else if(ID[0] == DataFlash.ID1[0] && ID[1] == DataFlash.ID1[1] && ID[2] == DataFlash.ID1[2]) return "ID1";
		else if(ID[0] == DataFlash.ID2[0] && ID[1] == DataFlash.ID2[1] && ID[2] == DataFlash.ID2[2]) return "ID2";
		else return "NONE";
	}
	
	/**
	 * The header must hold at least 8 bytes: bytes 0 to 4 seed the Coder, and bytes 5 to 7 are the
	 * encoded ID. No match yields FLASH_BADFILE.
	 */
	public static byte check_oldfile(byte[] header)
	{
		byte[] seed = new byte[5];
		for(int i = 0; i < 5; i++)
			seed[i] = header[i];
		byte[] datatodecode = new byte[3];
		datatodecode[0] = header[5]; datatodecode[1] = header[6]; datatodecode[2] = header[7];
		Coder coder = new Coder(3, datatodecode, seed);
		coder.coding();
		byte[] ID = new byte[3];
		for(int i = 0; i < 3; i++)
			ID[i] = coder.getEncodedData()[i];
		String resp = compare_by_id(ID);
		if(resp.equals("ID_MS")) return DataFlash.FLASH_MA765_OLD;
		else if(resp.equals("ID1")) return DataFlash.FLASH_SL255_OLD;
		else if(resp.equals("ID2")) return DataFlash.FLASH_255V2_OLD;
		else return DataFlash.FLASH_BADFILE;
	}
	
	public byte[] getDataFlashPage(int i)
	{
		return data[i];
	}
	
	public int getPages() { return data.length; }
	public int getPageLen() { return pageLen; }
}
