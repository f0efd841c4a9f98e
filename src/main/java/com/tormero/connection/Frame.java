/*
 * Builds the byte frames sent to a controller, in two layouts. OPH frames start with EOT, the hub
 * address and the sender byte 'O', then one or two command characters and an optional extension
 * address, and end with a CRC and CR LF written by initOPHcrc. Other frames start with EOT and the
 * address, then the frame type; an extension address adds two bytes before the type, and
 * ADRES_PORTIERNIA reads and writes add one. Encoded requests need initRead, initWrite or
 * initSingleRF after construction, which write five random seed bytes after the header and then
 * the coded page number, data and CRC. getbytes hands the finished buffer to the sender.
 */
package com.tormero.connection;

import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;

import java.util.Random;

/**
 *		Klasa odpowiedzialana za budowanie ramki wysylanej do sterownika
 *		Frame f = new Frame(FRAME_READ_EEPROM, adres, extAddress);
 *		f.initRead(strona);
 *		Frame f = new Frame(FRAME_WRITE_EEPROM, adres, extAddress);
 *		f.initWrite(strona, data);
 */


public class Frame {
	
	
	/**
	 * Sender byte placed after the address in OPH frames, and inserted into plain frames that
	 * carry an extension address or go to ADRES_PORTIERNIA.
	 */
	public static final byte NADAWCA_OPH = (byte)'O';
	public static final byte OPH_ADDR_BROADCAST = (byte) 0xff;
	public static final byte OPH_CHANNEL_NOTHING = (byte) 0xfe;
	public static final byte OPH_EXT_ADDR_0 = (byte) 0x00;
	public static final byte OPH_EXT_ADDR_1 = (byte) 0x01;
	/**
	 * Passed as the extension address when there is none; the OPH constructor then leaves the
	 * extension slot zero and rejects frames whose command byte is 'V', 'P' or 'B'.
	 */
	public static final byte OPH_EXT_ADDR_NONE = (byte) 0xfe;
	
	/**
	 * OPH command codes used as switch keys; codes with no branch of their own below, such as
	 * FRAMEOPH_HUBINFO, are written as the command byte itself.
	 */
	public static final short FRAMEOPH_ROZKAZ_TEST = 't';
	public static final short FRAMEOPH_HUBINFO = 'V';
	public static final short FRAMEOPH_START_TRYBCFG = 2;
	public static final short FRAMEOPH_STOP_TRYBCFG = 3;
	public static final short FRAMEOPH_EXT_TRYBCFG = 4;
	public static final short FRAMEOPH_BOOTLOADER_OPH = 'B';
	public static final short FRAMEOPH_REDIRECT = 'P';
	
	public static final short FRAMEOPH_LOGS_READ = 5;
	public static final short FRAMEOPH_LOGS_DEL = 6;
	public static final short FRAMEOPH_RESETS_CNT_READ = 7;
	public static final short FRAMEOPH_RESETS_CNT_DEL = 8;
	public static final short FRAMEOPH_HUBINFO_PORTIERNIA = 9; /* gdy chcemy wysłać ramkę hubinfo do modułu portierni */
	public static final short FRAMEOPH_FLASH_PORTIERNIA = 125; //'}'

	
	public static final short FRAME_READ_EEPROM = 60; //0x3c
	public static final short FRAME_WRITE_EEPROM = 0x46; //70
	public static final short FRAME_RESET = 0x42;
	public static final short FRAME_TRYB_CZYTNIKA_START = 0x87;
	public static final short FRAME_TRYB_CZYTNIKA_STOP = 0xAC;
	public static final short FRAME_TRYB_CZYTNIKA_READ_SINGLE_KEY = 0x73; //115
	public static final short FRAME_BAUD_500000 = 0x0A;
	public static final short FRAME_BAUD_38400 = 0x11;
	public static final short FRAME_LOADING_FLASH = 0x7D;
	public static final short FRAME_LOADING_FLASH_V2 = 0x78;
	public static final short FRAME_LOADING_FLASH_255 = 0x7A;
	/**
	 * Controller addresses pick buffer sizes and payload offsets in the constructors and init
	 * methods; several share the value 0x01, so they cannot be told apart there.
	 */
	public static final byte ADRES_PORTIERNIA = 'L'; //76
	public static final byte ADRES_MA765 = 0x0A;
	public static final byte ADRES_SL255 = 0x01;
	public static final byte ADRES_255 = 0x01;
	public static final byte ADRES_255V2 = 0x01;
	public static final byte ADRES_LOCLIST = 0x0D;
	public static final byte ADRES_RFID_DEV = '_';
	public static final byte ADRES_RFID_DEV_PROGRAMMING = 'R';
	public static final byte ADRES_RFID_BIURKOWY = '^';
	public static final byte ADRES_OPGSM = (byte)0xCC;
	public static final byte ADRES_OPH4_MASTER = (byte) 0x00;
	/**
	 * Leading byte of every frame the two switch-based constructors build.
	 */
	public static final byte EOT = (byte) 0xff;
	
