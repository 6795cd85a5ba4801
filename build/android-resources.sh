#!/usr/bin/env bash
# Android resources without Gradle: unpacks the AARs that Maven copied into target/aar, builds the
# database asset from its SQL text, then runs aapt once to make R for the app and for every AAR
# package, and the resources file (.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools

res_args=(-S src/main/res)
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
  fi
  rm -rf $T/classes/META-INF
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# AARs that only the tests use (androidx.test for Robolectric): their classes only.
for aar in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  unzip -q -o -d $T/aar-test-classes "$aar" classes.jar
  unzip -q -o $T/aar-test-classes/classes.jar -d $T/test-classes -x 'META-INF/*'
done

# The database asset: the schema and settings as SQL text, built with sqlite3.
cp -r src/main/assets/. $T/assets/ 2>/dev/null || true
dbname=$(sed -n 's:.*<string name="sys_dbname">\([^<]*\)</string>.*:\1:p' src/main/res/values/strings.xml)
rm -f "$T/assets/$dbname"
sqlite3 "$T/assets/$dbname" < src/main/db/schema.sql

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -A $T/assets -I $FRAMEWORK --extra-packages "$extra" -F $T/resources.ap_

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/$T/assets
android_custom_package=ru.dalnoto.myrecipes_microwave
PROPS
