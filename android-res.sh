#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put under target/aar,
# puts their classes on the class paths, and links the app's and the AARs' resources with Debian's
# aapt into R classes (target/generated-sources/r) and target/resources.apk for Robolectric.
set -euo pipefail
t=target
res=()
packages=com.karumi.dexter
for aar in "$t"/aar/*/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */test/*) classes=$t/test-classes ;;
        *) classes=$t/classes ;;
    esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    # The test-only AARs (Robolectric's) need no R class.
    if [ -d "$dir/res" ] && [ "$classes" = "$t/classes" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -F "$t/resources.apk"