	/**
	 * 	Bufor zawierajacy odpowiednio sformatowana ramke do wyslania
	 */
	private byte[] toSend;
	/**
	 * Also chooses the payload shift in initRead and initWrite and the OPGSM layout in initWrite;
	 * the OPH constructor leaves it at its default 0.
	 */
	private byte adres;  //potrzebne do inicjalizacji FrameReadera
	private final boolean isOPH;
	/**
	 * Extension address, or -1 for none; a value of 0 or more means the header holds two extra
	 * bytes, so the init methods shift seed and payload by 2.
	 */
	private final int extAddr;

	/**
	 * 
	 * @param data
	 * targetu modułu RF
	 * @param page
	 * strona Dataflash do wysłania
	 */
	public Frame(final DataFlash data, final int page, final byte adres, final boolean isOPH) {
		//pobierz z dataflasha strone
		toSend = data.getDataFlashPage(page);
		// The page bytes become the frame as they are; no header, seed or CRC is added here, and
		// extAddr stays -1.
		this.isOPH = isOPH;
		this.adres = adres;
		extAddr = -1;
	}
	
	/**
	 * Builds a complete OPH frame: the buffer length depends on the command, unknown commands
	 * throw EX_ERROR_BADFRAME, and the CRC is written at once except for FRAMEOPH_REDIRECT, which
	 * waits for ophRedirect to supply the channel.
	 */
	public Frame(final short frameTypeOPH, final byte adresOPH, final byte oph_hub_ext_addr) throws CommunicationException {
		
		extAddr = -1;
		isOPH = true;
		// For FRAMEOPH_HUBINFO the 9 bytes are three header bytes, 'V', the extension address, two
		// CRC bytes and CR LF.
		switch(frameTypeOPH)
		{
			case FRAMEOPH_START_TRYBCFG:
				toSend = new byte[8];
				break;
			case FRAMEOPH_STOP_TRYBCFG:
				toSend = new byte[9];
				break;
			case FRAMEOPH_EXT_TRYBCFG:
				toSend = new byte[9];
				break;
			case FRAMEOPH_ROZKAZ_TEST:
				toSend = new byte[8];
				break;
			case FRAMEOPH_FLASH_PORTIERNIA:
				toSend = new byte[8];
				break;
			case FRAMEOPH_RESETS_CNT_DEL:
				toSend = new byte[10];
				break;
			case FRAMEOPH_RESETS_CNT_READ:
				toSend = new byte[10];
				break;
			case FRAMEOPH_LOGS_DEL:
				toSend = new byte[10];
				break;
			case FRAMEOPH_LOGS_READ:
				toSend = new byte[10];
				break;
			case FRAMEOPH_HUBINFO:
				toSend = new byte[9];
				break;
			case FRAMEOPH_HUBINFO_PORTIERNIA:
				toSend = new byte[8];
				break;
			case FRAMEOPH_BOOTLOADER_OPH:
				toSend = new byte[9];
				break;
			case FRAMEOPH_REDIRECT:
				toSend = new byte[10];
				break;
			default: throw new CommunicationException(CommunicationException.EX_ERROR_BADFRAME, Lang.get("frame_badframe"));
		}
		// Index of the extension address: 4 after a one-character command, moved to 5 by the
		// two-character commands below.
		int nextTabIndex = 4;
		if (toSend != null)
		{
			toSend[0] = EOT;   //EOT OPH
			toSend[1] = adresOPH;
			toSend[2] = NADAWCA_OPH; //NADAWCA OPH
			if(frameTypeOPH == FRAMEOPH_START_TRYBCFG) //'s' -> 115
			{
				toSend[3] = 's';
			}
			else if(frameTypeOPH == FRAMEOPH_STOP_TRYBCFG) //'sf'
			{
				toSend[3] = 's';
				toSend[4] = 'f';
				nextTabIndex = 5;
			}
			else if(frameTypeOPH == FRAMEOPH_EXT_TRYBCFG) //sl
			{
				toSend[3] = 's';
				toSend[4] = 'l';
				nextTabIndex = 5;
			}
			else if(frameTypeOPH == FRAMEOPH_LOGS_READ) //LS
			{
				toSend[3] = 'L';
				toSend[4] = 'S';
				nextTabIndex = 5;
			}
			else if(frameTypeOPH == FRAMEOPH_LOGS_DEL) //LE
			{
				toSend[3] = 'L';
				toSend[4] = 'E';
				nextTabIndex = 5;
			}
			else if(frameTypeOPH == FRAMEOPH_RESETS_CNT_READ) //RS
			{
				toSend[3] = 'R';
				toSend[4] = 'S';
				nextTabIndex = 5;
			}
			else if(frameTypeOPH == FRAMEOPH_RESETS_CNT_DEL) //RE
			{
				toSend[3] = 'R';
				toSend[4] = 'E';
				nextTabIndex = 5;
			}
			else if(frameTypeOPH == FRAMEOPH_HUBINFO_PORTIERNIA) //P
			{
				toSend[3] = 'P'; 
			}
			else
				toSend[3] = (byte)frameTypeOPH;
			
			// With no extension address the slot stays zero, which is allowed only when byte 3 is
			// not 'V', 'P' or 'B'; FRAMEOPH_HUBINFO_PORTIERNIA also writes 'P' there, so it too
			// throws EX_ERROR_NO_EXT_OPH_ADDR without one.
			if(oph_hub_ext_addr != OPH_EXT_ADDR_NONE) //jesli istnieje karta rozszerzajaca
			{
				toSend[nextTabIndex] = oph_hub_ext_addr;
			}
			else if( ((toSend[3] == FRAMEOPH_HUBINFO) || (toSend[3] == FRAMEOPH_REDIRECT) || (toSend[3] == FRAMEOPH_BOOTLOADER_OPH))
					&& oph_hub_ext_addr==OPH_EXT_ADDR_NONE)
				throw new CommunicationException(CommunicationException.EX_ERROR_NO_EXT_OPH_ADDR, Lang.get("frame_bad_oph_ext_addr"));
			
			// Redirect frames get their CRC later from ophRedirect, because the channel byte at
			// index 5 is part of the checked data.
			if(frameTypeOPH != FRAMEOPH_REDIRECT)
				initOPHcrc();
		}
	}
	

	
	/****
	 *  Tworzy ramke danego typu dla sterownika o podanym adresie
	 *  @throws CommunicationException
	 */
	public Frame(final short frameType, final byte adres) throws CommunicationException
	{
		// -1 means no extension address, so no bytes are inserted into the header.
		this(frameType, adres, -1);
	}
	
