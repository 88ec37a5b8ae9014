#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies gathered, puts their
# classes on the class paths, compiles the resources with Debian's aapt and generates the
# libraries' R classes, and tells Robolectric where the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
if [ ! -f $T/aar.done ]; then
  rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes
  for f in $T/aars/*.aar $T/test-aars/*.aar; do
    n=$(basename "$f" .aar); d=$T/aar/$n
    [ -d "$d" ] && continue
    unzip -qo "$f" -d "$d"
    case "$f" in $T/aars/*) out=$T/classes;; *) out=$T/test-classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    # aapt1 reads neither <id name="x"/> nor the android:lStar attribute of newer frameworks.
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] || continue
      sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
             -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' \
             -e 's/name="android:lStar"/name="android_lStar"/g' "$v"
    done
  done
  touch $T/aar.done
fi
res=() pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
# The committed R.java stays the app's R.
rm -f $T/generated-sources/r/hu/dalrotix/foxplay/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=hu.dalrotix.foxplay
PROPS
