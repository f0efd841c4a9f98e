/*
 * Keeps the per-unifon individual settings records in memory and moves them to and from three
 * EEPROM layouts. The master layout puts two records per page in 128-byte halves on pages 36 to
 * 418. The slave layout gives each unifon address its own page from 17 upward and covers one
 * address/channel pair at a time. The portiernia layout puts eight 32-byte short records on each
 * of the same pages. Each record is keyed by a packed byte (low 6 bits OPH4 address, top 2 bits
 * channel) plus a unifon address. Writers wipe the area first and then write records so that list
 * position equals slot number, and loaders rebuild the list from slot markers.
 */
package com.tormero.settings.master;

import com.tormero.exceptions.SettingsException;
import com.tormero.main.Lang;
import com.tormero.settings.EEPROM;
import com.tormero.settings.SettingsUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Owns the ordered record list; a record's position in it is the slot number used by setEEPROM and
 * setEEPROMportiernia, so deleting or reordering records moves where later records are written.
 */
public class UstawieniaIndywidualne {
  
  
  /**
   * getAll() hands out this same list, so changes made through it by callers change the stored
   * records directly.
   */
  List<UstIndywidualne> indywidual = new ArrayList<UstIndywidualne>();
  /**
   * Passed into every record created here so it can derive kod_otw; it may be null, as in
   * copyEEPROM, and then codes are left unchanged.
   */
  NumeryTablicOPH4 oph;
  
  
  
