#!/usr/bin/env bash
# Starts the app under Robolectric (see README): build/start.sh [Activity | send <image file>] [screen.png]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
  -Dexec.args="-Drobolectric.usePreinstrumentedJars=false -cp %classpath com.veltedor.cameraui.StartApp $*"
