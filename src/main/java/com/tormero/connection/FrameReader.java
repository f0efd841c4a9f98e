/*
 * Reads controller replies from an input stream into a byte buffer and checks the coded ones. The
 * buffer length comes from the controller address or a given length, while the static responselen,
 * shared by every instance and set by the clearResponselen methods, fixes how many bytes
 * readAfterWrite expects. For coded replies readPage first waits for the 0x55 0x02 marker and
 * fills the buffer; decode then takes the seed from bytes 2..6, decodes the rest, checks its CRC
 * and writes the plain bytes back in place. Other methods drain, skip or scan the input.
 */
package com.tormero.connection;

import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;

import java.io.IOException;
import java.io.InputStream;

public class FrameReader {


	/**
	 * Receive buffer; readPage, readAll and decode work within its length, and readAfterWrite may
	 * replace it with a larger one.
	 */
	private byte[] bytes;
	private InputStream in;
	/**
	 * Reply length that decode assumes; it does not change when readAfterWrite enlarges the
	 * buffer.
	 */
	private int framelen;
	/**
	 * Expected reply length for readAfterWrite, shared across instances and lowered by it after a
	 * short read, so a setter must be called again to restore it.
	 */
	private static int responselen = 269;
	
	public static void clearResponselen()
	{
		responselen = 269;
	}
	
	public static void clearResponselenLodge()
	{
		responselen = 270;
	}
	
	public static void clearResponselenFlasher()
	{
		responselen = 368;
	}

	public static void clearResponselenOPGSM()
	{
		responselen = 12816;
	}
	
	public static void clearResponselenFlasherOPH()
	{
		responselen = 2057;
	}

	public FrameReader(byte adres , final InputStream in) {
		
		// Sizes follow the coded reply layout of 7 header and seed bytes, the data and a 2-byte
		// CRC: 7 + 128 + 2 = 137, 7 + 256 + 2 = 265, 7 + 64 + 2 = 73.
		if(adres == Frame.ADRES_MA765 || adres == Frame.ADRES_PORTIERNIA)
			framelen = 265;
		else if(adres == Frame.ADRES_RFID_DEV || adres == Frame.ADRES_RFID_DEV_PROGRAMMING)
			framelen = 73;
		else
			framelen = 137; //8+128+1
		bytes = new byte[framelen];
		this.in = in;
	}
	
	/**
	 * For replies of known length, such as the 14-byte single-key reply in RFIDKeys.
	 */
	public FrameReader(final InputStream in, int len) {
		bytes = new byte[len];
		framelen = len;
		this.in = in;
	}
	
	/**
	 * Odczytuje bajty, tak długa, jak ostatnio wysłana ramka. Ostatni odczytany bajt jest zwracany.
	 * 
	 * @return ostatni odczytany bajt.
	 * @throws CommunicationException
	 */
	public synchronized byte readAfterWrite() throws CommunicationException {
		// Reads up to responselen bytes one at a time. If the stream ends early it keeps what it
		// read, lowers responselen one step on a fixed ladder (12816, 2057, 368, 270, 269, 268,
		// 143, 141, 79, 77, 1) for the next call and returns; at 1 or any value off the ladder it
		// throws EX_TOO_FEW_BYTES_READED. With 269 and 10 bytes available it returns the tenth
		// byte and leaves responselen at 268.
		int len = 0;
		if (bytes.length < responselen)
			bytes = new byte[responselen];
		
		try
		{
			for (int i = 0; i < responselen; i++) 
			{
				final int data;
				if ((data=in.read()) != -1)
					bytes[len++] = (byte)data;
				else
				{
					// brak danych: zmniejsz oczekiwana dlugosc odpowiedzi i zakoncz odczyt
					if(responselen == 12816)
					{
						responselen = 2057;
					}
					else if(responselen == 2057)
					{
						responselen = 368;
					}
					else if(responselen == 368)
					{
						responselen = 270;
					}
					else if(responselen == 270)
					{
						responselen = 269;
					}
					else if(responselen == 269)
					{
						responselen = 268;
					}
					else if(responselen == 268)
					{
						responselen = 143;
					}
					else if(responselen == 143)
					{
						responselen = 141;
					}
					else if(responselen == 141)
					{
						responselen = 79;
					}
					else if(responselen == 79)
					{
						responselen = 77;
					}
					else if(responselen == 77)
					{
						responselen = 1;
					}
					else
					throw new CommunicationException(CommunicationException.EX_TOO_FEW_BYTES_READED, Lang.get("frame_few_bytes_write"));
					break;
				}
			}
		}
		catch (IOException e) {
			throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
		}
		Main.debug("FrameReader::readAfterWrite: odczytano bajtow: " + len);
		if (len > 0)
			Main.debug("FrameReader::readAfterWrite: last byte: " + bytes[len - 1]);
		if (Main.isDebugFrames()) {
			System.out.println("FrameReader::readAfterWrite(): ");
			for (int i = 0; i < len; i++)
				System.out.print(Integer.toHexString(bytes[i] & 0xff) + ' ');
			System.out.println();
		}
		// With nothing read it returns 0.
		if (len < 1)
			return (byte)0;
		return bytes[len - 1];
	}
	
