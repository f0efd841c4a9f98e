/*
 * Drives an RFID key reader through a Connection: startKeysInFly connects, waits 200 ms and sends
 * the start frame, readSingleKey requests one coded key record and decodes the reply, and
 * stopKeysInFly waits, sends the stop frame, drains leftover input and can drop the connection.
 */
package com.tormero.connection;

import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Main;

public class RFIDKeys { // komenduje czytnikiem kluczy
	
	private Connection connection; // aktualne połączenie
	
	public RFIDKeys(String port) {
		connection = new Connection(port);
	}

	public RFIDKeys(Connection connection) { 
		this.connection = connection;
	}
	
	/**
	 * Disconnect errors are ignored, and the field is null afterwards in every case.
	 */
	private void clearConnection() {
		try {
			if (connection != null) connection.disconnect();
		} catch (Exception e) {
		} finally {
			connection = null;
		}
	}	
 
	private void cleanupConnection() throws CommunicationException {
	
		// Length 100 only sets the chunk size used while draining.
		FrameReader fr = new FrameReader(connection.getInputStream(), 100);
		fr.dummy_read();
	}

	public void startKeysInFly(byte adres) throws CommunicationException
	{
		connection.connect();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Frame f = new Frame(Frame.FRAME_TRYB_CZYTNIKA_START, adres);
		connection.send(f);
	}
	
	public void stopKeysInFly(byte adres, boolean clear) throws CommunicationException {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		// The finally block lets clear take effect even when sending or draining fails.
		try {
			Frame  f = new Frame(Frame.FRAME_TRYB_CZYTNIKA_STOP, adres);
			connection.send(f);

			cleanupConnection();
		} finally {
			if (clear)
				clearConnection();
		}
	}
	
	public byte[] readSingleKey(byte adres, short num) throws CommunicationException
	{ 
		Frame f = new Frame(Frame.FRAME_TRYB_CZYTNIKA_READ_SINGLE_KEY, adres);
		f.initSingleRF(num);
		connection.send(f);
		
		// The reply is 14 bytes: marker, seed and 7 coded bytes; after decode the 5 key bytes sit
		// at 7..11. A short reply yields null, while other errors such as a CRC mismatch
		// propagate.
		byte[] ret = null;
		try {
			FrameReader fr = new FrameReader(connection.getInputStream(), 14);
			fr.readPage();
			fr.decode();
			byte[] buf = fr.getBytes();
			if(Main.isDebugFrames())
			{
				System.out.println("RFIDKeys::readSingleKey()");
				for(byte b : buf)
					System.out.print(Integer.toHexString(b&0xff) + ' ');
				System.out.println();
			}
			
			ret = new byte[5];
			for(int i=0; i<ret.length; i++)
				ret[i] = buf[7+i];
			
		}
		catch(CommunicationException e)
		{
			if(e.getType() == CommunicationException.EX_TOO_FEW_BYTES_READED)
				return null;
			throw e;
		}
		

		return ret;
	}
}
