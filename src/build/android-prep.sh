#!/bin/bash
# Android build steps Maven cannot do by itself. Run by maven-antrun-plugin at generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar-files/{main,test}.
#  1. unpack every AAR to target/aars/<name>/
#  2. put the classes of every AAR (classes.jar + libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor): Maven puts no AAR on a class path
#  3. Debian's aapt: R.java for the app package and every library package, plus target/resources.ap_
# Usage: android-prep.sh <project basedir> [<build dir>]
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T="${2:-$BASE/target}"
FW=/usr/share/android-framework-res/framework-res.apk     # Debian package android-framework-res (API 29)
GEN="$T/generated-sources/r"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

x() {                 # extract zip $1 into dir $2 (unzip is fast; the JDK's jar works too)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

extract_classes() {   # $1 = unpacked aar dir, $2 = class output dir
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    # keep META-INF: it holds *.kotlin_module (top-level functions of Kotlin AARs) and services files
    [ -f "$j" ] && x "$j" "$2"
  done
  return 0
}

unpack() {            # $1 = dir of .aar files, $2 = class output dir
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d="$T/aars/$(basename "$f" .aar)"
    rm -rf "$d"
    x "$f" "$d"
    extract_classes "$d" "$2"
  done
}

rm -rf "$T/aars"
unpack "$T/aar-files/main" "$T/classes"
unpack "$T/aar-files/test" "$T/test-classes"

res_args=(-S "$BASE/src/main/res")          # the first -S wins on a conflict: the app overrides libraries
# the PictureSelector stand-in (stubs/) has no resources of its own: the app's ids serve its R (R.id.camera)
pkgs=(com.luck.picture.lib)
for f in "$T"/aar-files/main/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$T/resources.ap_"
echo "android-prep: $(ls "$T/aars" | wc -l) AARs unpacked; R.java for $(find "$GEN" -name R.java | wc -l) packages; $T/resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"

