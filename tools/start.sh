#!/usr/bin/env bash
# Builds the app (tests skipped) and starts it in Robolectric with the backend stand-in; reads steps from stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/cp-test.txt)" ai.fxt.app.start.StartMain
