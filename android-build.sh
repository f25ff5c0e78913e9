#!/usr/bin/env bash
# Run by the build (pom.xml) from the project root: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes, and links the app's and their resources with
# aapt into R classes (target/generated-sources/r) and target/resources.apk for Robolectric.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
resources=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" --extra-packages "$extra" -J target/generated-sources/r -F target/resources.apk
