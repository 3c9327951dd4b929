#!/bin/sh
# Builds the vendor MAC database asset (vendormacs.jet) that MACDBSQLiteHelper copies: table
# vendor_macs with each MA-L prefix of Debian's ieee-data list written 00:1B:21.
# Usage: sh src/main/vendormacs.sh OUTPUT_FILE
set -e
rm -f "$1"
(echo "CREATE TABLE vendor_macs(_id integer primary key, mac text, vendor text); BEGIN;"
 tr -d '\r' < /usr/share/ieee-data/oui.txt \
   | sed -n "s/'/''/g; s/^\(..\)-\(..\)-\(..\) *(hex)\t*\(.*\)$/INSERT INTO vendor_macs(mac,vendor) VALUES('\1:\2:\3','\4');/p"
 echo "COMMIT;") | sqlite3 "$1"
