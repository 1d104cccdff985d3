#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) against the server stand-in, and shows its first screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.TelbeRa.AppStart
