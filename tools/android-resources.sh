#!/usr/bin/env bash
# Run by Maven (generate-sources) in place of the Android Gradle plugin: unpacks each aar's classes
# onto the main or test classpath, compiles the app's and the libraries' resources with Debian's
# aapt into target/pelranex.ap_ (plus the libraries' R classes; the app's R is the checked-in one),
# and writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aapt"
mkdir -p "$T/aar" "$T/aapt/gen" "$T/classes" "$T/test-classes/com/android/tools"

# unpack AAR CLASSES_DIR: the aar's classes.jar and libs/*.jar go into CLASSES_DIR.
unpack() {
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res_args=() packages=()
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  d="$T/aar/$(basename "$aar" .aar)"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 with the API 29 framework knows no android:lStar (API 31) and no <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e '/android:lStar/d' -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
done
for aar in "$T"/aars/test/*.aar; do
  [ -e "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" -F "$T/pelranex.ap_" -J "$T/aapt/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$T/aapt/gen/com/pelranex/android/R.java"
find "$T/aapt/gen" -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 -d "$T/classes"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/pelranex.ap_
android_custom_package=com.pelranex.android
EOF
