#!/usr/bin/env bash
# Build step that Maven runs (pom.xml): puts the classes of the AARs that maven-dependency-plugin copied
# to target/aars on the class path, and for "main" makes R.java and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
scope=$1
classes=$([ "$scope" = main ] && echo classes || echo test-classes)
res=() packages=()
mkdir -p "$classes" generated-sources/r
for aar in aars/"$scope"/*.aar; do
    dir=aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
[ "$scope" = main ] || exit 0
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J generated-sources/r -F resources.ap_