	/**
	 * Builds a plain frame: the switch picks the buffer length from the type and, for EEPROM
	 * frames, from the address; the header is written, then an extension address or
	 * ADRES_PORTIERNIA reshapes it. Unknown types throw EX_ERROR_BADFRAME.
	 */
	public Frame(final short frameType, final byte adres, final int rfidReaderExtAddr) throws CommunicationException
	{
		this.adres = adres;
		extAddr = rfidReaderExtAddr;
		isOPH = false;
		switch (frameType) 
		{
			// EOT is the byte 0xff, so this case matches frameType -1; the frame becomes EOT, the
			// address, then 0xff twice.
			case EOT:
				toSend = new byte[4];
				toSend[3] = EOT;
				break;
			case FRAME_BAUD_500000:
				toSend = new byte[3];
				break;
			case FRAME_BAUD_38400:
				toSend = new byte[3];
				break;	
			case FRAME_LOADING_FLASH:
				toSend = new byte[3];
				break;
			case FRAME_LOADING_FLASH_V2:
				toSend = new byte[3];
				break;
			case FRAME_LOADING_FLASH_255:
				toSend = new byte[3];
				break;
			case FRAME_RESET:
				toSend = new byte[3];
				break;
			case FRAME_TRYB_CZYTNIKA_START:
				toSend = new byte[3];
				break;
			case FRAME_TRYB_CZYTNIKA_STOP:
				toSend = new byte[3];
				break;
			case FRAME_TRYB_CZYTNIKA_READ_SINGLE_KEY:
				toSend = new byte[12];
				break;
			// A read frame holds the 3-byte header, 5 seed bytes and 4 coded bytes, 12 in all;
			// ADRES_PORTIERNIA needs one more for its inserted sender byte.
			case FRAME_READ_EEPROM:
				if(adres == ADRES_OPGSM)
					toSend = new byte[3];
				else if(adres == ADRES_PORTIERNIA)
					toSend = new byte[13]; //1 bajt wiecej na cala ramke
				else toSend = new byte[12]; //init read
				break;
			// Write sizes fix the data length initWrite can take, 8 + data + 4 bytes: 140 holds
			// 128 data bytes, 268 for ADRES_MA765 holds 256, 76 for the RFID addresses holds 64,
			// and 269 for ADRES_PORTIERNIA holds 256 after its extra sender byte; OPGSM uses its
			// own layout.
			case FRAME_WRITE_EEPROM:
				if(adres == ADRES_OPGSM)
					toSend = new byte[12815];
				else if(adres == ADRES_PORTIERNIA)
					toSend = new byte[269]; //1 bajt wiecej na cala ramke
				else if(adres == ADRES_MA765)
					toSend = new byte[268];
				else if(adres == ADRES_RFID_DEV || adres == ADRES_RFID_DEV_PROGRAMMING)
					toSend = new byte[76];
				else
				toSend = new byte[140]; 
				break;
			default: throw new CommunicationException(CommunicationException.EX_ERROR_BADFRAME, Lang.get("frame_badframe"));
		}
		
		if (toSend != null) 
		{
			toSend[0] = EOT; //EOT
			toSend[1] = adres; // adres
			toSend[2] = (byte)frameType;
		}
		
		// With an extension address the header grows by two: EOT, address, extension address, 'O',
		// then the type and everything after it shifted two places, so a 12-byte read frame
		// becomes 14 bytes.
		if(toSend != null && rfidReaderExtAddr > -1)
		{
			byte[] tmp = new byte[toSend.length + 2];
			tmp[0] = toSend[0];
			tmp[1] = toSend[1];
			tmp[2] = (byte) rfidReaderExtAddr;
			tmp[3] = NADAWCA_OPH; //NADAWCA OPH
			System.arraycopy(toSend, 2, tmp, 4, toSend.length - 2);
			toSend = tmp;
		}
		// For ADRES_PORTIERNIA the type byte moves to index 3 and 'O' takes index 2, which is why
		// its read and write buffers are one byte longer.
		if(adres == ADRES_PORTIERNIA && (frameType == FRAME_READ_EEPROM || frameType == FRAME_WRITE_EEPROM) )
		{
			toSend[3] = toSend[2];
			toSend[2] = NADAWCA_OPH; //NADAWCA OPH
		}
			
		
		
	}

