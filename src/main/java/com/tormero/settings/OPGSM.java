/*
 * Holds the settings of fifteen GSM modules addressed 1 to 15, each with 255 configuration slots
 * of up to three phone numbers, a PIN and a few mode and timing bytes. OPGSM builds and clears
 * every module and forwards EEPROM writes and reads, passing the array index as the page, so
 * module address n uses page n-1. Within a page a module lays its fields out in a fixed sequence,
 * and setEEPROM and fromEEPROM walk that sequence identically, so any change to the layout must be
 * made in both. Text is kept as zero-terminated bytes, one per character.
 */
package com.tormero.settings;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.settings.master.UstawieniaOgolne;

/**
 * Klasa opisuj¹ca ustawienia grupy OPGSM (moduly gsm od 1 do 15, sterowane adresem w opgm)
 * Ka¿dy modu³ gsm posiada w³asne okno konfiguracji w programie
 */

public class OPGSM {
	private OPGSMmodule[] gsmModule;
		
	public OPGSM(UstawieniaOgolne ustOgolne) {
		this.gsmModule=new OPGSMmodule[15];
		for(int i=0;i<gsmModule.length;i++){
			gsmModule[i]=new OPGSMmodule(ustOgolne);
		}
		clear();
	}
	
	public void clear(){
		for(int i=0;i<gsmModule.length;i++){
			gsmModule[i].clear();
		}
	}
	
	/**
	 * Addresses run 1 to 15 and map to indexes 0 to 14; address 0 or 16 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public OPGSMmodule getModule(int adres){
		return gsmModule[adres-1];
	}
	
	public void setEEPROM(EEPROM ee){
		for(int i=0;i<gsmModule.length;i++)
			gsmModule[i].setEEPROM(ee,i);
	}
	
	public void fromEEPROM(EEPROM ee){
		for(int i=0;i<gsmModule.length;i++)
			gsmModule[i].fromEEPROM(ee,i);
	}
	
	//***********************************************************************
	//************************* Obiekt OPGSMmodul ***************************
	//***********************************************************************
	public static class OPGSMmodule {
		private final UstawieniaOgolne ustOgolne;
		public OPGSMcfg[] gsmCfg;
		public byte[] pinCode;
		public byte[] future1;
		public byte tryb_pracy;
		public byte czas_dzw_tel;
		private byte elfon_czas_dzw;
		
		/**
		 * ustOgolne must be assigned before clear(), because clear() reads its ringing time.
		 */
		public OPGSMmodule(UstawieniaOgolne uo){
			this.ustOgolne=uo;
			this.gsmCfg=new OPGSMcfg[255];
			this.pinCode=new byte[5];
			this.future1=new byte[50];
			for(int i=0;i<gsmCfg.length;i++)
				gsmCfg[i]=new OPGSMcfg();
			clear();
		}
		
		public void clear(){
			for(int i=0;i<pinCode.length;i++)
				pinCode[i]=0;
			for(int i=0;i<gsmCfg.length;i++)
				gsmCfg[i].clear();
			for(int i=0;i<future1.length;i++)
				future1[i]=0;
			tryb_pracy=1;
			czas_dzw_tel=(byte)10;//10*100ms=1s
			//takie wartosci, by go³a konfiguracja GSM wiedzia³a co i jak sie dzwoni
			elfon_czas_dzw=ustOgolne.czas_dzwonienia;
		}
		
		/**
		 * Gives slot i the value i+1, so slots are numbered 1 to 255; slot 255 is stored as the
		 * signed byte -1.
		 */
		public void setUnifNumbers(){
			for(int i=0;i<gsmCfg.length;i++){
				gsmCfg[i].nrUnif=(byte)(i+1);
			}
		}
		
		public OPGSMcfg getCfg(int nr){
			return gsmCfg[nr-1];
		}
		
		/**
		 * Reads up to the first zero byte or all 5 bytes, so bytes '1','2','3','4',0 give "1234".
		 */
		public String getPinCode(){
			String s=new String("");
			for(int i=0;i<pinCode.length;i++){
				if(pinCode[i]==0)
					break;
				s+=(char)pinCode[i];
			}
			return s;
		}
		
		/**
		 * Both checks run before pinCode is touched, so a rejected PIN leaves the old one intact;
		 * at most 4 digits are accepted, so byte 4 always stays zero as a terminator, and an empty
		 * string clears the PIN.
		 */
		public void setPinCode(String pin) throws SettingsException{
			if(pin.length()>4)
				throw new SettingsException(SettingsException.EX_GSM_PIN_LENGTH,Lang.get("opgsm_pin_len"));
			char[] ch=pin.toCharArray();
			for(int i=0;i<ch.length;i++)
				if(Character.isDigit(ch[i])==false)
					throw new SettingsException(SettingsException.EX_GSM_PIN_NAN,Lang.get("opgsm_pin_nan"));
			for(int i=0;i<pinCode.length;i++)
				pinCode[i]=0;
			for(int i=0;i<pin.length();i++)
				pinCode[i]=(byte)pin.charAt(i);
		}
		
