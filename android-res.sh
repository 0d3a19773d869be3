#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) as:
#   android-res.sh <project dir> <target dir> <framework-res.apk>
#  1. unpacks classes.jar of every AAR in target/aar/main (test) into target/classes (test-classes)
#  2. compiles app + AAR resources with aapt into target/resources.ap_ (Robolectric binary resources)
#     and generates R.java for the app and for every AAR package (same ids), compiled into target/classes
set -euo pipefail
BASE=$1; T=$2; FRAMEWORK=$3
X=$T/aar/x
if [ ! -f "$X/.done" ]; then
  rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes"
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in "$T"/aar/$scope/*.aar; do
      d=$X/$scope/$(basename "$aar" .aar); mkdir -p "$d"
      (cd "$d" && jar xf "$aar" classes.jar res AndroidManifest.xml)
      if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF/MANIFEST.MF); fi
    done
  done
  # aapt (Android 10) quirks: it does not know attributes added after API 29 (androidx.core declares
  # android:lStar) and it does not accept the short <id name=".."/> form used by newer AARs
  find "$X" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e '/name="android:lStar"/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
  touch "$X/.done"
fi
RES=(-S "$BASE/src/main/res"); PKGS=()
[ -d "$BASE/src/main/assets" ] && RES+=(-A "$BASE/src/main/assets")   # binary mode reads assets from the apk
for d in "$X"/main/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r"
# the app's own R.java is committed (public.xml keeps its ids): only the libraries' R classes are compiled here
rm -f "$T/generated-sources/r/net/velrotix/si/R.java"
javac -nowarn --release 17 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
# Robolectric (binary resources mode) finds the apk through this file on the test class path
mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