	/**
	 * Inicjalizuje ramkę na potrzeby odczytu danej strony. Przed wysłaniem ramki
	 * należy użyć tej metody!
	 * @param pagenum
	 * Numer strony do pobrania z targetu sterownika
	 */
	public void initRead(final short pagenum) {
		
		// Payload offset is 2 for the extension header, 1 for the ADRES_PORTIERNIA sender byte and
		// 0 otherwise; with 0 the 12-byte buffer gets the seed at 3..7 and the coded bytes at
		// 8..11.
		int ext = 0; //przesuniecie buforow zaleznie od adresu sterownika
		if(extAddr > -1)
			ext = 2;
		else if(adres == ADRES_PORTIERNIA)
			ext = 1;
		
		// A new seed is drawn on every call and written into the frame as plain bytes, ahead of
		// the data it was used to code.
		final Random r = new Random();
		final byte seed[] = new byte[5];
		for (int i = 0; i < seed.length; i++) {
			seed[i] = (byte) r.nextInt(256);
			toSend[i + 3 + ext] = seed[i];
		}

		final byte[] dataToEncode = new byte[4];
		// potrzebne dane do zakodowania
		// strona (2 bytes)
		dataToEncode[0] = (byte) (pagenum >> 8 & 0xff);
		// The page number goes high byte first, while the CRC below, taken over those two bytes,
		// goes low byte first.
		dataToEncode[1] = (byte) (pagenum & 0xff);
		// crc (2 bytes)
		final CRC16 crc = new CRC16(dataToEncode, 2);
		crc.compute();
		dataToEncode[2] = (byte) (crc.getCRC() & 0xff);
		dataToEncode[3] = (byte) ((crc.getCRC() >> 8) & 0xff);

		// Only the page number and CRC are coded; the four results fill the bytes after the seed.
		final Coder codermachine = new Coder(4, dataToEncode, seed);
		codermachine.coding();

		// kopiuj gotowe bajty do bufora
		for (int i = 0; i < 4; i++) {
			toSend[i + 8 + ext] = codermachine.getEncodedData()[i];
		}
	}

