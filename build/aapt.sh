#!/usr/bin/env bash
# Unpacks the served AARs into the build and makes R from src/main/res with Debian's aapt.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/generated-sources/r"
for name in support-v4 appcompat-v7 recyclerview-v7 monitor; do
    dir="$out/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$out/aar/$name.aar" -d "$dir"
    fi
done
for name in support-v4 appcompat-v7 recyclerview-v7; do
    unzip -qo "$out/aar/$name/classes.jar" -d "$out/classes" -x 'META-INF/*'
done
for jar in "$out"/aar/support-v4/libs/*.jar; do
    unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    -S "$out/aar/appcompat-v7/res" -S "$out/aar/recyclerview-v7/res" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
