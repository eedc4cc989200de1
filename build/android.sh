#!/usr/bin/env bash
# Android build steps that Maven lacks: puts the AARs' classes on the class paths, packages the
# app's and the libraries' resources with aapt into the resource APK that Robolectric reads, and
# writes the library R classes. Run by Maven (generate-sources) from the project's root.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
rm -rf $T/aar-res/*
resargs=() pkgs=()
unpack() { # aar, class dir
  local x=$T/aar-x/$(basename "$1" .aar)
  rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$1" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2" -x META-INF/MANIFEST.MF 2>/dev/null || [ $? = 11 ]; fi
  done
}
for a in $T/aars/main/*.aar; do
  n=$(basename "$a" .aar); unpack "$a" $T/classes; x=$T/aar-x/$n
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$T/aar-res/$n"
    # Debian's aapt (API 29) reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
    grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$T/aar-res/$n" | xargs -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' || true
    resargs+=(-S "$T/aar-res/$n")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
for a in $T/aars/test/*.aar; do unpack "$a" $T/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
rm -f $T/generated-sources/r/com/zaltetia/R.java   # the app's own R.java is committed with fixed ids
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
