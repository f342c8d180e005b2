#!/bin/bash
# Builds the app and runs its tests: installs Debian's aapt and framework resources when missing,
# then Maven unpacks the AARs, runs aapt, kotlinc (with Android Extensions) and javac, and Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
exec mvn -B clean test "$@"