	/**
	 * Czyta odpowiedz po wyslaniu ramki flash OPH.
	 * 
	 * @return 0x21 - jesli po dwoch ostatnio wyslanych bajtach odebrano 0x21, 2 - w przeciwnym razie
	 * @throws CommunicationException
	 */
	public synchronized byte readAfterWriteOPHflash(Connection c) throws CommunicationException {
		
		try
		{
			// Returns 0x21 once a 0x21 follows the two bytes Connection reports as last sent, with
			// getLastOutByte2 before getLastOutByte1; end of stream, or 2200 bytes without that
			// match, gives 2. Each byte lands at its own index in bytes, so the buffer must hold
			// every byte read before the match.
			for (int i = 0; i < 2200; i++) 
			{
				final int odp;
				if ((odp=in.read()) != -1)
					bytes[i] = (byte)odp;
				else
				{
					return 2;
				}
				
				if (i >= 2) // sprawdz ostatnie 3 bajty
					if (bytes[i - 1] == c.getLastOutByte1() && bytes[i-2] == c.getLastOutByte2() && bytes[i] == 0x21)
						return 0x21;
				
			}
		}
		catch (IOException e) {
			throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
		}

		return 2;
	}

	/**
	 * Odczytuje i pomija bajty z wejscia, dopoki nie bedzie pusto na wejsciu
	 * @throws CommunicationException 
	 */
	public synchronized void dummy_read() throws CommunicationException {
		// Reads and discards framelen-sized chunks until read returns -1 or 0, so it stops only
		// when the stream reports no data that way.
		int len=-1;
		byte dummybuff[] = new byte[framelen];
		try {
			while((len = in.read(dummybuff)) > -1 && len != 0);
		} catch (final IOException e) {
			throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
		}
	}
	
	/**
	 * Czyta do <code>framelen</code> bajtów i wypisuje na konsolę.
	 * 
	 */
	public synchronized void skipBytes() throws CommunicationException {
		final byte buf[] = new byte[framelen];
		try {
			// A single read call, which may fill fewer than framelen bytes; the debug dump prints
			// the whole buffer, unread zeros included.
			in.read(buf);
		} catch (final IOException e) {
			throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
		}
		if (Main.isDebugFrames()) {
			System.out.println("Skipping bytes: ");
			for (final byte b : buf)
				System.out.print(Integer.toHexString(b & 0xff) + ' ');
			System.out.println();
		}
	}

	/**
	 * Czyta bajty z wejscia do momentu wykrycia zadanego znaku
	 * 
	 * @param znak
	 *            bajt oznaczajacy prompt
	 * @return true - jesli udalo sie odczytac prompt, false - jesli nie
	 * @throws CommunicationException 
	 */
	public synchronized boolean wait_for_prompt(final byte znak) throws CommunicationException {
		// Checks at most framelen + 1 bytes, as i runs from 0 to framelen, which fits the framelen
		// + 2 buffer; end of stream throws instead of returning false.
		int i = 0;
		final byte inbuffer[] = new byte[framelen+2];

		do {
			try {
				final int data; 
				if ((data=in.read()) > -1)
					inbuffer[i] = (byte)data;
				else
					throw new CommunicationException(CommunicationException.EX_TOO_FEW_BYTES_READED, Lang.get("frame_few_bytes_read"));
			} catch (final IOException e) {
				throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
			}
			if (inbuffer[i] == znak)
				{
				return true;
				}
		} while (i++ < framelen);
		
		return false;
	}