	/**
	 * Inicjalizuje ramkę tak, by zawierała zadane dane <code>b</code> do zaprogramowania
	 * na danej stronie eepromu.
	 * @param pagenum
	 *            strona eepromu
	 * @param b
	 *            dane do zaprogramowania na strone eepromu
	 */
	public void initWrite(final short pagenum, final byte[] b) {
		// Precondition: 8 + ext + b.length + 4 must not exceed the buffer chosen in the
		// constructor, so the default 140-byte frame takes exactly 128 data bytes.
		final int len = b.length;
		
		// Every address except ADRES_OPGSM uses the seeded, coded layout; OPGSM data goes out
		// uncoded.
		if(adres != ADRES_OPGSM)
		{
			int ext = 0; //przesuniecie buforow zaleznie od adresu sterownika
			if(extAddr > -1)
				ext = 2;
			else if(adres == ADRES_PORTIERNIA)
				ext = 1;
			
	
			// wypelnij seed i toSend odpowiednimi wartosciami
			final Random r = new Random();
			final byte seed[] = new byte[5];
			for (int i = 0; i < seed.length; i++) {
				seed[i] = (byte) r.nextInt(256);
				toSend[i + 3 + ext] = seed[i];
			}
	
			// potrzebne dane do zakodowania
			final byte[] dataToEncode = new byte[len + 4];
			// strona (2 bytes)
			dataToEncode[0] = (byte) (pagenum >> 8) ;
			dataToEncode[1] = (byte) (pagenum & 0xff) ;
			// dane (len bytes)
			for (int i = 0; i < len; i++)
				dataToEncode[i + 2] = b[i];
			// crc(2 bytes)
			final CRC16 crc = new CRC16(dataToEncode, len + 2);
			// The CRC covers the page number and the data (len + 2 bytes) and is appended low byte
			// first, so the coded block is len + 4 bytes.
			crc.compute();
			dataToEncode[len + 2] =  (byte) (crc.getCRC() & 0xff) ;
			dataToEncode[len + 3] =  (byte) (crc.getCRC() >> 8 & 0xff);
	
			// koduj/zakoduj dane
			final Coder codermachine = new Coder(len + 4, dataToEncode, seed);
			codermachine.coding();
	
			// kopiuj gotowe bajty do bufora
			for (int i = 0; i < len + 4; i++) {
				toSend[i + 8 + ext] = codermachine.getEncodedData()[i];
			}
		}
		else //OPGSM
		{
			// OPGSM layout: the length low byte first at 3..4, raw data from 5, and a CRC of the
			// data alone in the last two bytes of the 12815-byte buffer, so up to 12808 data bytes
			// fit and any gap before the CRC stays zero.
			toSend[3] = (byte) (len & 0xff);
			toSend[4] = (byte) ((len>>8) & 0xff);
			for (int i = 0; i < len; i++) {
				toSend[i + 5] = b[i];
			}
			final CRC16 crc = new CRC16(b, len);
			crc.compute();
			toSend[toSend.length-2] = (byte) (crc.getCRC() &0xff);
			toSend[toSend.length-1] = (byte) ((crc.getCRC()>>8) & 0xff);
		}
	}
	
