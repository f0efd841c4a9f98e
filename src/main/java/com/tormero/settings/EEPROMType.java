/*
 * Each constant fixes the page count, then the bytes per page, from which EEPROM sizes its image;
 * MASTER gives 512 × 256 bytes.
 */
package com.tormero.settings;

public enum EEPROMType {

	MASTER(512, 256),
	SLAVE(512, 128),
	PORTIERNIA(512, 256),
	LIST(512, 128),
	RFID(256,64),
	OPGSM(1, 12808),
	OPGSM_ALLCFG(15, 12808);

	private final int pages;
	private final int bytesPerPage;

	EEPROMType(int pages, int bytesPerPage) {
		this.pages = pages;
		this.bytesPerPage = bytesPerPage;
	}

	public int getPages() {
		return pages;
	}

	public int getBytesPerPage() {
		return bytesPerPage;
	}
}
