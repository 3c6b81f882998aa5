#!/bin/bash
# Links the app's resources with those of the support AARs (Debian's aapt), writes R.java for the
# app and each AAR package, the resource APK that Robolectric loads and the config that names it,
# and puts each AAR's classes.jar on the class path (unpacked into the classes folder).
set -e
cd "$(dirname "$0")/.."
mkdir -p "${1:-target}"
B=$(cd "${1:-target}" && pwd)
gen=$B/generated-sources/r
mkdir -p "$gen" "$B/classes" "$B/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$B"/aar/*.aar; do
  d=${a%.aar}
  # Unpacked once, with its classes, into a fresh build folder
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    [ ! -f "$d/classes.jar" ] || (cd "$B/classes" && jar xf "$d/classes.jar")
  fi
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$B/resources.ap_"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.jalrira.btcameracontrol
PROPS
