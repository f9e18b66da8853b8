#!/bin/sh
# Stand-in for the virus scanner (a host program), called as: virusscan.sh option file
# Exits 1 when the file holds the EICAR test signature, 0 when it is clean, 2 on wrong use.
[ -f "$2" ] || exit 2
if grep -q 'EICAR-STANDARD-ANTIVIRUS-TEST-FILE' "$2"; then
	exit 1
fi
exit 0
