#!/bin/bash
# Unpacks the AARs that Maven resolved (their classes into target/classes, their res for aapt) and
# runs aapt, which writes R.java for the app and each AAR package, and the resource APK Robolectric reads.
set -e -o pipefail
target=$1; rdir=$2
work=$target/aars; rm -rf "$work"; mkdir -p "$work" "$target/classes" "$rdir"
res=(); packages=(com.elberex.commonresources)
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package com.elberex.events \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$rdir" -F "$target/resources.ap_"
