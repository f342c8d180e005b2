#!/bin/bash
# Starts the app: the stand-in server in-process, StartActivity under Robolectric followed to the main
# screen; prints the texts on screen and writes target/start/main-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutputToFile=false "$@" \
  | grep -E '^(started|followed|texts on screen|  |screen written|\[stand-in server\])|BUILD|ERROR'
