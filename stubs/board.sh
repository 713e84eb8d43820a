#!/bin/sh
# Stand-in for the FT311D/FT312D USB accessory board (a device, not rebuilt). It makes the board's
# serial end as a pty at PORT with socat, keeps the 8-byte UART configuration that the app sends
# first in PORT.config, and hands every later byte, both ways, to the peer command, run in the
# current directory (default: cat, a loopback plug).
# usage: sh board.sh PORT [PEER COMMAND...]
port=$1
shift
peer=${*:-cat}
exec socat PTY,link="$port",raw,echo=0 SYSTEM:"head -c 8 >'$port.config'; $peer"
