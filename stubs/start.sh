#!/bin/sh
# Starts FT31xHyperTerm under Robolectric with the stand-in board attached to a peer command (default:
# cat, a loopback plug), and hands this terminal's input to it (stubs/.../Start.java): see README.
# usage: sh stubs/start.sh [PEER COMMAND]; BOARD_MODEL and BOARD_PERMISSION set the board.
cd "$(dirname "$0")/.." || exit 1
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath -Dmdep.includeScope=test </dev/null >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
	-Dboard.peer="${1:-cat}" -Dboard.model="${BOARD_MODEL:-Android Accessory FT312D}" \
	-Dboard.permission="${BOARD_PERMISSION:-held}" \
	-cp "target/test-classes:target/classes:$(cat target/classpath)" com.ftdi.ft31x.hyperterm.stubs.Start
