#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric against the backend stand-in.
# Remote-control commands come on standard input, one a line (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.prinorix.AppStart
