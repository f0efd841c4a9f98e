package com.tormero.exceptions;

import com.tormero.main.Lang;

/**
 * Wyjątek zgłaszany dla błędów odczytu/zapisu z/do pliku.
 */
public class ReadWriteException extends Exception
{
	private static final long serialVersionUID = 6589300590806400399L;


	/** Wyjątek nieokreślony */
	public static final int EX_UNKNOWN = 0x0000;

	/** Nieokreślony błąd odczytu */
	public static final int EX_UNKNOWN_READ = 0x0010;

	/** Błąd I/O odczytu */
	public static final int EX_READ_IO = 0x0011;

	/** Błąd parsowania pliku */
	public static final int EX_READ_PARSE = 0x0012;

	/** Brak uprawnień do odczytu pliku */
	public static final int EX_READ_PERMISSIONS = 0x0013;

	/** Nie znaleziono pliku */
	public static final int EX_READ_FILENOTFOUND = 0x0014;

	/** Nieokreślony błąd zapisu */
	public static final int EX_UNKNOWN_WRITE = 0x0020;

	/** Błąd I/O zapisu */
	public static final int EX_WRITE_IO = 0x0021;

	/** Brak uprawnień do zapisu pliku */
	public static final int EX_WRITE_PERMISSIONS = 0x0022;

	/** Typ wyjątku lub nieokreślony */
	private int			type;

	/** Opis wyjątku */
	private String		msg;


	/**
	 * Type-only constructor: the message is an empty string, so toString yields just the prefix.
	 */
	public ReadWriteException(int _type)
	{
		this.type = _type;
		this.msg = "";
	}

	/**
	 * A message-only exception is classed as EX_UNKNOWN.
	 */
	public ReadWriteException(String _msg)
	{
		this.msg = _msg;
		this.type = EX_UNKNOWN;
	}

	public ReadWriteException(int _type, String _msg)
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
		// Always prefixes the translated "exc_readwrite" text. Lang.initLang must have run, or
		// Lang.get fails on the unloaded bundle.
		return Lang.get("exc_readwrite") + this.msg;
	}


}
