#!/usr/bin/env bash
# Android resources for the Maven build: unpacks the AARs that Maven copied (classes onto the class
# path, res/ to aapt2), links every res/ folder into target/resources.ap_, compiles R for this SDK's
# packages and each library package that reads its own R, and writes Robolectric's
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$PWD/gateway/src/main/AndroidManifest.xml"
rm -rf "$T/aar" "$T/flat" "$T/r-src" "$T/lstar"
mkdir -p "$T/aar" "$T/flat" "$T/r-src" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # aar, folder for its classes
  local d="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-classes"; done

# The API-29 framework-res.apk lacks android:lStar, which androidx.core's resources use: a
# one-attribute overlay gives it its framework id.
mkdir -p "$T/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"

overlays=() packages=(--extra-packages in.torvenor.sdk.esign)
for d in "$T"/aar/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/$name.zip"
    overlays+=(-R "$T/flat/$name.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for part in gateway esign; do
  aapt2 compile --dir "$part/src/main/res" -o "$T/flat/$part.zip"
  overlays+=(-R "$T/flat/$part.zip")
done
# Debian's aapt2 predates <queries>; it only warns about it instead of failing.
aapt2 link -I "$FW" -I "$T/lstar/lstar.apk" --manifest "$MANIFEST" --auto-add-overlay --warn-manifest-validation \
  "${packages[@]}" --java "$T/r-src" -o "$T/resources.ap_" "${overlays[@]}"
javac -nowarn -d "$T/classes" $(find "$T/r-src" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=in.torvenor.sdk.gateway
PROPS
