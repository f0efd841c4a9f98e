package com.tormero.exceptions;

import com.tormero.main.Lang;

/**
 * Wyjątek zgłaszany dla błędów parametrów ustawień.
 */
public class SettingsException extends Exception
{
	private static final long serialVersionUID = -3006761619744034649L;


	/** Wyjątek nieokreślony */
	public static final int EX_UNKNOWN = 0x0000;

	/** Inne błędy OGÓLNE */
	public static final int EX_OGOLNE_UNKNOWN			= 0x0010;
	/** Wielkosć pola KOD OGÓLNY */
	public static final int EX_OGOLNE_KOD_OGOLNY		= 0x0011;
	/** Niedozwolone wartości pola CZASY ROZMÓW */
	public static final int EX_OGOLNE_CZASY_ROZMOW		= 0x0012;
	/** Pole SLOT NR PRZEKAŹNIKA MAKRA poza zakresem */
	public static final int EX_OGOLNE_SL_NR_PRZEK		= 0x0013;
	/** Zerowa liczba przycisków w grupie OPJ4 */
	public static final int EX_OGOLNE_PRZYCISKI_OPJ4	= 0x0014;
	/** Nieokreślony błąd w polu CZASY OTW */
	public static final int EX_OGOLNE_CZASY_OTW			= 0x0015;
	/** Nieokreślony błąd w polu NR DOD */
	public static final int EX_OGOLNE_NR_DOD			= 0x0016;
	/** Zbyt duża liczba pilotó w klucz RF, limit wyczerpany */
	public static final int EX_OGOLNE_RF_OVER_MAX		= 0x0017;


	/** Nieokreślony błąd ABC */
	public static final int EX_ABC_UNKNOWN				= 0x0020;
	/** Nieokreślony błąd dodawania nowego numeru ABC */
	public static final int EX_ABC_ADDING				= 0x0021;
	/** Zbyt dużo numerów ABC */
	public static final int EX_ABC_OVER_MAX				= 0x0022;
	/** Zbyt dużo numerów podstawowych dla jednej grupy */
	public static final int EX_ABC_OVER_MAX_SINGLE_NUMBER	= 0x0023;
	/** Numer juz był przypisany i edytowany w zakładce NUMERY ROZMAITE lub PROGRAMOWALNE */
	public static final int EX_ABC_ALREADY_USED			= 0x0024;
	/** Ustawiono typ numeru, który nie jest obsługiwany */
	public static final int EX_ABC_NOT_SUPPORTED		= 0x0025;


	/** Nieokreślony błąd panelu UI */
	public static final int EX_UI_UNKNOWN				= 0x0030;
	/** Zbyt dużo numerów UI */
	public static final int EX_UI_OVER_MAX				= 0x0031;
	/** Pole numećrowe zawiera coś innego niż cyfry 0..9 */
	public static final int EX_UI_NOT_NUMBER			= 0x0032;
	/** Blędny NUMER KOD OTWARCIA */
	public static final int EX_UI_KOD_OTW				= 0x0033;
	/** Blędne wartości pola CZASY ROZMÓW */
	public static final int EX_UI_CZASY_ROZMOW			= 0x0034;
	/** Limit wiadomości do wysłania przekroczony */
	public static final int EX_UI_OVER_255				= 0x0035;
	/** Zbyt dużo pilotów do nauki, limit wyczerpany */
	public static final int EX_UI_RF_OVER_MAX			= 0x0036;


	/** Nieokreślony błąd tablicy OPH4 */
	public static final int EX_TABOPH4_UNKNOWN			= 0x0040;
	/** Niepoprawny adres w tablicy 8x OPH4 */
	public static final int EX_TABOPH4_ADDR				= 0x0041;


	/** Nieokreślony błąd listy logicznej */
	public static final int EX_LL_UNKNOWN				= 0x0050;
	/** Zbyt dużo linii listy logicznej */
	public static final int EX_LL_OVER_MAX				= 0x0051;

	/** Zbyt dużo linii w kluczu RF */
	public static final int EX_RF_OVER_MAX				= 0x0060;
	/** Błędy wartości klucza w pliku */
	public static final int EX_RF_BAD_KEY_IN_FILE		= 0x0061;

	/** Wielkość PIN'u poza dopuszczalnym zakresem */
	public static final int EX_GSM_PIN_LENGTH			= 0x0070;
	/** Wpisano nie-cyfre do pola PIN */
	public static final int EX_GSM_PIN_NAN				= 0x0071;
	/** Nieprawidłowa liczba znaków w polu numeru do komunikacji */
	public static final int EX_GSM_NR_LENGTH			= 0x0072;


	/** Importowany parametr DOZW - ustawiono wszystkie grupy */
	public static final int EX_IMPORT_SL_MA				= 0x0080;

	/** Typ wyjątku lub nieokreślony */
	private int			type;

	/** Opis wyjątku */
	private String		msg;


	/**
	 * Type codes are grouped by the upper hex digit. 0x1x is general, 0x2x ABC, 0x3x UI, 0x4x
	 * OPH4, 0x5x logical list, 0x6x RF, 0x7x GSM and 0x80 import. The value is stored as given and
	 * is not checked against these constants.
	 */
	public SettingsException(int _type)
	{
		this.type = _type;
		this.msg = "";
	}

	/**
	 * A message-only exception is classed as EX_UNKNOWN, which no group uses.
	 */
	public SettingsException(String _msg)
	{
		this.msg = _msg;
		this.type = EX_UNKNOWN;
	}

	public SettingsException(int _type, String _msg)
	{
		this.type = _type;
		this.msg = _msg;
	}


	/**
	 * Typ wyjątku.
	 * @return - typ wyjątku (patrz stałe).
	 */
	public int getType()
	{
		return this.type;
	}

	/**
	 * Opis wyjątku.
	 * @return Opis wyjątku.
	 */
	@Override
	public String getMessage()
	{
		// Empty string for exceptions built from a type alone.
		return this.msg;
	}

	@Override
	public String toString()
	{
		// An EX_IMPORT_SL_MA message is shown bare, without the "exc_settings" prefix that every
		// other type gets. The prefixed branch needs the language bundle loaded.
		if (this.type == EX_IMPORT_SL_MA)
			return this.msg;
		else
			return Lang.get("exc_settings") + this.msg;
	}


}
