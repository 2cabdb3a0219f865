#!/usr/bin/env bash
# Starts the app under Robolectric and plays the Dart side from standard input (see README).
# Usage: bash start/run.sh [URL | intent JSON]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile >&2
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/start.classpath)" \
  net.zalnezo.browser.start.Start "$@"
