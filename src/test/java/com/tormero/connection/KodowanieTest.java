/*
 * Checks the frame codec end to end: CRC16 checksums, the Coder transform, frames built by Frame
 * and responses parsed by FrameReader. Coder is symmetric: running it a second time with the same
 * five-byte seed restores the input. The tests use this to decode outgoing frames by slicing out
 * the header seed and the payload. They also use it to build incoming responses with odpowiedz, so
 * FrameReader reads a realistic byte stream. The OP-GSM test changes FrameReader's static response
 * length and resets it in finally so that later tests see the normal length.
 */
package com.tormero.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Kodowanie ramek: CRC16, Coder, Frame i FrameReader. */
public class KodowanieTest {

	@BeforeClass
	public static void jezyk() {
		Lang.initLang(Lang.Language.LANG_PL);
	}

	/**
	 * Only the first len bytes enter the sum, and compute() has to run before getCRC() returns the
	 * result.
	 */
	private static int crc(byte[] d, int len) {
		CRC16 c = new CRC16(d, len);
		c.compute();
		return c.getCRC();
	}

	@Test
	public void crc16ModbusLiczyTylkoPodanaDlugosc() {
		byte[] d = "123456789xyz".getBytes(StandardCharsets.US_ASCII);
		// Only the nine ASCII digits are summed, and 0x4B37 is the well-known CRC-16/MODBUS check
		// value for them; the trailing "xyz" would change the result if len were ignored.
		assertEquals(0x4B37, crc(d, 9));
	}

	@Test
	public void ramkaOdczytuNiesieZakodowanaStroneZCrc() throws Exception {
		Frame f = new Frame(Frame.FRAME_READ_EEPROM, Frame.ADRES_MA765);
		f.initRead((short) 429);
		byte[] b = f.getbytes();
		// A read frame is 12 bytes: the header ends at index 2, the seed sits at 3..7 and four
		// encoded payload bytes at 8..11.
		assertEquals(12, b.length);
		assertEquals(0x3C, b[2] & 0xFF);
		Coder dek = new Coder(4, Arrays.copyOfRange(b, 8, 12), Arrays.copyOfRange(b, 3, 8));
		dek.coding();
		byte[] dane = Arrays.copyOf(dek.getEncodedData(), 4);
		// The decoded payload is page 429 in big-endian order (0x01AD), followed by the two CRC
		// bytes of the frame.
		assertArrayEquals(new byte[] {0x01, (byte) 0xAD, (byte) 0xC1, (byte) 0x9D}, dane);
	}

	/**
	 * Builds a device response from the page followed by its CRC, low byte first, all encoded with
	 * seed. Three prefix bytes and the seed come before it, and the last three bytes of r stay
	 * zero. A 128-byte page gives r of 7 + 130 + 3 = 140 bytes.
	 */
	private static byte[] odpowiedz(byte[] strona, byte[] seed) {
		byte[] d = Arrays.copyOf(strona, strona.length + 2);
		int c = crc(strona, strona.length);
		d[strona.length] = (byte) c;
		d[strona.length + 1] = (byte) (c >> 8);
		Coder k = new Coder(d.length, d, seed);
		k.coding();
		byte[] r = new byte[7 + d.length + 3];
		r[0] = 0x33; //śmieci przed znacznikiem
		r[1] = 0x55;
		r[2] = 0x02;
		System.arraycopy(seed, 0, r, 3, 5);
		System.arraycopy(k.getEncodedData(), 0, r, 8, d.length);
		return r;
	}

	@Test
	public void czytnikRamekDekodujeStroneIOdrzucaZlyCrc() throws Exception {
		byte[] strona = new byte[128];
		for (int i = 0; i < strona.length; i++) strona[i] = (byte) (i * 7);
		byte[] seed = {1, 2, 3, 4, 5};
		byte[] r = odpowiedz(strona, seed);

		FrameReader fr = new FrameReader(Frame.ADRES_SL255, new ByteArrayInputStream(r));
		fr.readPage();
		fr.decode();
		// The page starts at index 7 of the reader's buffer but at index 8 of r, so the buffer
		// runs one byte behind r.
		assertArrayEquals(strona, Arrays.copyOfRange(fr.getBytes(), 7, 7 + 128));

		// Index 40 lies inside the encoded block (8..137), so flipping one bit there lets readPage
		// succeed but makes the CRC check in decode fail.
		r[40] ^= 0x10;
		FrameReader zly = new FrameReader(Frame.ADRES_SL255, new ByteArrayInputStream(r));
		zly.readPage();
		try {
			zly.decode();
			fail("zły CRC przyjęty");
		} catch (CommunicationException e) {
			assertEquals(16, e.getType());
		}

		// Cut to 50 bytes, the stream ends before a whole page arrives, so readPage itself throws.
		FrameReader krotki = new FrameReader(Frame.ADRES_SL255, new ByteArrayInputStream(Arrays.copyOf(r, 50)));
		try {
			krotki.readPage();
			fail("niepełna ramka przyjęta");
		} catch (CommunicationException e) {
			assertEquals(5, e.getType());
		}
	}

