/*
 * Encrypts or decrypts a byte buffer in place with an XOR keystream drawn from a 40-bit shift
 * register seeded by five bytes. Each call to coding draws one key byte from klucz per data byte,
 * XORs the two, then moves the result into encodeddata and zeroes the source. Because XOR undoes
 * itself, running coding again with the same starting seed restores the input. The register keeps
 * advancing across calls, so the order of calls decides the key.
 */
package com.tormero.connection;

public class Coder {
	private int length;
    private byte [] datatoencode;
    private byte [] encodeddata;
    /**
     * Holds the live register state. The constructor copies the caller's seed into this array, so
     * the caller's array is not advanced; getSeed returns this array, which has moved on after
     * each coding call.
     */
    private byte ziarno[] = new byte[5];

    public Coder(int length,byte[] datatoencode,byte[] ziarno)
    {
    	this.datatoencode = datatoencode;
    	// encodeddata is never shorter than datatoencode: at least 132 bytes, or max(260, input
    	// length) for longer input. So length only has to fit datatoencode.
    	if(datatoencode.length > 4 + 128)
    		encodeddata = new byte[Math.max(4 + 256, datatoencode.length)];
    	else 
    		encodeddata = new byte[4 + 128];
        this.length = length;
        for (int i = 0; i < 5; i++)
        	this.ziarno[i] = ziarno[i];
    }

    /**
     * Clocks the register 8 times and collects bit 0 of ziarno[0] on each step. The first bit
     * taken ends up in bit 7 of the result.
     */
    private byte klucz()
    {
        byte wynik = 0;
        byte nowy_bit = 0;
        for (byte i =0; i < 8; i++) //petla wykonywana 8 razy dla podanego ziarna
        {
            wynik <<= 1; //przesuniecie w lewo zeby zrobic miejsce na nowa wartosc na najmlodszym bicie
            wynik |= ziarno[0] & 1; //doldanie najmlodszego bitu z ziarna1        
            // Moves bit 5 of bytes 0 and 3, bit 4 of bytes 1 and 4, and bit 3 of byte 2 to
            // position 7 and XORs them, giving the feedback bit as 0x80 or 0.
            nowy_bit = (byte)((ziarno[0] << 2 & 0x80) ^
                       (ziarno[1] << 3 & 0x80) ^
                       (ziarno[2] << 4 & 0x80) ^
                       (ziarno[3] << 2 & 0x80) ^
                       (ziarno[4] << 3 & 0x80)); //dochodzi nowy bit
            // Shifts the five bytes right as one 40-bit value. The mask 0x7F drops the sign bits
            // that >>> drags in after a byte is widened to int, and the next byte's bit 0 fills
            // bit 7; the feedback bit enters at the top of ziarno[4].
            ziarno[0] = (byte)((ziarno[0] >>> 1 & 0x7F) | (ziarno[1] << 7));
            ziarno[1] = (byte)((ziarno[1] >>> 1 & 0x7F) | (ziarno[2] << 7));
            ziarno[2] = (byte)((ziarno[2] >>> 1 & 0x7F) | (ziarno[3] << 7));
            ziarno[3] = (byte)((ziarno[3] >>> 1 & 0x7F) | (ziarno[4] << 7));
            ziarno[4] = (byte)((ziarno[4] >>> 1 & 0x7F) | (nowy_bit));
        }
        return (byte)(wynik & 0xFF);
    }
    
    /**
     * Processes only the first length bytes. Afterwards getEncodedData holds the result, and those
     * bytes of getDataToEncode are zero.
     */
    public void coding()
    {
        for (int i=0; i < length;i++)
        {
            datatoencode[i] = (byte)(0xFF & (datatoencode[i] ^ klucz()));
            encodeddata[i] = 0;
        }
        for (int i=0; i<length;i++)
        {
            encodeddata[i]=datatoencode[i];
            datatoencode[i]=0;
        }
    }
    
    public byte[] getDataToEncode() {
		return datatoencode;
	}

	/**
	 * Copies only length bytes into the existing buffer, so the argument must hold at least length
	 * bytes.
	 */
	public void setDataToEncode(byte[] datatoencode) {
		for(int i=0; i < length; i++)
			this.datatoencode[i] = datatoencode[i];
	}

    public byte[] getEncodedData() {
		return encodeddata;
	}

    public int getLength() {
		return length;
	}

	public byte[] getSeed() {
		return ziarno;
	}
}
