#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric against the backend stand-in.
# Remote-control commands come on standard input, one a line (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
# The tests' JVM options (robolectric.jvm.args in pom.xml), which the build writes out.
read -ra options < target/jvm-options.txt
exec java "${options[@]}" -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.prinorix.AppStart
