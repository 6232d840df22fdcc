#!/usr/bin/env bash
# Puts the AARs that pom.xml copied to target/aar (main) and target/aar-test (tests) to work:
# their classes go to target/classes and target/test-classes, and Debian's aapt2 links their res/
# with the app's into target/app.ap_, writing R for the app and every library package (compiled
# here with javac, before Kotlin runs) and the config Robolectric reads the resources from.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/res" "$t/r"
mkdir -p "$t/aar-x" "$t/res" "$t/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"

overlays=() extra=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar) x=$t/aar-x/$name
  unzip -q -o "$aar" -d "$x"
  case $aar in */aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # framework-res.apk is API 29; androidx.core names the API 31 attribute android:lStar.
    sed -i '/android:lStar/d' "$x"/res/values/values.xml 2>/dev/null || true
    aapt2 compile --dir "$x/res" -o "$t/res/$name.zip"
    overlays+=(-R "$t/res/$name.zip")
  fi
  if [ -s "$x/R.txt" ]; then
    extra+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)")
  fi
done

aapt2 compile --dir src/main/res -o "$t/res/app.zip"
aapt2 link -o "$t/app.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R "$t/res/app.zip" --java "$t/r" "${extra[@]}"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.renratro.controller
PROPS
