#!/usr/bin/env bash
# Android part of the build: unpacks the AARs' classes, runs Debian's aapt for R and the resource apk
# that Robolectric loads, and compiles the JNI library "Plumble" over libopus.
set -euo pipefail
T=$(realpath -m "$1"); FRAMEWORK_RES=$2
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native" "$T/aars-res"
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  if [ ! -e "$T/aars-res/$name.done" ]; then
    rm -rf "$T/aars-res/$name"; mkdir -p "$T/aars-res/$name"
    unzip -qo "$aar" -d "$T/aars-res/$name"
    [ -f "$T/aars-res/$name/classes.jar" ] && unzip -qo "$T/aars-res/$name/classes.jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    touch "$T/aars-res/$name.done"
  fi
done
SWIPE_RES=$(ls -d "$T"/aars-res/com.daimajia.swipelayout*/res 2>/dev/null | head -1)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -M src/main/AndroidManifest.xml -S src/main/res ${SWIPE_RES:+-S "$SWIPE_RES"} -I "$FRAMEWORK_RES" \
  --extra-packages cn.com.altalix.android${SWIPE_RES:+:com.daimajia.swipe}
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=cn.gx189.esurfing.travel
PROPS
if ls stubs/jni/*.c >/dev/null 2>&1; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" $(pkg-config --cflags opus) \
    -o "$T/native/libPlumble.so" stubs/jni/*.c $(pkg-config --libs opus)
fi
