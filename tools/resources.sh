#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs, puts their classes on the class path,
# links all resources with Debian's aapt into R.java and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  case "$aar" in */test/*) [ -e "$T/aars/main/$name.aar" ] && continue; out=$T/test-classes;; *) out=$T/classes;; esac
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
    vals="$dir/res/values/values.xml"
    if [ -f "$vals" ]; then   # two things aapt1 cannot read
      sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
             -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' "$vals"
    fi
  fi
  case "$name" in material-*) continue;; esac   # material's resources use <macro>: compile-time only
  [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I $FW --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.raldedex.gcszs
PROPS
