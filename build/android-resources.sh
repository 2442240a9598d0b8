#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven leaves AARs off the class path and aapt v1 is the only
# resource compiler here, so this unpacks each AAR's classes into target/classes (test-only AARs into
# target/test-classes), fixes a copy of each AAR's res for aapt v1, and has aapt make R for the app
# and every library plus the resource APK (with the assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$T/aars/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  [ "$out" = "$T/classes" ] || continue
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither aapt2's <id name="x"/> nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar="[^"]*"##g' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
