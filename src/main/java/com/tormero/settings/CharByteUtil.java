/*
 * Converts text to and from fixed-length byte fields, mapping eighteen non-ASCII characters to
 * bytes 0x80–0x91 and padding with 0x03, and sums per-character pixel widths from static tables.
 * Each mapped character's byte, read unsigned, equals its width-table code in PlAsciiToIndex
 * (128–145), so encoding and width lookup share one numbering.
 */
package com.tormero.settings;

import com.tormero.main.Lang;

import java.util.HashMap;
import java.util.Map;

public class CharByteUtil {
	/**
	 * Keys here are exactly the characters charToByte maps, and isCharValid checks membership in
	 * this map.
	 */
	private static final Map<Character, Integer> PlAsciiToIndex = new HashMap<Character, Integer>() {
		private static final long serialVersionUID = -8875109669834723816L;
		{
			put((char)0x0104,128);
			put((char)0x0105,129);
			put((char)0x0106,130);
			put((char)0x0107,131);
			put((char)0x0118,132);
			put((char)0x0119,133);
			put((char)0x0141,134);
			put((char)0x0142,135);
			put((char)0x0143,136);
			put((char)0x0144,137);
			put((char)0x00D3,138);
			put((char)0x00F3,139);
			put((char)0x015A,140);
			put((char)0x015B,141);
			put((char)0x0179,142);
			put((char)0x017A,143);
			put((char)0x017B,144);
			put((char)0x017C,145);
		}
	};
	/**
	 * Entry 0 is for code 32, so 'A' (65) reads entry 33 and code 145 reads entry 113.
	 */
	private final static byte[] char_widths = {
		3,3,6,9,8,14,9,3,5,5,7,8,3,5,
		3,6,8,7,8,8,8,8,8,8,8,8,3,3,
		9,8,9,7,10,9,8,8,9,7,6,8,9,5,
		6,8,7,11,8,9,8,9,9,8,7,8,8,12,
		8,7,7,5,6,5,9,9,4,7,8,6,8,7,
		6,8,8,3,4,7,3,11,8,8,8,8,5,6,
		6,8,7,11,7,7,6,7,3,7,10,10,9,7,
		8,6,7,7,7,5,8,8,9,8,8,6,7,6,
		7,6
	};	
	
	private final static byte[] char_widths_font_1 = {
		3,3,7,13,10,19,12,3,6,6,9,10,5,6,
		3,8,10,7,10,10,11,10,10,10,10,10,3,5,
		11,11,11,9,15,12,11,11,12,10,9,12,12,7,
		8,11,9,14,12,12,11,12,12,10,11,12,11,16,
		11,11,10,6,8,6,11,11,4,10,10,8,10,10,
		7,10,10,3,6,10,3,15,10,10,10,10,7,8,			
		7,10,9,14,10,9,9,10,3,10,13,12,13,10,		
		11,8,10,10,9,5,12,10,12,10,10,8,10,9,
		10,9
	};
	
	private final static byte[] char_widths_font_2 = {
		3,3,6,9,8,14,9,3,5,5,7,8,3,5,
		3,6,8,7,8,8,8,8,8,8,8,8,3,3,
		9,8,9,7,10,9,8,8,9,7,6,8,9,5,
		6,8,7,11,8,9,8,9,9,8,7,8,8,12,
		8,7,7,5,6,5,9,9,4,7,8,6,8,7,
		6,8,8,3,4,7,3,11,8,8,8,8,5,6,
		6,8,7,11,7,7,6,7,3,7,10,10,9,7,
		8,6,7,7,7,5,8,8,9,8,8,6,7,6,
		7,6,10,13
	};
	
	public CharByteUtil(){

	}	

	/**
	 * Mapped characters become -128..-111, and any other char keeps only its low eight bits, so
	 * 'A' gives 0x41.
	 */
	public byte charToByte(char chr)
	{
		byte retVal = 0;
		switch(chr){
			case 0x0104: retVal = -128; break;
			case 0x0105: retVal = -127; break;
			case 0x0106: retVal = -126; break;
			case 0x0107: retVal = -125; break;
			case 0x0118: retVal = -124; break;
			case 0x0119: retVal = -123; break;
			case 0x0141: retVal = -122; break;
			case 0x0142: retVal = -121; break;
			case 0x0143: retVal = -120; break;
			case 0x0144: retVal = -119; break;
			case 0x00D3: retVal = -118; break;
			case 0x00F3: retVal = -117; break;
			case 0x015A: retVal = -116; break;
			case 0x015B: retVal = -115; break;
			case 0x0179: retVal = -114; break;
			case 0x017A: retVal = -113; break;
			case 0x017B: retVal = -112; break;
			case 0x017C: retVal = -111; break;
			default:retVal = (byte)chr;
		}
		return retVal;		
	}
	