	@Test
	public void ramkaZapisuCrcObejmujeStroneIDane() throws Exception {
		byte[] strona = new byte[256];
		Arrays.fill(strona, (byte) 0x5A);
		Frame f = new Frame(Frame.FRAME_WRITE_EEPROM, Frame.ADRES_MA765);
		f.initWrite((short) 2, strona);
		byte[] b = f.getbytes();
		// 8 header bytes plus 260 payload bytes: two page bytes, 256 data bytes and a two-byte
		// CRC.
		assertEquals(268, b.length);
		Coder dek = new Coder(260, Arrays.copyOfRange(b, 8, 268), Arrays.copyOfRange(b, 3, 8));
		dek.coding();
		byte[] d = Arrays.copyOf(dek.getEncodedData(), 260);
		assertEquals(0, d[0]);
		assertEquals(2, d[1]);
		assertArrayEquals(strona, Arrays.copyOfRange(d, 2, 258));
		// The CRC covers the page number together with the data (the first 258 bytes) and is
		// stored low byte first.
		assertEquals(crc(d, 258), (d[258] & 0xFF) | ((d[259] & 0xFF) << 8));
	}

	@Test
	public void coderKodujeIDekodujeDaneDluzszeNiz132Bajty() {
		// 200 bytes puts the data past 132 bytes; decoding works on a copy of the encoded output
		// cut back to the input length.
		byte[] dane = new byte[200];
		for (int i = 0; i < dane.length; i++) dane[i] = (byte) (i * 3);
		byte[] seed = {9, 8, 7, 6, 5};
		Coder k = new Coder(dane.length, dane.clone(), seed);
		k.coding();
		Coder dek = new Coder(dane.length, Arrays.copyOf(k.getEncodedData(), dane.length), seed);
		dek.coding();
		assertArrayEquals(dane, Arrays.copyOf(dek.getEncodedData(), dane.length));
	}

	@Test
	public void odczytPoZapisieOPGSMPrzyjmujePelneEchoZPotwierdzeniem() throws Exception {
		// The reader is created for 64 * 200 = 12800 bytes, yet the whole 12816-byte echo ending
		// in '!' (0x21) is accepted, and readAfterWrite returns that last byte.
		byte[] echo = new byte[12816]; //echo ramki 12815 B + '!'
		echo[echo.length - 1] = 0x21;
		// The response length is static state shared by every reader, hence the reset in finally.
		FrameReader.clearResponselenOPGSM();
		try {
			assertEquals(0x21, new FrameReader(new ByteArrayInputStream(echo), 64 * 200).readAfterWrite());
		} finally {
			FrameReader.clearResponselen();
		}
	}

	@Test
	public void ramkiLogowOPHNiosaAdresRozszerzeniaPodCrc() throws Exception {
		short[] typy = {Frame.FRAMEOPH_LOGS_READ, Frame.FRAMEOPH_LOGS_DEL, Frame.FRAMEOPH_RESETS_CNT_READ, Frame.FRAMEOPH_RESETS_CNT_DEL};
		for (short typ : typy) {
			// For each of the four log frame types built with extension address 1: 10 bytes in
			// all, the address at index 5, the CRC of bytes 1..5 low byte first at 6..7, then CR
			// LF.
			byte[] b = new Frame(typ, (byte) 0, Frame.OPH_EXT_ADDR_1).getbytes();
			assertEquals(10, b.length);
			assertEquals(1, b[5]);
			int c = crc(Arrays.copyOfRange(b, 1, 6), 5);
			assertEquals(c, (b[6] & 0xFF) | ((b[7] & 0xFF) << 8));
			assertEquals(0x0D, b[8]);
			assertEquals(0x0A, b[9]);
		}
	}
}
