/*
 * Drives one serial link to a device through the RXTX gnu.io API. Call connect first, which opens
 * the port at 38400 8N1 with no flow control and a 2000 ms receive timeout, and then use the send
 * and read methods on the streams it sets up. Frames go out as raw bytes. The address used for
 * writing the control program to flash is written in 200-byte chunks with echo draining and
 * progress reporting. Replies are parsed by FrameReader instances built per call over the same
 * input stream.
 */
package com.tormero.connection;

import com.tormero.exceptions.CommunicationException;
import com.tormero.main.Lang;
import com.tormero.main.Main;
import com.tormero.main.WindowManager;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Connection{
	public static final int
		TIMEOUT_NORMAL = 2000,
		TIMEOUT_PROGSYST_TEST = 200;
				
	/**
	 * The last and second-to-last bytes of the most recent frame longer than 2 bytes. Both stay 0
	 * until such a frame is sent.
	 */
	private byte lastOut1, lastOut2;
	private String portName;
	private SerialPort port;
	private int baudRate = 38400;
	
	private InputStream in;
	private OutputStream out;
	
	public Connection(String portName) {
		this.portName = portName;
	}
	
	public String getPortName() {
		return portName;
	}
	
	public void connect() throws CommunicationException {
		if(portName == null){
			throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_name"));
		}
		
		int tries = 0,
			MAX_TRIES = 3;
		// At most three attempts are made: after failures on tries 1 and 2 the loop continues, and
		// on try 3 the exception is rethrown. A success leaves through the break.
		while(tries <= MAX_TRIES){ // ogranicza liczbe powtorzen do 3
			tries++;
			try{
				doConnect();
			} catch(CommunicationException e) {
				// Releases a half-opened port before the next attempt, so the retry does not find
				// the port owned by this process.
				disconnect();
				if(tries < MAX_TRIES)
					continue;
				throw e;
			}
			break;
		}
	}
	
	private void doConnect() throws CommunicationException {
        CommPortIdentifier portId;
        
        try {
            portId = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException e) {
            throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_brak"));
        }

        if (portId != null) {
        	// Fails at once if another owner holds the port, instead of waiting inside open.
        	if(portId.isCurrentlyOwned())
        		throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_use"));
        	
        	CommPort cPort;
        	try{
        		// Waits up to TIMEOUT_NORMAL (2000 ms) for the port to become free before
        		// PortInUseException.
        		cPort = portId.open(getClass().getName(), TIMEOUT_NORMAL);
        	} catch(PortInUseException e) {
        		throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_use"));
        	}                       
            if(cPort instanceof SerialPort) {
                port = (SerialPort)cPort;
            } else {
                // Closes the opened non-serial port so it is not left owned.
                cPort.close();
                throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_not_serial"));
            }
        } else {            
            throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_brak"));
        }

        try {
        	/*family: gnu.io.SerialPort.FLOW_CONTROL_*
				  gnu.io.SerialPort.PARITY_*
				  gnu.io.SerialPort.DATABITS_*
				  gnu.io.SerialPort.STOPBITS_*
			
				enum FlowControlMode: 
         				FLOWCONTROL_NONE = 0x0
         				FLOWCONTROL_RTSCTS_IN = 0x1
         				FLOWCONTROL_RTSCTS_OUT = 0x2
         				FLOWCONTROL_XONXOFF_IN = 0x4
         				FLOWCONTROL_XONXOFF_OUT = 0x8
         	*/
            port.setSerialPortParams(baudRate, 
            						 SerialPort.DATABITS_8,
            						 SerialPort.STOPBITS_1,
            						 SerialPort.PARITY_NONE);
            
            port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            
            // maksymalny czas odbioru, poza tym czasem przerywa czytanie
            port.enableReceiveTimeout(TIMEOUT_NORMAL);
        } catch (UnsupportedCommOperationException e) {
            throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_bad_operation"));
        }
        port.notifyOnDataAvailable(true);
        try {
            in = port.getInputStream();
            out = port.getOutputStream();
        } catch (IOException e){
        	throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
        }
    }

	public void disconnect(){
		try{
			// Any failure here, including null streams when connecting failed early, is only
			// logged, so the port itself is still closed.
			in.close();
			out.close();
		} catch(Exception e) {
			Main.debug("Blad zamykania we/wy dla portu szeregowego!");
		}
		if(port != null)
			port.close();
		port = null;
	}
	
	public void send(Frame f) throws CommunicationException {		
		byte[] buffer = f.getbytes();
		int BUF_LEN = 200;
		
		// Frames of 1 or 2 bytes leave the stored last bytes unchanged.
		if(buffer.length > 2) {
			lastOut1 = buffer[buffer.length - 1];
			lastOut2 = buffer[buffer.length - 2];
		}
        if(Main.isDebugFrames()){
        	System.out.println("Frame (encoded): [ len = " + buffer.length + " ]");
        	for(byte b : buffer)
                System.out.print(Integer.toHexString(b & 0xFF) + ' ');
            System.out.println();
        }
		// adres -52: zapis programu sterujacego do flasha modulu
		if(f.getAdres() != Frame.ADRES_OPGSM) {
			try{
				out.write(buffer);
				out.flush();
			} catch(IOException e){
				throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
			}
		} else {
			// wysylanie programu sterujacego wysylamy 200 bajtow
			byte[] buf = new byte[BUF_LEN];
			byte[] odb_buf = new byte[BUF_LEN];
			boolean czysc = true; // czysc_buforY
			// Ceiling division for the number of chunks: 450 bytes give 450/200 = 2 plus 1 for the
			// 50-byte rest, so chunks of 200, 200 and 50 are sent.
			int ilosc_ramek = buffer.length / BUF_LEN;
			if(buffer.length % BUF_LEN > 0) ilosc_ramek++;
			for(int i = 0; i < ilosc_ramek; i++)
			{
				int pozostalo_znakow = buffer.length - i * BUF_LEN;
				int dlugosc_ramki = BUF_LEN;
				if(pozostalo_znakow < BUF_LEN) dlugosc_ramki = pozostalo_znakow;
	
				for(int j = 0; j < dlugosc_ramki; j++)
					buf[j] = buffer[i * BUF_LEN + j];
				try{
					out.write(buf, 0, dlugosc_ramki);
					Thread.sleep(20);
					// Reads back up to the chunk length and discards it, after a 20 ms pause. Once
					// a read returns 0 or less, reading stops for all remaining chunks.
					if(czysc)
					{
						int len = in.read(odb_buf, 0, dlugosc_ramki);
						if(len <= 0) czysc = false;
					}
					// Reports i*100/chunks before each next chunk, e.g. 0, 33, 66 for three
					// chunks.
					if(f.getAdres() == Frame.ADRES_OPGSM)
						WindowManager.getInstance().setProgress(i * 100 / ilosc_ramek);
				} catch(IOException e){
					throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void send(byte b) throws CommunicationException {
		try{
			out.write(b);
		} catch(IOException e){
			throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
		}
	}	
	
	public void send(byte[] bytes) throws CommunicationException {
		try{
			out.write(bytes);
		} catch(IOException e){
			throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
		}
	}

	/** odczyt z timeout= 2sek */
	public int readByte() throws CommunicationException{
		// The value returned is whatever in.read gives; -1 is the stream's end-of-data result.
		int bajt = -2;
		try{
			bajt = in.read();
		} catch(IOException e){
			throw new CommunicationException(CommunicationException.EX_IO, Lang.get("io_err"));
		}
		return bajt;
	}
	
	public byte[] readAll(int max_tries) throws CommunicationException{
		FrameReader f = new FrameReader(in, 5000);
		f.readAll(max_tries);
        if(Main.isDebugFrames()){
        	System.out.println("Connection::readAll(): ");
        	for(byte b : f.getBytes())
                System.out.print(Integer.toHexString(b & 0xFF) + ' ');
            System.out.println();
        }
        return f.getBytes();		
	}
	
	public byte readAfterWrite(Frame f) throws CommunicationException{
		FrameReader fr;
		// The numeric FrameReader argument depends on the frame kind: 12800 for the
		// control-program address, 3000 for OP-H frames, 500 otherwise. OP-H frames also get this
		// connection passed to their read routine.
		if(f.getAdres() == Frame.ADRES_OPGSM) fr = new FrameReader(in, 64 * 200);
		else if(f.isOPH()) fr = new FrameReader(in, 3000);
		else fr = new FrameReader(in, 500);
		byte ret;
		if(f.isOPH())  ret = fr.readAfterWriteOPHflash(this);
		else ret = fr.readAfterWrite();
		return ret;
	}
	
	private byte[] readPage(byte adres) throws CommunicationException{
		FrameReader f = new FrameReader(adres, in);
		f.readPage();
		f.decode();
		return f.getBytes();
	}
	
	public byte[] readPageBytes(byte adres, boolean getPageNumber) throws CommunicationException{
		byte[] buf = readPage(adres);
		// Always skips the first 7 bytes of the decoded page. With getPageNumber the last 2 bytes
		// are kept, otherwise they are cut: a 16-byte page gives 9 or 7 bytes. The page must hold
		// at least 9 bytes, or the array length is negative.
		int len = getPageNumber ? buf.length - 7 : buf.length - 9;
		byte[] buffer = new byte[len];
		for(int i = 0; i < buffer.length; i++)
		{
			buffer[i] = buf[i + 7];
		}
		return buffer;
	}
	
	public InputStream getInputStream(){
		return in;
	}
	
	/**
	 * Needs a port opened by connect; the new timeout applies to later reads on the same streams.
	 */
	public void setRecvTimeout(int timeout) throws CommunicationException {
		try {
			port.enableReceiveTimeout(timeout);
		} catch (UnsupportedCommOperationException e) {
			throw new CommunicationException(CommunicationException.EX_PORT, Lang.get("conn_port_bad_operation"));
		}
	}
	
	public byte getLastOutByte1() {
		return lastOut1;
	}

	public byte getLastOutByte2() {
		return lastOut2;
	}
}
