#!/bin/bash
# Builds the app and runs its tests: installs Debian's aapt and framework resources when missing,
# then Maven unpacks the AARs, runs aapt, kotlinc (with Android Extensions) and javac, and Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
src/build/install-tools.sh
exec mvn -B clean test "$@"