	/**
	 * Masking with 0xFF reads the byte unsigned, so 0x80..0x91 give the mapped characters and
	 * every other byte becomes the char of that code.
	 */
	public char byteToChar(byte chr)
	{
		char retVal = 0;
		switch(chr & 0xFF){
			case 0x80: retVal = (char)0x0104; break;
			case 0x81: retVal = (char)0x0105; break;
			case 0x82: retVal = (char)0x0106; break;
			case 0x83: retVal = (char)0x0107; break;
			case 0x84: retVal = (char)0x0118; break;
			case 0x85: retVal = (char)0x0119; break;
			case 0x86: retVal = (char)0x0141; break;
			case 0x87: retVal = (char)0x0142; break;
			case 0x88: retVal = (char)0x0143; break;
			case 0x89: retVal = (char)0x0144; break;
			case 0x8A: retVal = (char)0x00D3; break;
			case 0x8B: retVal = (char)0x00F3; break;
			case 0x8C: retVal = (char)0x015A; break;
			case 0x8D: retVal = (char)0x015B; break;
			case 0x8E: retVal = (char)0x0179; break;
			case 0x8F: retVal = (char)0x017A; break;
			case 0x90: retVal = (char)0x017B; break;
			case 0x91: retVal = (char)0x017C; break;
			default:retVal = (char)(chr&0xFF);
		}
		return retVal;	
	}	

	/**
	 * Always returns MAX_ARRAY_LEN bytes: longer text is cut, and the rest (all of it for null) is
	 * 0x03, so "AB" with length 4 gives 41 42 03 03.
	 */
	public byte[] stringToByteArray(String str, int MAX_ARRAY_LEN ){
		byte[] byteArray = new byte[MAX_ARRAY_LEN];
		byte dflt_char = 0x03;
		for(int i=0;i<MAX_ARRAY_LEN; i++){
			if( null!=str && str.toCharArray().length>i )
				byteArray[i]=charToByte(str.toCharArray()[i]);
			else
				byteArray[i]=dflt_char;
		}
		return byteArray;
	}
	
	/**
	 * Compares banner_type with the strings Lang.get returns for two keys; any other value gives
	 * null, and a null banner_type throws NullPointerException.
	 */
	public byte[] get_font(String banner_type) {
		if( banner_type.equals(Lang.get("jedna_linia")) ) {
			return get_widths_font1();
		} else if (banner_type.equals(Lang.get("dwie_linie"))) {
			return get_widths_font2();
		}
		return null;
	}
	
	/**
	 * Stops at the first 0x03, so 41 42 03 43 yields "AB"; the substring drops the unfilled tail
	 * of tmpC.
	 */
	public String byteArrayToString(byte[] name){
		byte dflt_char = 0x03;
		char[] tmpC = new char[name.length];
		// without a terminator the whole array is text
		int stringLastChar = name.length;
		for(int i=0;i<name.length; i++){
			char singleChar = byteToChar(name[i]);
			if(dflt_char == singleChar) {
				stringLastChar=i; 
				break;
			}
			tmpC[i] = singleChar;
		}
		return new String(tmpC).substring(0, stringLastChar);
	}
	
	
	/**
	 * Codes 32..127 and the mapped codes 128..145 both index the default table after subtracting
	 * 32.
	 */
	public int getCharWidth(char chr) {
		int index=0;
		int char_width=0;
		if(chr<=127&&chr>=32) {
			index=chr;
		} else if(isCharValid(chr)) {
			index = PlAsciiToIndex.get(chr);
		} else return 0;	//znak spoza tablic szerokości (np. tabulator) nie zajmuje pikseli
		char_width=char_widths[index-32];
		return char_width;
	}
	
	/**
	 * The supplied table needs at least 114 entries so that code 145 stays in range.
	 */
	public int getCharWidth(char chr, byte[] char_widths) {
		int index=0;
		int char_width=0;
		if(chr<=127&&chr>=32) {
			index=chr;
		} else if(isCharValid(chr)) {
			index = PlAsciiToIndex.get(chr);
		} else return 0;	//znak spoza tablic szerokości (np. tabulator) nie zajmuje pikseli
		char_width=char_widths[index-32];
		return char_width;
	}
	
	
	/**
	 * Sums getCharWidth over the text; empty text gives 0, and unknown characters add nothing.
	 */
	public int getPixelsCount(String text) {
		int pixCount=0;
		for(int i=0;i<text.length();i++) {
			pixCount+=getCharWidth(text.charAt(i));
		}
		return pixCount;
	}
	
	public int getPixelsCount(String text, byte[] char_widths) {
		int pixCount=0;
		for(int i=0;i<text.length();i++) {
			pixCount+=getCharWidth(text.charAt(i), char_widths);
		}
		return pixCount;
	}
	
	/**
	 * True only for the eighteen mapped characters, and false for plain ASCII.
	 */
	public boolean isCharValid(char chr) {
		boolean isValid=false;
		if(null==PlAsciiToIndex.get(chr)) {
			isValid=false;
		}else {
			isValid=true;
		}
		return isValid;
	}	
	
	/**
	 * Returns the static array itself, so writing into it changes the widths that every later
	 * lookup sees.
	 */
	public byte[] get_widths_font1() {
		return char_widths_font_1;
	}
	
	public byte[] get_widths_font2() {
		return char_widths_font_2;
	}
}
