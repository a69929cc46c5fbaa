#!/usr/bin/env bash
# Unpacks the AARs, runs aapt (R classes + the resource apk Robolectric reads) and writes
# Robolectric's test_config.properties. Called by the pom in generate-sources.
# usage: android-prep.sh <basedir> <target> <package> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; pkg=$3; fw=$4
aars=$target/aars; ex=$target/aar-exploded
rm -rf "$ex"; mkdir -p "$ex" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/merged-assets"
res_args=(); packages=()
for scope in compile runtime provided test; do
  [ -d "$aars/$scope" ] || continue
  for aar in "$aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar); d=$ex/$name
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$target/merged-assets/"
    if [ "$scope" != test ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    if [ "$scope" != test ] && [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && packages+=("$p")
    fi
  done
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged-assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$target/merged-assets" \
  --extra-packages "$extra" -J "${R_OUT:-$target/generated-sources/r}" -F "${APK_OUT:-$target/app.ap_}"
[ -n "${R_OUT:-}" ] && exit 0
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=$pkg
PROPS
