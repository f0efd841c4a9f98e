/*
 * UrzadzeniaOptima - ZASTĘPNIK urządzeń Optima na porcie szeregowym (to NIE jest prawdziwe urządzenie).
 * Udaje to, z czym PC-Optima rozmawia przez port: centralę MA765 (0x0A), panel SL255/255 (0x01), moduł listy
 * lokatorów (0x0D), czytniki RFID ('_', biurkowy '^', 'R'+adres za hubem), portiernię ('L'), OPGSM (0xCC)
 * i huby OP-H4 za centralą. Trzyma w pamięci ich EEPROM-y i odpowiada z nich tak, jak tego oczekuje kod programu
 * (connection/*): echo + '!' po zapisie strony, sam '!' po zapisie OPGSM, jeden bajt FF po ramce OPH, '>' przed flash.
 *
 * Uruchomienie (drugi koniec pary socat, kod serwisowy, adresy obecnych hubów OP-H4: 0 = hub centrali z kartą 0/1, 1..15):
 *   java -Dfile.encoding=UTF-8 -cp target/pc-optima.jar stubs/UrzadzeniaOptima.java /tmp/optimaB 1234 0 1
 * Klucze RFID dla trybu czytnika: na standardowe wejście, 10 cyfr szesnastkowych w linii (np. 0102030405).
 * Każde obsłużone żądanie jest wypisywane w jednej linii na standardowe wyjście.
 */

