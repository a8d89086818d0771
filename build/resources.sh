#!/bin/bash
# Puts the unpacked AARs' classes on the class path and links the app's resources with theirs
# (Debian's aapt): writes R for the app, each library package and the gauge SDK, the resource
# table target/resources.ap_, and the test config through which Robolectric finds the app.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
pkgs=com.lanrelin.sdklib
for f in $T/aar-files/*.aar; do
    d=$T/aars/$(basename "$f" .aar)
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for d in $T/aars/*/; do
    name=$(basename "$d")
    out=$T/classes
    [[ "$name" == androidx.test* ]] && out=$T/test-classes
    for jar in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d $out 2>/dev/null || true
    done
    [[ "$name" == androidx.test* ]] && continue
    [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && res+=(-S "$d"res)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --auto-add-overlay --extra-packages "$pkgs" \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.raldetia.mcaliper
PROPS
