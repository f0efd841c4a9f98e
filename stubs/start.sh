#!/bin/sh
# Uruchamia PC-Optima z zastępnikiem urządzeń Optima (stubs/UrzadzeniaOptima.java) zamiast prawdziwych urządzeń:
#   socat łączy wirtualny port /tmp/optimaA (program) z /tmp/optimaB (zastępnik),
#   python3 podaje stubs/VER.txt na http://127.0.0.1:8000/VER.txt dla sprawdzania aktualizacji.
# Użycie: stubs/start.sh [kod_serwisowy [adresy hubów OP-H4...]]   np. stubs/start.sh 1234 0 1
# Klucze RFID dla trybu czytnika wpisuje się w tym terminalu: 10 cyfr szesnastkowych w linii, np. 0102030405.
# Wymaga zbudowanego target/pc-optima.jar (mvn package) i socat (apt-get install -y socat).
# Po zamknięciu programu zatrzymuje socat, zastępnik i serwer http.
cd "$(dirname "$0")/.." || exit 1
KOD=${1:-1234}
[ $# -gt 0 ] && shift
HUBY=${*:-0 1}

command -v socat >/dev/null || { echo "Brak socat: apt-get install -y socat"; exit 1; }
rm -f /tmp/optimaA /tmp/optimaB
socat -d -d pty,raw,echo=0,link=/tmp/optimaA pty,raw,echo=0,link=/tmp/optimaB 2>/tmp/optima-socat.log &
SOCAT=$!
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs >/tmp/optima-http.log 2>&1 &
HTTP=$!
trap 'kill $ZASTEPNIK $HTTP 2>/dev/null; wait $ZASTEPNIK $HTTP; kill $SOCAT 2>/dev/null' EXIT
trap 'exit 1' INT TERM
while [ ! -e /tmp/optimaA ] || [ ! -e /tmp/optimaB ]; do sleep 0.1; done

exec 3<&0
java -Dfile.encoding=UTF-8 -cp target/pc-optima.jar stubs/UrzadzeniaOptima.java /tmp/optimaB $KOD $HUBY <&3 &
ZASTEPNIK=$!
java -Dgnu.io.rxtx.SerialPorts=/tmp/optimaA -Dpcoptima.verUrl=http://127.0.0.1:8000/VER.txt -jar target/pc-optima.jar