		public void setEEPROM(EEPROM ee){
			setEEPROM(ee,0x00);
		}
		
		public void setEEPROM(EEPROM ee,int page){
			// Slot numbers and the ringing time are refreshed on every write, so values set
			// earlier in nrUnif are overwritten.
			setUnifNumbers();
			elfon_czas_dzw=ustOgolne.czas_dzwonienia;
			int bajt=0;
			// Offsets: PIN at 0 to 4, then 50 bytes per slot (48 number bytes, nrUnif, reserved),
			// so slots end at 5+255*50=12755, future1 fills 12755 to 12804, and the last three
			// bytes sit at 12805 to 12807.
			for(int i=0;i<5;i++){
				ee.set_byte(pinCode[i],page,bajt);bajt++;
			}
			for(int i=0;i<gsmCfg.length;i++){
				for(int a=0;a<3;a++)
					for(int b=0;b<16;b++){
						ee.set_byte(gsmCfg[i].nrTel[a][b],page,bajt);bajt++;
					}
				ee.set_byte(gsmCfg[i].nrUnif,page,bajt);
				ee.set_byte(gsmCfg[i].reserved,page,bajt+1);bajt+=2;
			}
			for(int i=0;i<future1.length;i++){
				ee.set_byte(future1[i],page,bajt);bajt++;
			}
			ee.set_byte(tryb_pracy,page,bajt);
			ee.set_byte(czas_dzw_tel,page,bajt+1);
			ee.set_byte(elfon_czas_dzw,page,bajt+2);bajt+=3;
		}
		
		public void fromEEPROM(EEPROM ee){
			fromEEPROM(ee,0x00);
		}
		
		/**
		 * Mirrors setEEPROM offset for offset; it does not call setUnifNumbers, so nrUnif keeps
		 * the stored values.
		 */
		public void fromEEPROM(EEPROM ee,int page){
			int bajt=0;
			for(int i=0;i<5;i++){
				pinCode[i]=ee.get_byte(page, bajt);bajt++;
			}
			for(int i=0;i<gsmCfg.length;i++){
				for(int a=0;a<3;a++)
					for(int b=0;b<16;b++){
						gsmCfg[i].nrTel[a][b]=ee.get_byte(page, bajt);bajt++;
					}
				gsmCfg[i].nrUnif=ee.get_byte(page, bajt);
				gsmCfg[i].reserved=ee.get_byte(page, bajt+1);
				bajt+=2;
			}
			for(int i=0;i<future1.length;i++){
				future1[i]=ee.get_byte(page, bajt);bajt++;
			}
			tryb_pracy=ee.get_byte(page, bajt);
			czas_dzw_tel=ee.get_byte(page, bajt+1);
			elfon_czas_dzw=ee.get_byte(page, bajt+2);
			bajt+=3;
		}
	}
	//***********************************************************************
	//************************* Obiekt OPGSMcfg *****************************
	//***********************************************************************	
	public static class OPGSMcfg {
		/**
		 * Three numbers of 16 bytes each; setNr allows 15 characters so a zero terminator always
		 * remains.
		 */
		public byte[][] nrTel;
		//max 3 numery
		public byte nrUnif;
		/*Nr_unif definiuje rodzaj modulu:
		255 lub 0 - modul z menu (standardowy, domyslny)
		1 - modul CID Masterula (yellow-smart)
		...
		brak modul¹w na razie
		...
		*/
		public byte reserved;
		
		public OPGSMcfg(){
			this.nrTel=new byte[3][16];
			clear();
		}
		
		public void clear(){
			for(int i=0;i<3;i++)
				for(int j=0;j<16;j++)
					this.nrTel[i][j]=0;
			this.nrUnif=0;
			this.reserved=0;	
		}
		
		/**
		 * The index is clamped to 0 to 2, so for example index 5 reads the third number.
		 */
		public String getNr(int index){
			if(index<0) index=0;
			if(index>2) index=2;
			String s=new String("");
			for(int i=0;i<nrTel[index].length;i++){
				if(nrTel[index][i]==0) break;
				s+=(char)nrTel[index][i];
			}
			return s;
		}
		
		/**
		 * The length is checked before clearing, so a too-long number keeps the previous one; each
		 * char is cast to byte, keeping only its low 8 bits.
		 */
		public void setNr(String nr,int index) throws SettingsException{	
			if(index<0) index=0;
			if(index>2) index=2;
			if(nr.length()>15)
				throw new SettingsException(SettingsException.EX_GSM_NR_LENGTH,Lang.get("opgsm_nr_len"));
			for(int i=0;i<nrTel[index].length;i++)
				nrTel[index][i]=0;
			for(int i=0;i<nr.length();i++){
				nrTel[index][i]=(byte)nr.charAt(i);
			}
		}
		
		/**
		 * Only the first byte of each number is tested, since a zero there makes getNr return an
		 * empty string.
		 */
		public boolean isEmpty(){
			for(int i=0;i<nrTel.length;i++)
				if(nrTel[i][0]!=0)
					return false;
			return true;
		}
	}
}
