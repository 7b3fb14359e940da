#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars and
# target/test-aars, puts their classes on the class paths, and links the app's resources with theirs
# through Debian's aapt, writing the R classes and the resources file that Robolectric reads.
set -e
cd "$(dirname "$0")"
top=$(pwd)
rm -rf target/aar
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=""
packages=""
for aar in target/aars/*.aar target/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    dir=target/aar/$(basename "$aar" .aar)
    classes=target/classes
    case "$aar" in target/test-aars/*) classes=target/test-classes ;; esac
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$top/$jar")
    done
    if [ "$classes" = target/classes ] && [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res \
    --extra-packages "${packages#:}" \
    -J target/generated-sources/r \
    -F target/resources.ap_
