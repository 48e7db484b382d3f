#!/usr/bin/env bash
# Starts the app under Robolectric (see README): build/start.sh [grant] [Activity | send <image file>] [screen.png]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  com.veltedor.cameraui.StartApp "$@"
