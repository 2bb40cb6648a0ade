#!/usr/bin/env bash
# Device stand-in for the card printer: CUPS with the queue "CardPrinter" on the cups-pdf backend
# (Debian: cups cups-client printer-driver-cups-pdf) and this folder's card PPD (CR80, duplex, back
# rotation). Every job lands as a PDF in /var/spool/cups-pdf/CardPrinter. The queue "CardPrinterNet"
# (socket://127.0.0.1:9100, same PPD) stands for a network card printer: a listener on 127.0.0.1:9100
# answers the printer status check. Run as root; running it again changes nothing.
set -e
cd "$(dirname "$0")"
out=/var/spool/cups-pdf/CardPrinter
if ! pgrep -x cupsd >/dev/null; then cupsd; fi
for i in $(seq 60); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 0.5; done
mkdir -p "$out"
printf 'Out %s\nAnonDirName %s\nGrp lpadmin\nLabel 1\n' "$out" "$out" > /etc/cups/cups-pdf-CardPrinter.conf
lpstat -p CardPrinter >/dev/null 2>&1 || lpadmin -p CardPrinter -E -v cups-pdf:/CardPrinter -P cardprinter.ppd
lpstat -p CardPrinterNet >/dev/null 2>&1 || lpadmin -p CardPrinterNet -E -v socket://127.0.0.1:9100 -P cardprinter.ppd
if ! { [ -f /tmp/cupsprinter-listener.pid ] && kill -0 "$(cat /tmp/cupsprinter-listener.pid)" 2>/dev/null; }; then
  nohup python3 -c 'import socket
s = socket.create_server(("127.0.0.1", 9100))
while True: s.accept()[0].close()' >/dev/null 2>&1 &
  echo $! > /tmp/cupsprinter-listener.pid
fi
for i in $(seq 60); do lpstat -p CardPrinter 2>/dev/null | grep -q "enabled" && exit 0; sleep 0.5; done
echo "cupsprinter: the queue CardPrinter is not up after 30 s" >&2
exit 1
