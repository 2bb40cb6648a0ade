#!/usr/bin/env bash
# Device stand-in for the contactless card reader: pcscd with vsmartcard's vpcd ("Virtual PCD 00 00")
# as the reader, and the virtual card in this folder on it (Debian: apt-get install pcscd vsmartcard-vpcd).
# Returns once pcscd has seen the card. The card's process id is in /tmp/virtualcard.pid.
# Usage: stubs/virtualcard/start.sh [classic|ntag] [uidHex]
set -e
cd "$(dirname "$0")"
if ! pgrep -x pcscd >/dev/null; then mkdir -p /run/pcscd; pcscd; fi
if [ -f /tmp/virtualcard.pid ] && kill -0 "$(cat /tmp/virtualcard.pid)" 2>/dev/null; then exit 0; fi
: > /tmp/virtualcard.log
nohup java VirtualCard.java "$@" >> /tmp/virtualcard.log 2>&1 &
echo $! > /tmp/virtualcard.pid
for i in $(seq 60); do
  grep -q "on the reader" /tmp/virtualcard.log && exit 0
  sleep 0.5
done
echo "virtual card: no reader after 30 s (see /tmp/virtualcard.log)" >&2
exit 1
