#!/usr/bin/env bash
# Builds the game if needed and starts it in a MicroEmulator window (240x320 device in stubs/).
# Usage: ./run.sh [jad]   (default src/main/jad/game.jad; saves go to ~/.microemulator)
set -e
cd "$(dirname "$0")"
jad=${1:-src/main/jad/game.jad}
if [ ! -f target/game.jar ] || [ -n "$(find src -newer target/game.jar -type f | head -1)" ]; then
  mvn -q -B package -DskipTests
fi
exec java -cp target/lib/microemulator.jar:stubs org.microemu.app.Main --device device/device.xml \
  --rms file --appclasspath target/game.jar PlatformMIDlet --propertiesjad "$jad"