	/**
	 * Czyta stronę z monitorowanego portu, zaczynając od znacznika 0x55 0x02
	 * @throws CommunicationException 
	 */
	public synchronized void readPage() throws CommunicationException {
		int i = 2;
		bytes[0] = (byte) 0x55;
		bytes[1] = (byte) 0x02;
		// Bytes are dropped until the marker: a 0x02 counts only right after a 0x55, and repeated
		// 0x55 bytes keep waiting. After that every byte fills the buffer from index 2, so a
		// 14-byte buffer takes 12 bytes after the marker.
		boolean waslast = false, readflag = false;
		int b = 0;
		do {
			try {
				b = in.read();
				if (b == -1)
					throw new CommunicationException(CommunicationException.EX_TOO_FEW_BYTES_READED, Lang.get("frame_few_bytes"));
			} catch (final IOException e) {
				throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
			}

			if (readflag == false) {
				if (b == 0x55)
					waslast = true;
				else if (b == 0x02 && waslast)
					readflag = true;
				else
					waslast = false;
			} else {
				bytes[i++] = (byte) b;
			}

		} while (i < bytes.length);
		if (Main.isDebugFrames()) {
			System.out.println("FrameReader::readPage()");
			for (byte b2 : bytes)
				System.out.print(Integer.toHexString(b2 & 0xff) + ' ');
			System.out.println();
		}
	}

	/**
	 * Odczytuje znaki z strumienia dopoki nie skończą się lub nie zapełni
	 * sie bufor <code>bytes</code>
	 * @param max_tries - liczba prob odczytu bez danych
	 * @return Liczbe odczytanych bajtow
	 * @throws CommunicationException 
	 * */
	public synchronized int readAll(int max_tries) throws CommunicationException {
		int i = 0;
		int b = 0;
		// tries counts every empty read over the whole call and is not reset by data; once it
		// reaches max_tries the count so far is returned.
		int tries = 0;
		do {
			try {
				b = in.read();
			} catch (final IOException e) {
				throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
			}

			if (b != -1)
				bytes[i++] = (byte) b;
			else if (++tries >= max_tries)
				return i;
		} while (i < bytes.length);
		return i;

	}

	/**
	 * Dekoduje zawartosc tablicy danych
	 * 
	 * @throws CommunicationException
	 *             w przypadku bledu przy dekodowaniu
	 */
	public void decode() throws CommunicationException {
	
		// Expects the readPage layout: seed at 2..6 and coded bytes from 7 to framelen; the last
		// two decoded bytes are the CRC, low byte first, over the decoded bytes before them. With
		// framelen 14, 7 bytes are decoded into 5 data bytes at 7..11 plus the CRC. Only a
		// matching CRC writes the decoded bytes back; otherwise EX_CRC is thrown and bytes keeps
		// the coded data.
		final int len = framelen - 7;
		final byte seed[] = new byte[5];
		final byte[] dataToDecode = new byte[len];// dane do dekodowania i
		// sprawdzenia CRC
	
		seed[0] = bytes[2];
		seed[1] = bytes[3];
		seed[2] = bytes[4];
		seed[3] = bytes[5];
		seed[4] = bytes[6];
	
		for (int i = 0; i < len; i++) {
			dataToDecode[i] = bytes[i + 7];
		}
	
		if (Main.isDebugFrames()) {
			System.out.println("RECV To decode: ");
			for (final byte b : dataToDecode)
				System.out.print(Integer.toHexString(b & 0xff) + ' ');
			System.out.println();
		}
	
		int received_crc = 0b0;
		byte crc_data[] = new byte[framelen-9];
		final Coder codermachine = new Coder(len, dataToDecode, seed);
		codermachine.coding();
		received_crc |= (0xff & codermachine.getEncodedData()[1 + framelen - 9]) << 8; // starszy bajt crc
		received_crc |= 0xff & codermachine.getEncodedData()[0 + framelen - 9]; // mlodszy bajt crc
		for (int i = 0; i < len - 2; i++)
			crc_data[i] = codermachine.getEncodedData()[i];
	
		if (Main.isDebugFrames()) {
			System.out.println("RECV Encoded data: ");
			for (final byte b : codermachine.getEncodedData())
				System.out.print(Integer.toHexString(b & 0xff) + ' ');
			System.out.println();
	
			System.out.println("RECV CRC data: ");
			for (final byte b : crc_data)
				System.out.print(Integer.toHexString(b & 0xff) + ' ');
			System.out.println();
		}
	
		final CRC16 crc = new CRC16(crc_data, len - 2); //bez CRC
		crc.compute();
	
		if (Main.isDebugFrames()) {
			System.out.println("Computed CRC: "
					+ Integer.toHexString(crc.getCRC() & 0xffff));
			System.out.println("Received CRC: " + Integer.toHexString(received_crc & 0xffff)); 
	
		}
		if (received_crc == (crc.getCRC() & 0xffff)) {
			for (int i = 0; i < len; i++)
				bytes[i + 7] = codermachine.getEncodedData()[i];
		} else
			throw new CommunicationException(CommunicationException.EX_CRC,Lang.get("frame_bad_crc"));
	
	}

	/**
	 * Returns the buffer itself, not a copy.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	

}
