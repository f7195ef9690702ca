#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (it puts none on a class path) and runs aapt, which makes R
# for the app (com.calvetix) and for every library with resources, and the resource apk that
# Robolectric loads. Called by Maven in generate-sources, from the project folder.
set -euo pipefail
target=target
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"

# build-classpath writes one line with no final newline.
list() { tr ':' '\n' < "$1"; echo; }

res_dirs=()
packages=()
n=0
unpack() { # aar, folder its classes go to
    n=$((n + 1))
    local dir="$aars/$n-$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$2" = "$target/classes" ]; then
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
}

while read -r aar; do
    [ -n "$aar" ] && unpack "$aar" "$target/classes"
done < <(list "$aars/main.txt")
while read -r aar; do
    [ -n "$aar" ] && unpack "$aar" "$target/test-classes"
done < <(list "$aars/test.txt" | grep -vxFf <(list "$aars/main.txt"))

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    -S src/main/res "${res_dirs[@]}" \
    --custom-package com.calvetix \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/android/resources.ap_"
