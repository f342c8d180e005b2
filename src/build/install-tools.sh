#!/bin/bash
# Installs Debian's aapt, framework resources and unzip when this machine lacks them (build.sh and start.sh).
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