import com.tormero.connection.CRC16;
import com.tormero.connection.Coder;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UrzadzeniaOptima {
	static final int NORMALNY = 0, CZEKA_NA_3C = 1, STRONY = 2;

	static final PrintStream wyj = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	static final Random los = new Random();
	static InputStream we;
	static OutputStream wy;
	static byte[] buf = new byte[20000];
	static int dl = 0;
	static long ostatnieDane = System.currentTimeMillis();

	static int tryb = NORMALNY, dlStronyFlash, stronFlash;
	static String celFlash;
	static Hub hubFlash;

	static int kod;
	static Map<String, byte[][]> pamieci = new HashMap<>();  // klucz = nazwa urządzenia, np. "0A" albo "hub 1/0 kanał 0: 01"
	static Map<String, Hub> huby = new TreeMap<>();          // klucz "adres/karta"
	static int[] przekierowanie = null;                      // {hub, karta, kanał} po ramce 'P', null = brak
	static Set<Integer> trybCzytnika = new HashSet<>();
	static Queue<byte[]> klucze = new ConcurrentLinkedQueue<>();

	/** Hub OP-H4: panel i lista lokatorów na kanale 0, czytnik RFID, log i licznik resetów */
	static class Hub {
		int adres, czytnik, resety = 0;
		StringBuilder log = new StringBuilder();

		Hub(int adres, int karta) {
			this.adres = adres;
			czytnik = adres == 0 ? 1 + karta : adres + 2;
		}

		void zapisz(String s) {
			log.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date())).append(s).append('\n');
			while (log.toString().getBytes(StandardCharsets.UTF_8).length > 4000) // pamięć logu huba jest ograniczona
				log.delete(0, log.indexOf("\n") + 1);
		}

		byte[] info() {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.writeBytes(new byte[] { (byte) 0xFF, 0x4F, (byte) adres });
			for (int k = 0; k < 4; k++) {
				o.write(k == 0 ? 0x24 : k); // kanał 0: panel (04) i lista lokatorów (20)
				if (k == 0)
					o.writeBytes((adres == 0 ? "MA765 3.2" : "SL255 3.2").getBytes(StandardCharsets.US_ASCII));
				o.write(0);
			}
			o.writeBytes("6.1".getBytes(StandardCharsets.US_ASCII));
			o.write(0);
			o.writeBytes(new byte[] { (byte) czytnik, 0, 0, 0 });
			return o.toByteArray();
		}
	}

	public static void main(String[] args) throws Exception {
		kod = Integer.parseInt(args[1]);
		for (int i = 2; i < args.length; i++) {
			int a = Integer.parseInt(args[i]);
			huby.put(a + "/0", new Hub(a, 0));
			if (a == 0)
				huby.put("0/1", new Hub(0, 1));
		}
		new ProcessBuilder("stty", "-F", args[0], "raw", "-echo").inheritIO().start().waitFor();
		RandomAccessFile port = new RandomAccessFile(args[0], "rw");
		we = new FileInputStream(port.getFD());
		wy = new FileOutputStream(port.getFD());
		do { // stare bajty z portu: odrzuć wszystko aż do 200 ms ciszy
			while (we.available() > 0)
				we.read(new byte[we.available()]);
			Thread.sleep(200);
		} while (we.available() > 0);

		Thread czytnikKluczy = new Thread(() -> {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String linia; (linia = br.readLine()) != null;) {
					linia = linia.trim();
					if (linia.isEmpty())
						continue;
					if (!linia.matches("[0-9a-fA-F]{10}")) {
						wypisz("klucz: podaj 10 cyfr szesnastkowych, np. 0102030405");
						continue;
					}
					klucze.add(HexFormat.of().parseHex(linia));
					wypisz("klucz " + linia.toUpperCase() + " czeka na przyłożenie (w kolejce: " + klucze.size() + ")");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		czytnikKluczy.setDaemon(true);
		czytnikKluczy.start();

		wypisz("zastępnik urządzeń Optima na " + args[0] + ", kod serwisowy " + kod + ", huby OP-H4: " + huby.keySet());
		while (true) {
			int n = we.available();
			if (n > 0) {
				dl += we.read(buf, dl, Math.min(n, buf.length - dl));
				ostatnieDane = System.currentTimeMillis();
			} else
				Thread.sleep(2);
			przetwarzaj();
		}
	}

	static void przetwarzaj() throws Exception {
		while (true) {
			long cisza = System.currentTimeMillis() - ostatnieDane;
			if (tryb == CZEKA_NA_3C) {
				for (int i = 0; i < dl; i++)
					if (buf[i] == 0x3C) {
						usun(i + 1);
						tryb = STRONY;
						ostatnieDane = System.currentTimeMillis();
						break;
					}
				if (tryb == STRONY)
					continue;
				dl = 0;
				if (cisza > 3000) {
					wypisz(celFlash + ": flash - brak '<', koniec");
					tryb = NORMALNY;
				}
				return;
			}
			if (tryb == STRONY) {
				if (dl >= dlStronyFlash) {
					byte[] s = Arrays.copyOf(buf, dlStronyFlash);
					usun(dlStronyFlash);
					stronFlash++;
					wyslij(dolacz(s, 0x21));
					wypisz(celFlash + " flash strona " + stronFlash);
					continue;
				}
				if (dl > 0 && cisza > 500) { // niepełna strona: EOT (może z następną ramką za nim) albo koniec flash
					boolean eot = dl >= 4 && (buf[0] & buf[1] & buf[2] & buf[3]) == (byte) 0xFF;
					koniecFlash(eot);
					if (eot)
						usun(4);
					continue;
				}
				if (dl == 0 && cisza > (dlStronyFlash == 2056 ? 1000 : 10000))
					koniecFlash(false);
				return;
			}
			// tryb normalny: ramka zaczyna się od FF
			int i = 0;
			while (i < dl && buf[i] != (byte) 0xFF)
				i++;
			usun(i);
			if (dl == 0)
				return;
			int d = dlugoscRamki();
			if (d > 0 && dl >= d) {
				byte[] r = Arrays.copyOf(buf, d);
				usun(d);
				obsluz(r);
				continue;
			}
			if (d < 0 || cisza > ((b(1) == 0xCC) ? 4000 : 400)) {
				usun(1); // nieznana albo niedokończona - porzuć bajt
				continue;
			}
			return;
		}
	}

	/** @return długość ramki na początku bufora (może jeszcze nie być cała), 0 - za mało bajtów, by ją poznać, -1 - nieznana */
	static int dlugoscRamki() {
		if (dl < 3)
			return 0;
		int a = b(1), t = b(2);
		if (a == 0xFF && t == 0xFF)
			return dl < 4 ? 0 : b(3) == 0xFF ? 4 : -1;
		if (t == 0x4F) {
			if (dl < 4)
				return 0;
			if (a == 0x4C && (b(3) == 0x3C || b(3) == 0x46))
				return b(3) == 0x3C ? 13 : 269;
			for (int n = 8; n <= 10 && n <= dl; n++)
				if (buf[n - 2] == 0x0D && buf[n - 1] == 0x0A && crc(buf, 1, n - 5) == (b(n - 4) | b(n - 3) << 8))
					return n;
			return dl >= 10 ? -1 : 0;
		}
		if (a == 0x52) {
			if (dl < 5)
				return 0;
			return b(3) != 0x4F ? -1 : b(4) == 0x3C ? 14 : b(4) == 0x46 ? 78 : -1;
		}
		int rozmiar = rozmiarStrony(a);
		if (rozmiar == 0)
			return -1;
		switch (t) {
			case 0x3C: case 0x73: return a == 0xCC ? -1 : 12;
			case 0x46: return a == 0xCC ? 12815 : rozmiar + 12;
			case 0x87: case 0xAC: case 0x42: case 0x7D: case 0x78: case 0x7A: return 3;
		}
		return -1;
	}

	static void obsluz(byte[] r) throws Exception {
		int a = r[1] & 0xFF, t = r[2] & 0xFF;
		if (r.length == 4) {
			wypisz("EOT poza trybem flash");
			return;
		}
		if (t == 0x4F && !(a == 0x4C && r.length >= 13)) {
			obsluzOPH(r);
			return;
		}
		int off = 0, x = 0;
		if (a == 0x4C && t == 0x4F) {          // portiernia: FF 4C 4F typ ...
			off = 1;
			t = r[3] & 0xFF;
		} else if (a == 0x52) {                // czytnik za hubem: FF 52 X 4F typ ...
			off = 2;
			x = t;
			t = r[4] & 0xFF;
		}
		String nazwa = cel(a, x);
		byte[][] p = nazwa == null ? null : pamieci.computeIfAbsent(nazwa, n -> nowaPamiec(a));
		String kto = nazwa != null ? nazwa : String.format("%02X", a) + " (brak urządzenia na tym kanale)";

		switch (t) {
			case 0x3C -> {
				byte[] d = dekoduj(r, 3 + off, 4);
				int strona = d == null ? -1 : (d[0] & 0xFF) << 8 | d[1] & 0xFF;
				if (p == null || d == null || strona >= p.length) {
					wypisz(kto + " odczyt strony " + strona + ": bez odpowiedzi");
					return;
				}
				wyslij(ramka55(p[strona]));
				wypisz(kto + " odczyt strony " + strona);
			}
			case 0x46 -> {
				if (a == 0xCC) {
					byte[] dane = Arrays.copyOfRange(r, 5, r.length - 2);
					boolean ok = crc(dane, 0, dane.length) == ((r[r.length - 2] & 0xFF) | (r[r.length - 1] & 0xFF) << 8);
					if (ok)
						p[0] = dane;
					wyslij(new byte[] { (byte) (ok ? 0x21 : 0x24) });
					wypisz(kto + " zapis konfiguracji OPGSM (" + dane.length + " B)" + (ok ? "" : ": zły CRC, NAK"));
					return;
				}
				int n = r.length - 12 - off;
				byte[] d = dekoduj(r, 3 + off, n + 4);
				int strona = d == null ? -1 : (d[0] & 0xFF) << 8 | d[1] & 0xFF;
				if (p == null || d == null || strona >= p.length || n != p[0].length) {
					wypisz(kto + " zapis strony " + strona + ": " + (d == null ? "zły CRC, NAK" : "bez odpowiedzi"));
					if (p != null && d == null)
						wyslij(dolacz(r, 0x24));
					return;
				}
				System.arraycopy(d, 2, p[strona], 0, n);
				wyslij(dolacz(r, 0x21));
				wypisz(kto + " zapis strony " + strona);
			}
			case 0x73 -> {
				byte[] d = dekoduj(r, 3, 4);
				int nr = d == null ? -1 : (d[0] & 0xFF) << 8 | d[1] & 0xFF;
				byte[] klucz = trybCzytnika.contains(a) ? klucze.poll() : null;
				if (klucz == null) {
					wypisz(kto + " prośba o klucz nr " + nr + ": brak klucza, cisza");
					return;
				}
				wyslij(ramka55(klucz));
				wypisz(kto + " prośba o klucz nr " + nr + ": podano " + HexFormat.of().withUpperCase().formatHex(klucz));
			}
			case 0x87 -> {
				trybCzytnika.add(a);
				wypisz(kto + " start trybu czytnika");
			}
			case 0xAC -> {
				trybCzytnika.remove(a);
				wypisz(kto + " stop trybu czytnika");
			}
			case 0x42 -> wypisz(kto + " reset");
			default -> { // 7D, 78, 7A: wgrywanie programu
				if (p == null) {
					wypisz(kto + " start flash: bez odpowiedzi");
					return;
				}
				startFlash(kto, 267, null);
			}
		}
	}

	static void obsluzOPH(byte[] r) throws Exception {
		int a = r[1] & 0xFF, n = r.length;
		char c = (char) r[3], c2 = (char) r[4];
		String adr = "OPH " + (a == 0xFF ? "wszystkie" : a == 0x4C ? "portiernia" : String.valueOf(a));
		if (c == 'B' || c == '}') {            // bez bajtu do połknięcia: od razu '>'
			Hub h = huby.get(a + "/" + r[4]);
			if (c == 'B' && h == null) {
				wypisz(adr + "/" + r[4] + " start flash huba: brak huba, cisza");
				return;
			}
			if (c == 'B')
				startFlash("hub " + a + "/" + r[4], 2056, h);
			else
				startFlash("4C", 267, null);
			return;
		}
		wyslij(new byte[] { (byte) 0xFF });    // jeden bajt, który program połyka w cleanupConnectionAfterFrame
		if (c == 's' || c == 't') {
			String co = c == 't' ? "test" : n == 8 ? "start programowania systemowego"
					: c2 == 'f' ? "koniec programowania systemowego" : "rozszerzony tryb programowania";
			if (c == 's')
				huby.values().forEach(h -> h.zapisz(co));
			wypisz(adr + " " + co);
		} else if (c == 'V') {
			Hub h = huby.get(a + "/" + r[4]);
			if (h != null)
				odpowiedzOPH(h.info());
			wypisz(adr + "/" + r[4] + " informacja o hubie" + (h == null ? ": brak huba" : ""));
		} else if (c == 'P' && n == 8) {
			odpowiedzOPH("\u00FFOLPORTIERNIA 1.0\0".getBytes(StandardCharsets.ISO_8859_1));
			wypisz(adr + " informacja o portierni");
		} else if (c == 'P') {
			Hub h = huby.get(a + "/" + r[4]);
			int k = r[5] - 0x30;
			przekierowanie = r[5] == 0 ? null : new int[] { a, r[4], k };
			if (h != null)
				h.zapisz(r[5] == 0 ? "zamknięcie przekierowania" : "przekierowanie na kanał " + k);
			wypisz(adr + "/" + r[4] + (r[5] == 0 ? " zamknięcie przekierowania" : " przekierowanie na kanał " + k)
					+ (h == null ? " (brak huba)" : ""));
		} else if ((c == 'L' || c == 'R') && (c2 == 'S' || c2 == 'E')) {
			int karta = n == 10 ? r[5] : 0;
			Hub h = huby.get(a + "/" + karta);
			String co = (c == 'L' ? "logi" : "licznik resetów") + (c2 == 'S' ? ": odczyt" : ": kasowanie");
			wypisz(adr + "/" + karta + " " + co + (h == null ? ": brak huba" : ""));
			if (h == null)
				return;
			if (c2 == 'E') {
				if (c == 'L')
					h.log.setLength(0);
				else
					h.resety = 0;
				return;
			}
			String tekst = c == 'L' ? h.log.toString() : "Liczba resetów: " + h.resety;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.writeBytes(new byte[] { (byte) 0xFF, (byte) a, 0x4F, (byte) c, (byte) c2, (byte) karta, 0, 0, 0 });
			o.writeBytes(tekst.getBytes(StandardCharsets.UTF_8));
			o.write(0);
			odpowiedzOPH(o.toByteArray());
		} else
			wypisz(adr + " nieznana ramka OPH '" + c + "'");
	}

	static void odpowiedzOPH(byte[] b) throws Exception {
		Thread.sleep(50);
		wyslij(b);
	}

	static void startFlash(String cel, int dlStrony, Hub h) throws IOException {
		wyslij(new byte[] { 0x3E });
		tryb = CZEKA_NA_3C;
		celFlash = cel;
		dlStronyFlash = dlStrony;
		stronFlash = 0;
		hubFlash = h;
		ostatnieDane = System.currentTimeMillis();
		wypisz(cel + " start flash, wysłano '>'");
	}

	static void koniecFlash(boolean eot) {
		tryb = NORMALNY;
		wypisz(celFlash + " koniec flash" + (eot ? " (EOT)" : "") + ": urządzenie przyjęło " + stronFlash + " stron");
		if (hubFlash != null) {
			hubFlash.zapisz("aktualizacja firmware: przyjęto " + stronFlash + " stron");
			hubFlash.resety++;
		}
	}

	/** Nazwa urządzenia (i jego pamięci), do którego trafia ramka; null - nikt nie odpowie */
	static String cel(int adres, int x) {
		if (adres == 0x52)
			return huby.values().stream().anyMatch(h -> h.czytnik == x) ? "R" + x : null;
		if (przekierowanie != null && (adres == 0x0A || adres == 0x01 || adres == 0x0D)) {
			int h = przekierowanie[0], k = przekierowanie[2];
			if (!huby.containsKey(h + "/" + przekierowanie[1]) || k != 0
					|| (adres != 0x0D && adres != (h == 0 ? 0x0A : 0x01)))
				return null;
			return String.format("hub %d/%d kanał %d: %02X", h, przekierowanie[1], k, adres);
		}
		return String.format("%02X", adres);
	}

	static int rozmiarStrony(int adres) {
		return switch (adres) {
			case 0x0A, 0x4C -> 256;
			case 0x01, 0x0D -> 128;
			case 0x5F, 0x5E, 0x52 -> 64;
			case 0xCC -> 12808;
			default -> 0;
		};
	}

	/** Skasowana pamięć (FF) z kodem serwisowym: 0x0A strona 0 i 0x01 strona 1, bajty 4..7 */
	static byte[][] nowaPamiec(int adres) {
		byte[][] p = new byte[adres == 0xCC ? 1 : rozmiarStrony(adres) == 64 ? 256 : 512][rozmiarStrony(adres)];
		for (byte[] s : p)
			Arrays.fill(s, (byte) 0xFF);
		if (adres == 0x0A || adres == 0x01)
			for (int i = 0; i < 4; i++)
				p[adres == 0x0A ? 0 : 1][4 + i] = (byte) (kod >> (8 * i));
		return p;
	}

	/** Dekoduje len bajtów za ziarnem (seed na pozycji poz); null gdy CRC się nie zgadza */
	static byte[] dekoduj(byte[] r, int poz, int len) {
		Coder c = new Coder(len, Arrays.copyOfRange(r, poz + 5, poz + 5 + len), Arrays.copyOfRange(r, poz, poz + 5));
		c.coding();
		byte[] d = Arrays.copyOf(c.getEncodedData(), len);
		return crc(d, 0, len - 2) == ((d[len - 2] & 0xFF) | (d[len - 1] & 0xFF) << 8) ? d : null;
	}

	/** Odpowiedź 55 02 ziarno Coder(dane + crc) */
	static byte[] ramka55(byte[] dane) {
		byte[] ziarno = new byte[5];
		for (int i = 0; i < 5; i++)
			ziarno[i] = (byte) (1 + los.nextInt(255));
		int crc = crc(dane, 0, dane.length);
		byte[] d = Arrays.copyOf(dane, dane.length + 2);
		d[dane.length] = (byte) crc;
		d[dane.length + 1] = (byte) (crc >> 8);
		Coder c = new Coder(d.length, d, ziarno);
		c.coding();
		byte[] r = new byte[7 + d.length];
		r[0] = 0x55;
		r[1] = 0x02;
		System.arraycopy(ziarno, 0, r, 2, 5);
		System.arraycopy(c.getEncodedData(), 0, r, 7, d.length);
		return r;
	}

	static int crc(byte[] d, int od, int len) {
		CRC16 c = new CRC16(Arrays.copyOfRange(d, od, od + len), len);
		c.compute();
		return c.getCRC();
	}

	static byte[] dolacz(byte[] r, int bajt) {
		byte[] w = Arrays.copyOf(r, r.length + 1);
		w[r.length] = (byte) bajt;
		return w;
	}

	static int b(int i) {
		return buf[i] & 0xFF;
	}

	static void usun(int n) {
		System.arraycopy(buf, n, buf, 0, dl - n);
		dl -= n;
	}

	static void wyslij(byte[] b) throws IOException {
		wy.write(b);
		wy.flush();
	}

	static void wypisz(String s) {
		wyj.println(s);
		wyj.flush();
	}
}