	public void initSingleRF(final short num)
	{
		// Same layout as initRead, but only an extension address shifts it; the 12-byte single-key
		// frame takes the seed at 3..7 and the coded key number and CRC at 8..11.
		int ext = 0; //przesuniecie buforow zaleznie od adresu sterownika
		if(extAddr > -1)
			ext = 2;
		
		final Random r = new Random();
		final byte seed[] = new byte[5];
		for (int i = 0; i < seed.length; i++) {
			seed[i] = (byte) r.nextInt(256);
			toSend[i + 3 + ext] = seed[i];
		}

		final byte[] dataToEncode = new byte[4];
		// potrzebne dane do zakodowania
		// numer (2 bytes)
		dataToEncode[0] = (byte) (num >> 8 & 0xff);
		dataToEncode[1] = (byte) (num & 0xff);
		// crc (2 bytes)
		final CRC16 crc = new CRC16(dataToEncode, 2);
		crc.compute();
		dataToEncode[2] = (byte) (crc.getCRC() & 0xff);
		dataToEncode[3] = (byte) ((crc.getCRC() >> 8) & 0xff);
	
		final Coder codermachine = new Coder(4, dataToEncode, seed);
		codermachine.coding();

		// kopiuj gotowe bajty do bufora
		for (int i = 0; i < 4; i++) {
			toSend[i + 8 + ext] = codermachine.getEncodedData()[i];
		}
	}
	
	/**
	 * Writes the OPH trailer: a CRC over every byte between EOT and the trailer, low byte first,
	 * then CR LF. For a 10-byte FRAMEOPH_LOGS_READ frame it checks bytes 1..5, puts the CRC at
	 * 6..7 and CR LF at 8..9; calling it again recomputes the trailer.
	 */
	private void initOPHcrc()
	{
		int len = toSend.length;
		int datalen = len-5; //bez EOT, CRC i CR LF
		byte[] data = new byte[datalen];
		for (int i = 0; i < datalen; i++)
			data[i] = toSend[i + 1]; //odpusc pierwszy bajt EOT
		
		final CRC16 crc = new CRC16(data, datalen);
		crc.compute();
		
		toSend[len-4] = (byte) (crc.getCRC() & 0xff);
		toSend[len-3] = (byte)((crc.getCRC()>>8) & 0xff);
		toSend[len-2] = 0x0d;
		toSend[len-1] = 0x0a;
	}
	
	public byte getAdres()
	{
		return adres;
	}
	
	/**
	 * Sets the channel at index 5 and only then writes the CRC, so a redirect frame is incomplete
	 * until this runs; in the 10-byte redirect frame index 4 holds the extension address.
	 */
	public void ophRedirect(final byte kanal)
	{
		toSend[5] = kanal; //dla każdej ramki OPH
		initOPHcrc();
	}

	/**
	 * 
	 * @return zwraca ramkę
	 */
	public byte[] getbytes() {
		// Returns the internal buffer itself, so changes made by the caller alter the frame.
		return toSend;
	}
	
	public boolean isOPH()
	{
		return isOPH;
	}
	
}