  /**
   * Packs the low 6 bits of adres with the channel in the top 2 bits, e.g. adres 0x05, kanal 2
   * gives 0x80|0x05 = 0x85; kanal values above 3 lose their high bits (kanal 4 becomes 0).
   */
  public static byte generateNrAdrOPH4(byte adres, byte kanal) {
    // ostatnie dwa bity to numer kanalu
    return (byte)(0xFF & ((adres & 0x3F)|(0xFF & (kanal << 6))) );
  }
  
  
  public UstawieniaIndywidualne(NumeryTablicOPH4 oph) {
    this.oph = oph;
  }
  
  
  public void setDefault() {
    indywidual.clear();
  }
  
  
  public List<UstIndywidualne> getAll() {
    return indywidual;
  }
  
  
  public List<UstIndywidualne> getForSlave() {
    // Address 1 on channel 0 packs to 0x01.
    return getAll(generateNrAdrOPH4((byte) 0x01, (byte) 0x00));
  }
  
  
  /**
   * Returns a new list of records whose packed byte matches exactly, so records of the same
   * address on other channels, duplicated or not, are left out.
   */
  public List<UstIndywidualne> getAll(byte kanAdrOph4) {
    List<UstIndywidualne> ret = new ArrayList<UstIndywidualne>();
    for(int i=0; i < indywidual.size(); i++) {
      if( get((short)i).getKanAdrOPH4() == kanAdrOph4 )
        ret.add( get((short)i) );
    }
    return ret;
  }
  
  
  public void setEEPROM(EEPROM ee, List<Integer> adresy) {
    // czyszczenie ustawien indywidualnych
    for(int i=36; i <= 418; i++) {
      // Pages 36 to 418 give 383 pages with two halves each, 766 slots; each page is wiped to 0xFF
      // and each half gets the 0x3F/0x00 marker pair that fromEEPROM treats as an empty slot.
      ee.fill_page((byte)0xFF, i);
      ee.set_byte((byte)0x3F, i, 0);
      ee.set_byte((byte)0x00, i, 1);
      ee.set_byte((byte)0x3F, i, 128);
      ee.set_byte((byte)0x00, i, 129);
    }

    // zapis ustawien indywidualnych
    for(int i=0; i < indywidual.size(); i++) {
      // The slot number is the list position i even when filtering, so records skipped by adresy
      // leave their slots in the cleared, empty state.
      if( adresy == null )
        indywidual.get(i).setEEPROM(ee, i);
      else {
        // getAdrOPH4 is in 0..63, so the widened int matches the Integer values in adresy without
        // sign problems.
        if( adresy.contains( (int)indywidual.get(i).getAdrOPH4() ) )
          indywidual.get(i).setEEPROM(ee, i);
      }//else
    }//for
  }
  
  
  /**
   * Rebuilds the list from the master layout; a half whose first byte is 0x3F or whose second byte
   * is 0 is taken as empty and skipped.
   */
  public void fromEEPROM(EEPROM ee) {
    indywidual.clear();
    int ustIndex = 0;
    byte kanadroph = 0;
    byte nrunif = 0;
    for(int i=36; i <= 418; i++) {
      // bajt 1 (0)
      kanadroph = ee.get_byte(i,0/*kan_adr_oph4*/);
      nrunif = ee.get_byte(i,1/*adres unifonu*/);
      if( kanadroph != 0x3F && nrunif != (byte)0x00 ) {
        // genDefault is false because fromEEPROM then overwrites every field, including the packed
        // byte and the duplicate bits.
        UstIndywidualne ust = new UstIndywidualne(oph, kanadroph, nrunif, false);
        ust.fromEEPROM(ee, ustIndex);
        indywidual.add(ust);
      }//if
      // The slot counter advances for empty halves too, so ustIndex 2k is offset 0 and 2k+1 offset
      // 128 of page 36+k, matching UstIndywidualne.setEEPROM.
      ustIndex++;
      // bajt 2 (128)
      kanadroph = ee.get_byte(i,128/*kan_adr_oph4*/);
      nrunif = ee.get_byte(i,129/*adres unifonu*/);
      if( kanadroph != 0x3F && nrunif != (byte)0x00 ) {
        UstIndywidualne ust = new UstIndywidualne(oph, kanadroph, nrunif, false);
        ust.fromEEPROM(ee, ustIndex);
        indywidual.add(ust);
      }//if
      ustIndex++;
    }//for
  }
  
  
  /**
   * Writes one address/channel pair's records into the slave layout, where the page is chosen by
   * unifon address alone.
   */
  public void setEEPROMslave(EEPROM ee, byte adres, byte kanal) {
    byte kanAdrOph4 = generateNrAdrOPH4(adres, kanal);

    // czyszczenie ustawien indywidualnych dla wskazanego uniflonu
    for(int i=0x00; i<=0xFF; i++) {
      // First resets all 256 unifon pages to defaults, with a kod_otw generated for this pair when
      // oph is set, so addresses without a record do not keep old data.
      new UstIndywidualne(oph, kanAdrOph4, (byte)i, true).setEEPROMslave(ee);
    }

    // zapis ustawien indywidualnych do unflonu slave
    for(int i=0; i < indywidual.size(); i++) {
      UstIndywidualne ui = get((short)i);
      // A record is written if it belongs to this pair or if it has the same address on another
      // channel and is duplicated onto kanal; when two chosen records share a unifon address, the
      // later one in the list wins the page.
      if( ui.getKanAdrOPH4() == kanAdrOph4 )
        ui.setEEPROMslave(ee);
      else if( ui.getAdrOPH4() == adres && ui.isDuplicated(kanal) )
        ui.setEEPROMslave(ee);
    }//for
    
  }
  
  
  /**
   * With is_one_channel false the whole list is replaced; otherwise only records with exactly this
   * packed byte are replaced and the rest stay.
   */
  public void fromEEPROMslave(EEPROM ee, byte kanAdrOph4, ZakresyUnifonow.ZakresUnif unif, boolean is_one_channel) throws SettingsException {
    if( !is_one_channel )
      indywidual.clear();
    else {
      // getAll returns a separate list, so deleting from indywidual does not disturb this loop's
      // indices.
      List<UstIndywidualne> lista = getAll(kanAdrOph4);
      for(int i=0; i<lista.size(); i++)
        delete(lista.get(i));
    }

    // Top two bits give the channel, e.g. 0x85 gives (0x80)>>6 = 2.
    byte kanal = (byte)( 0xFF & ((kanAdrOph4 & 0xC0)>>6) );
    // pobieranie ustawien individualnych z unifonu slave
    for(int i=0; i < 256; i++) {
      // Only unifon numbers that unif reports as used on this channel become records; add throws
      // once 765 records exist, leaving the list partly loaded after it was already cleared.
      if( !unif.isEmpty(i) ) {
        if( unif.getChannel(i) == kanal ) { // warunek gwarantuje ze tylko na danym kanale zbierane sa ustawienia
          // przypuszczalnie unifon z indywidualnymi ustawieniami, dodanie do pamieci master
          add(kanAdrOph4, (byte)i).fromEEPROMslave(ee);
        }//if
      }//if
    }//for
    
  }
  
  
  /**
   * Same page range as the master layout but with eight 32-byte slots per page, 3064 slots, each
   * receiving only the short record.
   */
  public void setEEPROMportiernia(EEPROM ee) {
    // czyszczenie ustawien indywidualnych
    for(int i=36; i <= 418; i++) {
      ee.fill_page((byte)0xFF, i);
      for(int j=0; j<8; j++) {
        // Each 32-byte slot gets the same 0x3F/0x00 empty marker pair at its offsets 0 and 1.
        ee.set_byte((byte)0x3F, i, j*32);
        ee.set_byte((byte)0x00, i, j*32+1);
      }//for
    }

    // zapis ustawien indywidualnych
    for(int i=0; i < indywidual.size(); i++)
      indywidual.get(i).setEEPROMportiernia(ee, i);
  }
  
  
  /**
   * Rebuilds the list from portiernia slots; records get only the six stored bytes, and since
   * genDefault is false every other field keeps its zero initial value.
   */
  public void fromEEPROMportiernia(EEPROM ee) {
    indywidual.clear();
    int ustIndex = 0;
    byte kanadroph = 0;
    byte nrunif = 0;
    for(int i=36; i <= 418; i++) {
      for(int j=0; j<8; j++) {
        kanadroph = ee.get_byte(i,j*32/*kan_adr_oph4*/);
        nrunif = ee.get_byte(i,j*32+1/*adres unifonu*/);
        if( kanadroph != 0x3F && nrunif != (byte)0x00 ) {
          UstIndywidualne ust = new UstIndywidualne(oph, kanadroph, nrunif, false);
          ust.fromEEPROMportiernia(ee, ustIndex);
          indywidual.add(ust);
        }//if
        // Counts every slot, empty or not, so ustIndex j on page i equals (i-36)*8+j as
        // setEEPROMportiernia computes it.
        ustIndex++;
      }//for
    }//for
  }
  
  
  /**
   * Rewrites target's master area so the records for one address/channel pair come from eeLista
   * and all other records come from targetLista; neither input list is modified.
   */
  public static void copyEEPROM(EEPROM ee, EEPROM target, int adres, int kanal, boolean isMaster, List<UstIndywidualne> eeLista, List<UstIndywidualne> targetLista) {
    List<UstIndywidualne> tmpList_target = new ArrayList<UstIndywidualne>();
    List<UstIndywidualne> tmpList_toDelete = new ArrayList<UstIndywidualne>();
    List<UstIndywidualne> tmpList_toSave = new ArrayList<UstIndywidualne>();
    // zbieranie informacji szczegolowych z eeprom
    for(UstIndywidualne ui:eeLista) {
      // Matching uses the owning channel only, so records duplicated onto kanal from another
      // channel are not taken.
      if( ui.getAdrOPH4() == (byte)adres && ui.getChannel() == (byte)kanal )
        tmpList_toSave.add(ui);
    }//for
    // usuniecie informacji szczegolowych z targetLista docelowej
    tmpList_target.addAll(targetLista);
    for(UstIndywidualne ui:tmpList_target) {
      if( ui.getAdrOPH4() == (byte)adres && ui.getChannel() == (byte)kanal )
        tmpList_toDelete.add(ui);
    }//for
    // After this the list holds target records of every other pair; they are appended after the
    // selected source records, so the source records take the lowest slots.
    tmpList_target.removeAll(tmpList_toDelete);
    // dodanie wczesniej zebranych informacji
    tmpList_toSave.addAll(tmpList_target);
    // czyszczenie ustawien indywidualnych (pusta lista czysci wszystkie strony)
    new UstawieniaIndywidualne(null).setEEPROM(target, null);
    // zapis do eeprom
    for(int i = 0; i < tmpList_toSave.size(); i++) {
      // An instance with no records only runs the clearing loop of setEEPROM, so the line above
      // wipes target before each merged record is written at its list position.
      tmpList_toSave.get(i).setEEPROM(target, i);
    }//for
  }
  
  
  /**
   * Recomputes each record's kod_otw from oph; records holding a null oph are left unchanged.
   */
  public void regenerateKodOtw() {
    for(int i=0; i<indywidual.size(); i++)
      indywidual.get(i).regenerateKodOtw();
  }
  
  
  /**
   * The short is widened to an int index into the list.
   */
  public UstIndywidualne get(short n) {
    return indywidual.get(n);
  }
  
  
  /**
   * Linear search returning the first record with this packed byte and unifon address, or null.
   */
  public UstIndywidualne getBy(byte kanAdrOph4, byte adrUnif) {
    for(int i=0; i<indywidual.size(); i++) {
      if( get((short)i).getKanAdrOPH4() == kanAdrOph4 ) {
        if( get((short)i).adres_unifonu == adrUnif )
          return get((short)i);
      }//if
    }//for
    return null;
  }
  
  
  /**
   * Tries channels 0 to 3 in that order, so if the same unifon address exists on several channels
   * of one address, the lowest channel's record is returned.
   */
  public UstIndywidualne getByUnif(byte adres, byte adrUnif) {
    byte ch0 = generateNrAdrOPH4(adres, (byte)0);
    byte ch1 = generateNrAdrOPH4(adres, (byte)1);
    byte ch2 = generateNrAdrOPH4(adres, (byte)2);
    byte ch3 = generateNrAdrOPH4(adres, (byte)3);
    
    UstIndywidualne tmp = getBy(ch0, adrUnif);
    if( tmp != null ) return tmp;
    tmp = getBy(ch1, adrUnif);
    if( tmp != null ) return tmp;
    tmp = getBy(ch2, adrUnif);
    if( tmp != null ) return tmp;
    tmp = getBy(ch3, adrUnif);
    if( tmp != null ) return tmp;
    
    return null;
  }
  
  
  /**
   * The short widens to int, so List.remove(int) is chosen and this removes by position, not by
   * value.
   */
  public void delete(short n) {
    indywidual.remove(n);
  }
  
  
  /**
   * Removes the first list element equal to u; UstIndywidualne does not override equals, so this
   * is by identity.
   */
  public void delete(UstIndywidualne u) {
    indywidual.remove(u);
  }
  
  
  public UstIndywidualne add(byte kanAdrOph4, byte adrUnif) throws SettingsException {
    // Caps the list at 765 records, which fit in the 766 master slots; the 766th call throws.
    if( indywidual.size() >= 765 ) {
      throw new SettingsException(SettingsException.EX_UI_OVER_MAX, Lang.get("master_ui_over_max"));
    }
    // dodanie obiektu
    UstIndywidualne u = new UstIndywidualne(oph, kanAdrOph4, adrUnif, true);
    indywidual.add(u);
    // przekazanie obiektu
    return u;
  }
  
  
  public int ilosc() {
    return indywidual.size();
  }
  
  
  /**
   * With duplicated false it counts records owned by this address/channel; with true it counts
   * same-address records from other channels duplicated onto kanal, the two groups setEEPROMslave
   * writes.
   */
  public int ilosc(byte adres, byte kanal, boolean duplicated) {
    byte kanAdrOph4 = generateNrAdrOPH4(adres, kanal);
    int ile = 0;
    for(int i=0; i<indywidual.size(); i++) {
      UstIndywidualne ui = get((short)i);
      // A record owned by this channel is counted only in the first branch even though
      // isDuplicated reports true for its own channel.
      if( ui.getKanAdrOPH4() == kanAdrOph4 ) {
        if( !duplicated )
          ile++;
      }//if
      else if( ui.getAdrOPH4() == adres && ui.isDuplicated(kanal) ) {
        if( duplicated )
          ile++;
      }//if
    }//for
    return ile;
  }
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  /**
   * One unifon's settings: packed address/channel byte, unifon address, timing bytes, seven flag
   * registers, an opening code, 20 RF key slots and the channels it is duplicated onto.
   */
  public static class UstIndywidualne {

