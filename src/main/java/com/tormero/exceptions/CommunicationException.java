package com.tormero.exceptions;

import com.tormero.main.Lang;

/**
 * Wyjątek zgłaszany dla błędów w komunikacji z urządzeniem.
 */
public class CommunicationException extends Exception
{
	/**
	 * Shares its serialVersionUID value with ReadWriteException; each class is serialised under
	 * its own name, so the values do not clash.
	 */
	private static final long serialVersionUID = 6589300590806400399L;


	/** Wyjątek nieokreślony */
	public static final int EX_UNKNOWN = 0x0000;

	/** Ramka z błędem CRC */
	public static final int EX_CRC = 0x0010;

	/** Przekroczona liczba prób wysłania ramki */
	public static final int EX_OVER_LIMIT_TRIES = 0x0011;

	/** Za mało odebranych danych */
	public static final int EX_TOO_FEW_BYTES_READED = 0x0005;

	/** Wyjątek nieokreślony dla operacji Input/Output urządzenia */
	public static final int EX_IO = 0x0009;

	/** Nie wykryto portu COM, do którego podłączone jest urządzenie */
	public static final int EX_PORT = 0x000A;

	/** Nieprawidłowe hasło */
	public static final int EX_ERROR_PASSWORD = 0x99;

	/** Błąd ramki danych */
	public static final int EX_ERROR_BADFRAME = 0x98;

	/** Błąd dostępu do urządzeń rozszerzających, brak wykrytego urządzenia */
	public static final int EX_ERROR_NO_EXT_OPH_ADDR = 0x97;

	/** Typ wyjątku lub nieokreślony */
	private int			type;

	/** Opis wyjątku */
	private String		msg;


	/**
	 * Type-only constructor: getMessage then returns an empty string, not null.
	 */
	public CommunicationException(int _type)
	{
		this.type = _type;
		this.msg = "";
	}

	/**
	 * A message-only exception is classed as EX_UNKNOWN.
	 */
	public CommunicationException(String _msg)
	{
		this.msg = _msg;
		this.type = EX_UNKNOWN;
	}

	public CommunicationException(int _type, String _msg)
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
		return this.msg;
	}

	@Override
	public String toString()
	{
		// Password and bad-frame errors are shown without the translated "exc_comm" prefix. Every
		// other type gets the prefix, which needs Lang to be initialised first.
		if (this.type == EX_ERROR_PASSWORD || this.type == EX_ERROR_BADFRAME)
		{
			return this.msg;
		}
		else
		{
			return Lang.get("exc_comm") + this.msg;
		}
	}


}
