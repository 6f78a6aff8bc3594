#!/bin/sh
# Builds the MIDlet and runs it in MicroEmulator beside the stand-in server and SMS network (stubs/).
#   ./start.sh [--no-build] [--xvfb] [--headless] [stubs.Launch options: --port N --rms memory|file
#              --msisdn NUMBER --jad FILE]
# --xvfb runs the emulator window under xvfb-run (no display needed); --headless runs without a window.
# BUILD_DIR=DIR builds into DIR instead of target/ (Maven's -Dbuild.dir).
set -e
cd "$(dirname "$0")"
BUILD=1
B=${BUILD_DIR:-target}
XVFB=
JAVA_OPTS=${JAVA_OPTS:-}
ARGS=
for a in "$@"; do
    case "$a" in
        --no-build) BUILD= ;;
        --xvfb) XVFB="xvfb-run -a" ;;
        --headless) JAVA_OPTS="$JAVA_OPTS -Djava.awt.headless=true"; ARGS="$ARGS $a" ;;
        *) ARGS="$ARGS $a" ;;
    esac
done
if [ -n "$BUILD" ] || [ ! -f "$B/classpath.txt" ]; then
    mvn -q -B -DskipTests -Dbuild.dir="$B" package
    mvn -q -B -Dbuild.dir="$B" dependency:build-classpath -Dmdep.outputFile="$B/classpath.txt" -Dmdep.includeScope=runtime
fi
# shellcheck disable=SC2086
exec $XVFB java $JAVA_OPTS -cp "$B/classes:$(cat "$B/classpath.txt")" stubs.Launch $ARGS