    /**
     * Each RF key is 5 bytes, so 20 keys take 100 bytes in every layout that stores them; the flag
     * constants below are masks for setBit, clearBit and getBit with uo 0 to 2 for ui_con0 to
     * ui_con2.
     */
    public static final int MAX_ILOSC_RF = 20;
    
    // ui contol 0
    public static final byte ui_bit_ez_przy_odeb      = (byte)0x01; 
    public static final byte ui_bit_otw_mon_p         = (byte)0x02;
    public static final byte ui_is_opgsm              = (byte)0x04;
                                                        
    // ui_con1                                          
    public static final byte ui_bit_syg_nr_br         = (byte)0x01; 
    public static final byte ui_bit_podsl_br          = (byte)0x02;
    public static final byte ui_bit_u_jako_dzw        = (byte)0x04;
    public static final byte ui_bit_otw_unif_z        = (byte)0x08;
    public static final byte ui_bit_otw_klrf_z        = (byte)0x10;
    public static final byte ui_bit_otw_kod_z         = (byte)0x20;
    public static final byte ui_bit_potw_klrf_z       = (byte)0x40;
    public static final byte ui_bit_potw_kod_z        = (byte)0x80;
    // ui_con2                                          
    public static final byte ui_bit_potw_bkod_z       = (byte)0x01;
    public static final byte ui_bit_otw_unif_p        = (byte)0x02;
    public static final byte ui_bit_otw_klrf_p        = (byte)0x04;
    public static final byte ui_bit_otw_kod_p         = (byte)0x08;
    public static final byte ui_bit_potw_klrf_p       = (byte)0x10;
    public static final byte ui_bit_potw_kod_p        = (byte)0x20;
    public static final byte ui_bit_potw_bkod_p       = (byte)0x40;
    public static final byte ui_bit_wyl_unif          = (byte)0x80;
    // ze_con1
    public static final byte ze_bit_dzwonek           = (byte)0x01;
    /**
     * The ze_con1 to ze_con4 masks belong to register indexes uo 3 to 6.
     */
    public static final byte ze_bit_dzwonek_lok       = (byte)0x02;
    public static final byte ze_bit_syg_nr_br         = (byte)0x04;
    public static final byte ze_bit_gl_dzw            = (byte)0x08;
    public static final byte ze_bit_czas_dzw          = (byte)0x10;
    public static final byte ze_bit_czas_wej_ez       = (byte)0x20;
    public static final byte ze_bit_czas_dzw_odb      = (byte)0x40;
    public static final byte ze_bit_gl_rozm           = (byte)0x80;
    // ze_con2
    public static final byte ze_bit_podsl_br          = (byte)0x01; 
    public static final byte ze_bit_u_jako_dzw        = (byte)0x02;
    public static final byte ze_bit_otw_unif_z        = (byte)0x04;
    public static final byte ze_bit_otw_klrf_z        = (byte)0x08;
    public static final byte ze_bit_otw_kod_z         = (byte)0x10;
    public static final byte ze_bit_potw_klrf_z       = (byte)0x20;
    public static final byte ze_bit_potw_kod_z        = (byte)0x40;
    public static final byte ze_bit_potw_bkod_z       = (byte)0x80;
    // ze_con3
    public static final byte ze_bit_otw_unif_p        = (byte)0x01;
    public static final byte ze_bit_otw_klrf_p        = (byte)0x02;
    public static final byte ze_bit_otw_kod_p         = (byte)0x04;
    public static final byte ze_bit_potw_klrf_p       = (byte)0x08;
    public static final byte ze_bit_potw_kod_p        = (byte)0x10;
    public static final byte ze_bit_potw_bkod_p       = (byte)0x20;
    public static final byte ze_bit_kod_otw           = (byte)0x40;
    public static final byte ze_bit_klucze_rf         = (byte)0x80;
    // ze_con4
    public static final byte ze_bit_wyl_unif          = (byte)0x01;
    public static final byte ze_bit_nar_dzw           = (byte)0x02;
    public static final byte u1_bit_nar_dzw           = (byte)0x04;
    public static final byte ze_bit_czas_dzw_og       = (byte)0x08;
    public static final byte ze_bit_ez_przy_odeb      = (byte)0x10; 
    public static final byte ze_bit_otw_mon_p         = (byte)0x20;
    
    
    /**
     * Same packing as generateNrAdrOPH4; getAdrOPH4 and getChannel take it apart.
     */
    byte kan_adres_oph4; // numer tablicy adresacji
    public byte adres_unifonu;
    public byte dzwonek;
    public byte dzwonek_lok;
    public byte gl_dzw;
    public byte czas_dzw;
    public byte czas_wej_ez;
    public byte czas_dzw_odb;
    byte ui_con0;
    byte ui_con1;
    byte ui_con2;
    public short kod_otw;
    /**
     * Twenty 5-byte key slots; a slot is free when isRFempty reports it so.
     */
    byte[][] klucz_rf;
    byte ze_con1;
    byte ze_con2;
    byte ze_con3;
    byte ze_con4;
    /**
     * Bit n marks channel n (0..3); only its lowest byte is saved, at offset 117 of a master
     * record.
     */
    private BitSet duplicate = new BitSet(4);
    
