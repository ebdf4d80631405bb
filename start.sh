#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in connector on this machine (socket port 8110, HTTP port
# 8180) unless one runs already, and opens MicroEmulator's window with the program;
# messenger.jad points the program there. Arguments go to MicroEmulator: "./start.sh --id bob"
# opens another client with a record store of its own.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if ! (echo > /dev/tcp/localhost/8110) 2>/dev/null; then
	java -cp "$CP" connector.StandInConnector stubs/connector/users.txt 8110 8180 &
	trap 'kill $! 2>/dev/null' EXIT
	sleep 1
fi
java -cp "$CP" org.microemu.app.Main "$@" AppMIDlet --propertiesjad messenger.jad
