#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in connector on this machine (socket port 8110, HTTP port
# 8180) and opens MicroEmulator's window with the program; messenger.jad points the program there.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" connector.StandInConnector stubs/connector/users.txt 8110 8180 &
trap 'kill $! 2>/dev/null' EXIT
java -cp "$CP" org.microemu.app.Main AppMIDlet --propertiesjad messenger.jad