    NumeryTablicOPH4 oph;
    
    
    // konstruktor
    public UstIndywidualne(NumeryTablicOPH4 oph, byte kanAdrOph4, byte adrUnif, boolean genDefault) {
      klucz_rf = new byte[MAX_ILOSC_RF][5];
      kan_adres_oph4 = kanAdrOph4;
      adres_unifonu = adrUnif;
      this.oph = oph;
      // kan_adres_oph4 must be set before this line because getChannel reads it to mark the
      // record's own channel.
      duplicate.set(getChannel()); //zapamietanie domyslnego parametru
      if( genDefault )
        setDefault();      
    }
    
  
    public void setDefault() {
      dzwonek = 2;
      dzwonek_lok = 3;
      gl_dzw = 3;
      czas_dzw = 15;
      czas_dzw_odb = 15;
      ui_con0 = (byte)0x02;
      czas_wej_ez = 3;
      // 0xF8 sets ui_con1 bits 0x08 to 0x80: otw_unif_z, otw_klrf_z, otw_kod_z, potw_klrf_z and
      // potw_kod_z.
      ui_con1 = (byte)0xF8;
      // 105 is 0x69, which sets ui_con2 bits potw_bkod_z, otw_kod_p, potw_kod_p and potw_bkod_p;
      // ui_con0 0x02 above is otw_mon_p.
      ui_con2 = 105;
      ze_con1 = 0;
      ze_con2 = 0;
      ze_con3 = 0;
      ze_con4 = 0;
      for(int i=0; i<klucz_rf.length; i++)
        deleteKluczRF(i);
      regenerateKodOtw();
    }
    
    
    /**
     * Derives a four-digit code from the number oph gives this address/channel and from the
     * unsigned unifon address.
     */
    public void regenerateKodOtw() {
      // jesli jeszcze nie zdefiniowano NumeryTablicOPH4, jest przekazywane jako null  
      if( oph == null ) return;
      
      long gen = oph.getNr(getAdrOPH4(), getChannel());
      long adr = (long)(adres_unifonu&0xFF);
        // Each byte of gen plus adr is squared and the sum taken mod 10000, e.g. gen 0x01020304
        // and adr 10 give 11²+12²+13²+14² = 630, which is 0..9999 for non-negative gen.
        long kod = (   
          ( ((gen>>24)+adr)*((gen>>24)+adr) )+   
        ( (((gen>>16)&255)+adr)*(((gen>>16)&255)+adr) )+   
          ( (((gen>>8)&255)+adr)*(((gen>>8)&255)+adr) )+   
            ( ((gen&255)+adr)*((gen&255)+adr) )
          )%10000;
        kod_otw = (short)kod;
    }
    
    
    /**
     * Only 0..9999 are accepted, the same range regenerateKodOtw yields.
     */
    public void setKodOtw(short val) throws SettingsException {
      if( val > 9999 || val < 0 )
        throw new SettingsException(SettingsException.EX_UI_KOD_OTW, Lang.get("master_ui_kod"));
      kod_otw = val;
    }
    
    
    public byte getAdrOPH4() {
      // Keeps the low 6 bits, e.g. 0x85 gives 0x05.
      return (byte)(0xFF & (kan_adres_oph4 & 0x3F));
    }
    
    
    public byte getChannel() {
      // The byte is sign-extended before masking, but & 0xC0 and >>6 still leave 0..3, e.g. 0xC1
      // gives 3.
      return (byte)( 0xFF & ((kan_adres_oph4 & 0xC0)>>6) );
    }
    
    
    /**
     * Only the packed byte changes; the duplicate bits are not moved to the new channel.
     */
    public void setAdresKanalOPH4(byte adres, byte kanal) {
      // ostatnie dwa bity to numer kanalu
      kan_adres_oph4 = (byte)( 0xFF & ( (adres & 0x3F)|(0xFF & (kanal << 6)) ) );
    }
    
    
    public byte getKanAdrOPH4() {
      return kan_adres_oph4;
    }
    
    
    /**
     * Returns a new 5-byte copy, so callers can change it without touching the stored key.
     */
    public byte[] getKluczRF(int pos) {
      byte[] rf = new byte[5];
      for(int i=0; i<5; i++)
        rf[i] = klucz_rf[pos][i];
      return rf;
    }
    
    
    public void deleteKluczRF(int pos) {
      for(int i=0; i<5; i++)
        klucz_rf[pos][i] = 0;
    }
    
    
    /**
     * Reads the first ten characters as five hex byte pairs, so the string must be bare hex
     * digits; a "0x" prefix such as getKluczRFasStr produces makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void deleteKluczRF(String klucz) {
      String[] hex = new String[5];
      for(int i=0; i<5; i++) {
        hex[i] = klucz.substring(i*2, i*2+2);
      }
      byte[] rf = new byte[5];
      for(int i=0; i<5; i++) {
        int tmp = Integer.valueOf(hex[i], 16);
        rf[i] = (byte)tmp;
      }
      deleteKluczRF(rf);
    }
    
    
    /**
     * The key must be present: getRFindex returns -1 otherwise, and clearing slot -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void deleteKluczRF(byte[] b) {
      deleteKluczRF(getRFindex(b));
    }
    
    
    /**
     * Returns "" for an empty slot; otherwise each byte is zero-padded to two lowercase digits,
     * e.g. {0x01,0xAB,0x05,0x10,0xFF} gives "0x01ab0510ff".
     */
    public String getKluczRFasStr(int pos) {
      byte[] key = getKluczRF(pos);
      if( key[0] == 0 && key[1] == 0 && key[2] == 0 && key[3] == 0 && key[4] == 0 )
        return "";
      
      String[] key_byte_str = new String[5];
      for(int i=0; i<5; i++) {
        key_byte_str[i] = Integer.toHexString(key[i]&0xFF);
        if( key_byte_str[i].length() == 1 )
          key_byte_str[i] = "0"+key_byte_str[i]; // dopelnienie zerami
      }//for
      
      return "0x"+key_byte_str[0]+key_byte_str[1]+key_byte_str[2]+key_byte_str[3]+key_byte_str[4];
    }
    
    
    public String getKluczRFdecStr(int pos) {
      byte[] key = getKluczRF(pos);
      if( key[0] == 0 && key[1] == 0 && key[2] == 0 && key[3] == 0 && key[4] == 0 )
        return "";
      // 3 0xFF pierwsze wychodalja poza zakres 4 bajtowej liczby
      long number = 0;
      // Builds an unsigned 32-bit value from key[1..4], ignoring key[0]; masking after each shift
      // drops sign extension, e.g. key[1..4] = 00 01 00 00 gives 65536, printed as "0000065536".
      number = key[1] << 24 & 0xFFFFFFFFL;
      number |= key[2] << 16 & 0xFFFFFF;
      number |= key[3] << 8 & 0xFFFF;
      number |= key[4] & 0xFF;

      DecimalFormat myFormatter = new DecimalFormat("0000000000");
      
      return myFormatter.format(number);
    }
    
    
    /**
     * Linear scan returning the first slot whose five bytes equal b[0..4], or -1.
     */
    public int getRFindex(byte[] b) {
      // poszukiwanie klucza RF z przekazanych bajtow
      for(int i=0; i<MAX_ILOSC_RF; i++) {
        byte[] key = getKluczRF(i);
        if( key[0] == b[0] && key[1] == b[1] && key[2] == b[2] && key[3] == b[3] && key[4] == b[4] )
          return i;
      }//for
      return -1;
    }
    
    
    /**
     * Copies only b[0..4], so b needs at least five elements.
     */
    public void setKluczRF(int pos, byte[] b) {
      for(int i=0; i<5; i++)
        klucz_rf[pos][i] = b[i];
    }
    
    
    /**
     * Uses the lowest free slot and throws after all 20 are in use; it does not look for an
     * existing copy, which keyRFexists answers separately.
     */
    public void addKluczRF(byte[] b) throws SettingsException {
      int pos = firstEmptyRF();
      if( pos == -1 )
        throw new SettingsException(SettingsException.EX_UI_RF_OVER_MAX, "Brak miejsca na dodanie nowego klucz RFID!");
      setKluczRF(pos, b);
    }
    
    
    public int firstEmptyRF() {
      // znajdywanie wolnego miejsca
      for(int i=0; i<MAX_ILOSC_RF; i++) {
        if( isRFempty(i) )
          return i;
      }//for
      return -1;
    }
    
    
    public boolean keyRFexists(byte[] b) {
      // poszukiwanie klucza RF z przekazanych bajtow
      for(int i=0; i<MAX_ILOSC_RF; i++) {
        byte[] key = getKluczRF(i);
        if( key[0] == b[0] && key[1] == b[1] && key[2] == b[2] && key[3] == b[3] && key[4] == b[4] )
          return true;
      }//for
      return false;
    }
    
    
    public boolean isRFempty(int pos) {
      for(int i=0; i<5; i++) {
        if( klucz_rf[pos][i] != 0 )
          return false;
      }//for
      return true;
    }
    
    
    /**
     * Copies of the used keys in slot order; iloscRF counts this list.
     */
    public List<byte[]> getAllRF() {
      List<byte[]> ret = new ArrayList<byte[]>();
      for(int i=0; i<klucz_rf.length; i++) {
        if( !isRFempty(i) )
          ret.add( getKluczRF(i) );
      }//for
      return ret;
    }
    
    
    public int iloscRF() {
      return getAllRF().size();
    }
    
    
    public void setBit(byte bit, byte uo, boolean isSet) {
      if( isSet )
        setBit(bit, uo);
      else
        clearBit(bit, uo);
    }

    
    /**
     * uo picks the register (0..2 ui_con0..2, 3..6 ze_con1..4); any other uo changes nothing.
     */
    public void setBit(byte bit, byte uo) {
      if( uo == 0 )
        ui_con0 = (byte)( 0xFF & (ui_con0 | bit) );
      if( uo == 1 )
        ui_con1 = (byte)( 0xFF & (ui_con1 | bit) );
      if( uo == 2 )
        ui_con2 = (byte)( 0xFF & (ui_con2 | bit) );
      if( uo == 3 )
        ze_con1 = (byte)( 0xFF & (ze_con1 | bit) );
      if( uo == 4 )
        ze_con2 = (byte)( 0xFF & (ze_con2 | bit) );
      if( uo == 5 )
        ze_con3 = (byte)( 0xFF & (ze_con3 | bit) );
      if( uo == 6 )
        ze_con4 = (byte)( 0xFF & (ze_con4 | bit) );
    }
    
    
    /**
     * 0xFF - bit is the inverse mask within 8 bits, e.g. 0x08 gives 0xF7; for 0x80, stored as byte
     * -128, it gives 0x17F, whose low byte 0x7F still clears only bit 7 after the cast.
     */
    public void clearBit(byte bit, byte uo) {
      if( uo == 0 )
        ui_con0 = (byte)( 0xFF & (ui_con0 & (0xFF - bit)) );
      if( uo == 1 )
        ui_con1 = (byte)( 0xFF & (ui_con1 & (0xFF - bit)) );
      if( uo == 2 )
        ui_con2 = (byte)( 0xFF & (ui_con2 & (0xFF - bit)) );
      if( uo == 3 )
        ze_con1 = (byte)( 0xFF & (ze_con1 & (0xFF - bit)) );
      if( uo == 4 )
        ze_con2 = (byte)( 0xFF & (ze_con2 & (0xFF - bit)) );
      if( uo == 5 )
        ze_con3 = (byte)( 0xFF & (ze_con3 & (0xFF - bit)) );
      if( uo == 6 )
        ze_con4 = (byte)( 0xFF & (ze_con4 & (0xFF - bit)) );
    }
    
    
    /**
     * Returns false for a uo outside 0..6.
     */
    public boolean getBit(byte bit, byte uo) {
      boolean ret = false;
      if( uo == 0 )
        ret = (ui_con0 & bit) != 0;
      if( uo == 1 )
        ret = (ui_con1 & bit) != 0;
      if( uo == 2 )
        ret = (ui_con2 & bit) != 0;
      if( uo == 3 )
        ret = (ze_con1 & bit) != 0;
      if( uo == 4 )
        ret = (ze_con2 & bit) != 0;
      if( uo == 5 )
        ret = (ze_con3 & bit) != 0;
      if( uo == 6 )
        ret = (ze_con4 & bit) != 0;

      return ret;
    }

    
    /**
     * Out-of-range channels are clamped to 0 or 3, and the record's own channel always reports
     * true even if its bit was cleared.
     */
    public boolean isDuplicated(int kanal) {
      if( kanal < 0 ) kanal = 0;
      if( kanal > 3 ) kanal = 3;
      if( kanal == getChannel() ) return true;
      return duplicate.get(kanal);
    }
    
    
    /**
     * Clamps like isDuplicated; clearing the own-channel bit does not change isDuplicated's answer
     * for that channel.
     */
    public void setDuplicated(int kanal, boolean b) {
      if( kanal < 0 ) kanal = 0;
      if( kanal > 3 ) kanal = 3;
      if( b )
        duplicate.set(kanal);
      else
        duplicate.clear(kanal);
    }
    
    
    /**
     * Record nrTab sits at page 36 + nrTab/2, offset 0 or 128, e.g. nrTab 5 gives page 38, offset
     * 128; the record uses offsets 0..117 of that half.
     */
    public void setEEPROM(EEPROM ee, int nrTab) {
      int page = 36 + (nrTab/2);
      int bajt = (nrTab%2 == 0)?0:128;
      
      ee.set_byte(kan_adres_oph4, page, bajt);
      ee.set_byte(adres_unifonu,  page, bajt+1);
      ee.set_byte(dzwonek,        page, bajt+2);
      ee.set_byte(dzwonek_lok,    page, bajt+3);
      ee.set_byte(gl_dzw,         page, bajt+4);
      ee.set_byte(czas_dzw,       page, bajt+5);
      ee.set_byte(czas_wej_ez,    page, bajt+6);
      ee.set_byte(czas_dzw_odb,   page, bajt+7);
      ee.set_byte(ui_con0,        page, bajt+8);
      ee.set_byte(ui_con1,        page, bajt+9);
      ee.set_byte(ui_con2,        page, bajt+10);
      ee.setShort(kod_otw,        page, bajt+11);
      // bajty 13-112 to przechowanie 20 kluczy RF
      for(int i=0; i<MAX_ILOSC_RF; i++) {
        for(int j=0; j<5; j++) {
          ee.set_byte(klucz_rf[i][j],
          page, bajt+13+i*5+j);
        }//for
      }//for
      ee.set_byte(ze_con1,        page, bajt+113);
      ee.set_byte(ze_con2,        page, bajt+114);
      ee.set_byte(ze_con3,        page, bajt+115);
      ee.set_byte(ze_con4,        page, bajt+116);
      // toByteArray returns an empty array for an empty BitSet, so that case writes 0 instead of
      // indexing element 0.
      ee.set_byte((byte)(duplicate.isEmpty() ? 0 : duplicate.toByteArray()[0]), page, bajt+117);
    }
    
    
    public void fromEEPROM(EEPROM ee, int nrTab) {
      int page = 36 + (nrTab/2);
      int bajt = (nrTab%2 == 0)?0:128;
      
      kan_adres_oph4 = ee.get_byte(page, bajt); 
      adres_unifonu  = ee.get_byte(page, bajt+1);
      dzwonek        = ee.get_byte(page, bajt+2);
      dzwonek_lok    = ee.get_byte(page, bajt+3);
      gl_dzw         = ee.get_byte(page, bajt+4);
      czas_dzw       = ee.get_byte(page, bajt+5);
      czas_wej_ez    = ee.get_byte(page, bajt+6);
      czas_dzw_odb   = ee.get_byte(page, bajt+7);
      ui_con0        = ee.get_byte(page, bajt+8);
      ui_con1        = ee.get_byte(page, bajt+9);
      ui_con2        = ee.get_byte(page, bajt+10);
      kod_otw        = ee.getShort(page, bajt+11);
      // bajty 13-112 to przechowanie 20 kluczy RF
      for(int i=0; i<MAX_ILOSC_RF; i++) {
        for(int j=0; j<5; j++) {
          klucz_rf[i][j] = ee.get_byte(page, bajt+13+i*5+j);
        }//for
      }//for
      ze_con1        = ee.get_byte(page, bajt+113);
      ze_con2        = ee.get_byte(page, bajt+114);
      ze_con3        = ee.get_byte(page, bajt+115);
      ze_con4        = ee.get_byte(page, bajt+116);
      // Restores the duplicate bits from the byte written at offset 117.
      duplicate = SettingsUtils.getBitSet( ee.get_byte(page, bajt+117) );
    }
    
    
    public void setEEPROMslave(EEPROM ee) {
      // The page comes from the unsigned unifon address, e.g. (byte)0xC8 = 200 gives page 217; the
      // packed byte and unifon address are not stored, so the field offsets sit two lower than in
      // the master layout.
      int page = 17 + (0xFF&adres_unifonu);
      
      ee.set_byte(dzwonek,        page, 0);
      ee.set_byte(dzwonek_lok,    page, 1);
      ee.set_byte(gl_dzw,         page, 2);
      ee.set_byte(czas_dzw,       page, 3);
      ee.set_byte(czas_wej_ez,    page, 4);
      ee.set_byte(czas_dzw_odb,   page, 5);
      ee.set_byte(ui_con0,        page, 6);
      ee.set_byte(ui_con1,        page, 7);
      ee.set_byte(ui_con2,        page, 8);
      ee.setShort(kod_otw,        page, 9);
      // bajty 11-110 to przechowanie 20 kluczy RF
      for(int i=0; i<MAX_ILOSC_RF; i++) {
        for(int j=0; j<5; j++) {
          ee.set_byte(klucz_rf[i][j], page, 11+i*5+j);
        }//for
      }//for
      ee.set_byte(ze_con1,        page, 111);
      ee.set_byte(ze_con2,        page, 112);
      ee.set_byte(ze_con3,        page, 113);
      ee.set_byte(ze_con4,        page, 114);
    }
    
    
    /**
     * Reads back what setEEPROMslave wrote; the packed byte, unifon address and duplicate bits
     * stay as they were set before the call.
     */
    public void fromEEPROMslave(EEPROM ee) {
      int page = 17 + (0xFF&adres_unifonu);
      
      dzwonek        = ee.get_byte(page, 0);
      dzwonek_lok    = ee.get_byte(page, 1);
      gl_dzw         = ee.get_byte(page, 2);
      czas_dzw       = ee.get_byte(page, 3);
      czas_wej_ez    = ee.get_byte(page, 4);
      czas_dzw_odb   = ee.get_byte(page, 5);
      ui_con0        = ee.get_byte(page, 6);
      ui_con1        = ee.get_byte(page, 7);
      ui_con2        = ee.get_byte(page, 8);
      kod_otw        = ee.getShort(page, 9);
      // bajty 11-110 to przechowanie 20 kluczy RF
      for(int i=0; i<MAX_ILOSC_RF; i++) {
        for(int j=0; j<5; j++) {
          klucz_rf[i][j] = ee.get_byte(page, 11+i*5+j);
        }//for
      }//for
      ze_con1        = ee.get_byte(page, 111);
      ze_con2        = ee.get_byte(page, 112);
      ze_con3        = ee.get_byte(page, 113);
      ze_con4        = ee.get_byte(page, 114);
    }
    
    
    public void setEEPROMportiernia(EEPROM ee, int nrTab) {
      final int PER_PAGE = 8;
      int page = 36 + (nrTab/PER_PAGE);
      // Eight 32-byte slots per page, e.g. nrTab 10 gives page 37, offset 64; only six bytes of
      // the slot are used.
      int bajt = (nrTab%PER_PAGE * 32);  // *32 to licza bajtow szczegolowych danych
      
      ee.set_byte(kan_adres_oph4, page, bajt);
      ee.set_byte(adres_unifonu,  page, bajt+1);
      ee.set_byte(dzwonek,        page, bajt+2);
      ee.set_byte(gl_dzw,         page, bajt+3);
      ee.set_byte(czas_dzw,       page, bajt+4);
      ee.set_byte(czas_dzw_odb,   page, bajt+5);
    }
    
    
    /**
     * Reads only the six bytes that setEEPROMportiernia writes; other fields are not touched.
     */
    public void fromEEPROMportiernia(EEPROM ee, int nrTab) {
      final int PER_PAGE = 8;
      int page = 36 + (nrTab/PER_PAGE);
      int bajt = (nrTab%PER_PAGE * 32);    // *32 to licza bajtow szczegolowych danych
      
      kan_adres_oph4= ee.get_byte(page, bajt); 
      adres_unifonu = ee.get_byte(page, bajt+1);
      dzwonek       = ee.get_byte(page, bajt+2);
      gl_dzw        = ee.get_byte(page, bajt+3);
      czas_dzw      = ee.get_byte(page, bajt+4);
      czas_dzw_odb  = ee.get_byte(page, bajt+5);
    }
      
  }//class UstIndywidualne
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  

}//class UstawieniaIndywidualne
