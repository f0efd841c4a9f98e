package com.tormero.connection;

/**
 * Suma kontrolna CRC-16/MODBUS (wielomian odwrócony 0xA001, wartość początkowa 0xFFFF).
 * Liczona z pierwszych <code>len</code> bajtów tablicy; wynik 0..65535, wysyłany młodszym bajtem najpierw.
 */
public class CRC16 {
	private final byte[] data;
	private final int len;
	private int crc;

	public CRC16(byte[] data, int len) {
		this.data = data;
		this.len = len;
	}

	public void compute() {
		crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0)
					crc = (crc >> 1) ^ 0xA001;
				else
					crc >>= 1;
			}
		}
	}

	public int getCRC() {
		return crc;
	}
}
