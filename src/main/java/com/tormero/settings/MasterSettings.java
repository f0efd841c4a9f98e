/*
 * Keeps one lazily created MasterSettings that holds the current work mode, a programming-mode
 * flag and in-memory service codes keyed by address, channel and extended address. Switching the
 * mode resets the flag and codes and calls Settings.clearInstances, then passes the mode to
 * WindowManager. refreshConnectedPanels opens a connection on the system-programming port,
 * broadcasts a test frame, waits, then refreshes hub info.
 */
package com.tormero.settings;

import com.tormero.connection.ConnectionManager;
import com.tormero.connection.Frame;
import com.tormero.exceptions.CommunicationException;
import com.tormero.main.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class MasterSettings
{
	private static MasterSettings instance = null;
	
	public boolean isTrybProgSyst;
	public int currentTryb;
	
	//Wszystkie niezbędne pola Ustawień, które powinny być trzymane w pamięci
	//przechowuj w tej klasie. Rozpisywanie settingsow dla kilku unifonów et cetera.
	
	//kody serwisowe
	public KodySerwisowe kodySerwisowe = new KodySerwisowe();
	
	private MasterSettings()
	{
	}
	
	/**
	 * Not synchronized; the first call creates the object and every later call returns it.
	 */
	public static MasterSettings getMasterInstance()
	{
		if(instance == null)
		{
			instance = new MasterSettings();
		}
		return instance;
	}
	
	public static Settings getSettingsInstance()
	{
		return Settings.getInstance();
	}
	
	public static Settings getMainSettingsInstance()
	{
		return Settings.getMainInstance();
	}
	
	/**
	 * WindowManager is told only after the settings and codes have been reset for the new mode.
	 */
	public void setTrybPracy(int tryb)
	{
		Settings.clearInstances();
		this.currentTryb = tryb;
		clearSettings(tryb);
		
		WindowManager.getInstance().setTrybPracy(tryb);
	}
	
	private void clearSettings(int tryb)
	{			
		isTrybProgSyst = false;
		Settings.clearInstances();
		Settings.getMainInstance().clearSettings(tryb);
		
		kodySerwisowe.clear();
	}
	
	public void refreshConnectedPanels() throws CommunicationException
	{
		ConnectionManager c = ConnectionManager.getInstance();
		c.createConnection(c.getPortSystemProgramming());
		c.getConnection().setRecvTimeout(200);
    	
    	c.sendOPHtest(Frame.OPH_ADDR_BROADCAST, Frame.OPH_EXT_ADDR_NONE);
    	// Gives panels 200 ms to answer the broadcast; an interrupt is swallowed and the refresh
    	// still runs.
    	try{Thread.sleep(200);}catch(InterruptedException ex){}
    	c.refreshHubInfos();
	}
	
	/**
	 * Zero-pads to four digits: 7 gives "0007", 42 gives "0042", 12345 stays "12345".
	 */
	public static String check_code_value(int kod)
	{
		if(kod <10) return ("000"+Integer.toString(kod));
		else if(kod <100) return ("00"+Integer.toString(kod));
		else if(kod <1000) return ("0"+Integer.toString(kod));
		return Integer.toString(kod);
	}
	
	public static class KodySerwisowe
	{
		public static class KodSerwisowy
		{
			public int adres;
			public int kanal;
			public byte ext_addr;
			
			public int kod;
			
			public KodSerwisowy()
			{
				
			}
			
			public KodSerwisowy(int adres, int kanal, byte ext_addr, int kod)
			{
				this.adres = adres;
				this.kanal = kanal;
				this.ext_addr = ext_addr;
				this.kod = kod;
			}
		}
		
		public boolean zapisz_do_pliku = false;
		
		private List<KodSerwisowy> kody = new ArrayList<KodSerwisowy>();
		
		public int getIlosc()
		{
			return kody.size();
		}
		
		/**
		 * Linear search on the three-part key; returns the first match's code, or null when none
		 * matches.
		 */
		public Integer getKod(int adres, int kanal, byte ext_addr)
		{
			for(int i=0; i<kody.size(); i++)
			{
				KodSerwisowy k = kody.get(i);
				if((k.adres == adres)&&(k.kanal == kanal)&&(k.ext_addr == ext_addr))
				{
					return k.kod;
				}
			}
			
			return null;
		}
		
		/**
		 * Hands out the backing list itself, so callers' changes alter the stored codes.
		 */
		public List<KodSerwisowy> getAll()
		{
			return kody;
		}
		
		/**
		 * Keeps the given list as the backing list without copying it.
		 */
		public void setAll(List<KodSerwisowy> kody)
		{
			this.kody = kody;
		}
		
		/**
		 * A null kod removes the matching entry, otherwise it updates or appends; returning right
		 * after removal stops the loop over the changed list.
		 */
		public void setKod(int adres, int kanal, byte ext_addr, Integer kod)
		{
			for(int i=0; i<kody.size(); i++)
			{
				KodSerwisowy k = kody.get(i);
				if((k.adres == adres)&&(k.kanal == kanal)&&(k.ext_addr == ext_addr))
				{
					if(kod != null)
					{
						k.kod = kod;
					}
					else
					{
						kody.remove(k);
					}
					return;
				}
			}
			
			if(kod != null)
			{
				kody.add(new KodSerwisowy(adres, kanal, ext_addr, kod));
			}
		}
		
		public void clear()
		{
			kody.clear();
		}
	}
}
