#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs into target/classes,
# compiles the manifest and resources with Debian's aapt into target/app.apk and the R classes,
# and writes the config through which Robolectric reads them.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res)
packages=jalvivia.p910nd:jalvivia.ws
for aar in "$T"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    out=$T/classes
    case $aar in */monitor-*|*/espresso-idling-resource-*) out=$T/test-classes ;; esac  # test-only
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -f "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
# aapt 10 does not know <id name="x"/> in values
find "$T/aar" -path '*/res/values*' -name '*.xml' \
    -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/app.apk"
# jalvivia.server.R is the committed one
rm "$T/generated-sources/r/jalvivia/server/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=jalvivia.server
EOF
