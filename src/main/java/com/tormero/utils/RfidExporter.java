/*
 * Collects groups of 5-byte RFID keys and writes them as text. Each group is either named or
 * numbered by a unit number, and is registered in creation order through createNode. save writes
 * each group as a header line "##name##" or "##NNN##", then all its keys on one line.
 */
package com.tormero.utils;

import com.tormero.settings.master.UstawieniaIndywidualne.UstIndywidualne;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RfidExporter {
	private final String filename;
	private final List<RfKeysToExport> toExport;
	
	
	public RfidExporter(String filename) {
		toExport = new ArrayList<RfKeysToExport>();
		this.filename = filename;
	}
	
	
	/**
	 * The returned node is the stored one, so keys set on it afterwards are what save writes.
	 */
	public RfKeysToExport createNode(String name, int ilosc) {
		RfKeysToExport nowy = new RfKeysToExport(name, ilosc);
		toExport.add(nowy);
		
		return nowy;
	}
	public RfKeysToExport createNode(int nrUnif) {
		RfKeysToExport nowy = new RfKeysToExport(nrUnif);
		toExport.add(nowy);
		
		return nowy;
	}
	
	
	/**
	 * FileOutputStream replaces any existing file; writeBytes keeps only the low 8 bits of each
	 * char.
	 */
	public void save() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(filename));

		try {
			for(RfKeysToExport rf : toExport) {
				out.writeBytes(rf.buildString());
			}
		} finally {
			out.close();
		}
	}
	
	
	public class RfKeysToExport {
		private static final int KEY_LEN = 5;
		private byte[][] keys;
		private final int nrUnif;
		private final String name;
		
		RfKeysToExport(int nrUnif) {
			// Unit-number nodes always hold MAX_ILOSC_RF keys, all zero until set.
			keys = new byte[UstIndywidualne.MAX_ILOSC_RF][KEY_LEN];
			this.nrUnif = nrUnif;
			name = null;
		}
		
		RfKeysToExport(String name, int ilosc) {
			nrUnif = 0;
			this.name = name;
			keys = new byte[ilosc][KEY_LEN];
		}
		
		/**
		 * A null b zeroes the slot; otherwise b needs at least KEY_LEN bytes and pos must be
		 * inside the array.
		 */
		public void setKey(byte[] b, int pos) {
			if(b != null) {
				for(int i=0; i<KEY_LEN; i++) {
					keys[pos][i] = b[i];
				}
			} else {
				for(int i=0; i<KEY_LEN; i++) {
					keys[pos][i] = 0;
				}
			}
		}
		
		/**
		 * Example: "0x0A1B2C3D4E" yields the bytes 0A, 1B, 2C, 3D, 4E; a string shorter than 12
		 * characters, or a non-hex pair, throws.
		 */
		public void setKeyFromStr(String klucz, int pos) {
			if(klucz == null) {
				setKey(null, pos);
				return;
			}
			
			String[] hex = new String[KEY_LEN];
			
			// skip the leading "0x" prefix
			for(int i=1; i<6; i++) {
				hex[i-1] = klucz.substring(i*2,i*2+2);
			}
			
			byte[] rf = new byte[KEY_LEN];
			for(int i=0; i<KEY_LEN; i++) {
				int tmp = Integer.valueOf(hex[i], 16);
				rf[i] = (byte) tmp;
			}
			
			setKey(rf, pos);
		}
		
		boolean isName() {
			return (name != null);
		}
		
		String getName() {
			return name;
		}
		
		int getNrUnif() {
			return nrUnif;
		}
		
		String buildString() {
			StringBuilder toFile = new StringBuilder();
			String unifStr;
			toFile.append("##");
			
			if(isName()) {
				toFile.append(name);
			} else {
				// Pads to three digits: 7 becomes "007", 42 becomes "042", and 123 stays as it is.
				if(Integer.toString(nrUnif).length() == 1) {
					unifStr = "00"+Integer.toString(nrUnif);
				} else if(Integer.toString(nrUnif).length() == 2){
					unifStr = "0"+Integer.toString(nrUnif);
				} else {
					unifStr = Integer.toString(nrUnif);
				}
				toFile.append(unifStr);
			}
			toFile.append("##");
			toFile.append("\r\n");
			
			
			// Each key prints as "0x" plus ten lowercase hex digits, so byte -1 gives "ff" and 10
			// gives "0a". Keys are comma-separated and the line ends with CRLF; a node with no
			// keys yields only its header line.
			for(int i=0; i<keys.length; i++) {
				String[] keyStr = new String[KEY_LEN];
				for(int n=0; n<KEY_LEN; n++) {
					keyStr[n] = Integer.toHexString(keys[i][n] & 0xFF);
					if(keyStr[n].length() == 1)
						keyStr[n] = "0"+keyStr[n];
				}
				toFile.append("0x");
				for(int n=0; n<KEY_LEN; n++) {
					toFile.append(keyStr[n]);
				}
				if(i == keys.length-1) {
					toFile.append("\r\n");
				} else {
					toFile.append(',');
				}
			}
			
			return toFile.toString();
			
		}
	}
}
