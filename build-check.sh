#!/usr/bin/env bash
# Compiles (offline, without kapt) and prints compile errors as file:line: message, paths relative to src/main/java.
cd "$(dirname "$0")"
mvn -B -o -q compile -Dkapt.phase=none "$@" 2>&1 | grep -E '^\[?(ERROR|e:)|^e: |error:' | sed -e "s|file://||; s|$PWD/target/main-src/||; s|$PWD/||" | grep -v -E 'Failed to execute|^\[ERROR\] *$|Re-run Maven|For more information|Help 1|full stack' | sort -u
