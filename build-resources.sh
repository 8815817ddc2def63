#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes onto the class
# path, res/ into aapt), runs one aapt over the app, stubs/ and every AAR to write R and the
# resource apk, and writes the config that Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/robolectric-config/com/android/tools
res=(-S src/main/res)
[ -d stubs/res ] && res+=(-S stubs/res)
# Assets of the app and of every AAR (e.g. libphonenumber's metadata), merged for Robolectric.
assets=$t/merged-assets
rm -rf $assets; mkdir -p $assets
[ -d src/main/assets ] && cp -r src/main/assets/. $assets/
packages=com.zendavio.smascorelib:com.zendavio.androidtools:com.zendavio.materialLoadingbutton:com.ixsafen.android.sdk.capture:com.stepstone.stepper
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d $t/classes
        done
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $assets/
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 -M src/main/AndroidManifest.xml -I $framework \
    "${res[@]}" -A $assets -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$packages"
cat > $t/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$assets
android_custom_package=com.zendavio.smasbaseuserapp
PROPS
