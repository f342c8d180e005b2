#!/bin/bash
# Starts the app: the stand-in server in-process, StartActivity under Robolectric followed to the main
# screen; prints the texts on screen and writes target/start/main-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
src/build/install-tools.sh
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutputToFile=false "$@" \
  | grep -E '^(started|followed|texts on screen|  |screen written|\[stand-in server\])|BUILD|ERROR'
