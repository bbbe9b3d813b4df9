#!/bin/bash
# Build step run by Maven (initialize phase), see pom.xml:
#  1. merges the classes.jar of every unpacked AAR into target/aar/classes.jar (test-only AARs into test-classes.jar);
#  2. stages src/main/java, less the files listed in build/not-compiling.txt and build/waiting.txt, into
#     target/staged-src, and src/test/java, less those in build/waiting.txt, into target/staged-test;
#  3. runs Debian's aapt: R for the app, for com.lanvino.common and for each AAR package with resources
#     (same ids), and the resource package that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
for kind in main test; do # unpack each AAR that Maven copied into its own folder
    rm -rf "${T:?}/aar/$kind" && mkdir -p "$T/aar/$kind"
    for f in "$T/aar/files/$kind"/*.aar; do unzip -qo "$f" -d "$T/aar/$kind/$(basename "$f" .aar)"; done
done
merge() { # $1 = folder of unpacked AARs, $2 = merged jar
    rm -rf "$T/aar/tmp" && mkdir -p "$T/aar/tmp"
    for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/aar/tmp" || [ $? -eq 11 ]; fi # 11: an empty jar
    done
    rm -f "$2" && (cd "$T/aar/tmp" && zip -qr "../$(basename "$2")" .)
    rm -rf "$T/aar/tmp"
}
merge "$T/aar/main" "$T/aar/classes.jar"
merge "$T/aar/test" "$T/aar/test-classes.jar"

rm -rf "$T/staged-src" && cp -r src/main/java "$T/staged-src"
{ grep -v '^\s*\(#\|$\)' build/not-compiling.txt || true; } | (cd "$T/staged-src" && xargs -r rm -f --)
rm -rf "$T/staged-test" && cp -r src/test/java "$T/staged-test"
{ grep -v '^\s*\(#\|$\)' build/waiting.txt || true; } | sed -n 's|^src/main/java/||p' | (cd "$T/staged-src" && xargs -r rm -f --)
{ grep -v '^\s*\(#\|$\)' build/waiting.txt || true; } | sed -n 's|^src/test/java/||p' | (cd "$T/staged-test" && xargs -r rm -f --)

RES=(-S src/main/res)
PKGS=com.lanvino.common
for d in "$T"/aar/main/*/; do
    if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$PKGS" \
    -F "$T/resources.ap_"

# Robolectric's binary resources mode reads this from the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lanvino.voip
PROPS
