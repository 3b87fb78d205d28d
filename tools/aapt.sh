#!/bin/bash
# Build step: unpacks the AARs (and plain jars) that Maven copied to target/aars, puts their classes into
# target/classes, and runs Debian's aapt over the app's and the AARs' resources. It writes the R
# classes to target/generated-sources/r, the resource package to target/app.ap_, and Robolectric's
# test_config.properties.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -x "META-INF/*" -d target/classes 2>/dev/null || [ $? -eq 11 ]; }
    done
    # androidx.core names android:lStar (API 31), which the API 29 framework lacks: an attribute of
    # the app's own under the same R field name stands in for it.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$dir/res/values/values.xml"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for jar in target/aars/*.jar; do
    unzip -q -o "$jar" -x "META-INF/*" -d target/classes 2>/dev/null || [ $? -eq 11 ]
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_
mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/app.ap_
android_custom_package=ru.quarorel.dpsorder
PROPS
