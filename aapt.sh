#!/usr/bin/env bash
# Android build step that Maven has no plugin for, run by pom.xml before compiling:
# 1. unpacks the classes.jar of each AAR that Maven copied to target/aars into target/classes,
#    so that the compiler and Robolectric find the library classes;
# 2. runs Debian's aapt on the app's resources, the stand-ins' resources and every AAR's res/:
#    R.java for the app and for each library whose code reads its own R, and an APK of the
#    resources that Robolectric loads (com/android/tools/test_config.properties points at it).
set -euo pipefail
cd "$(dirname "$0")"
target=target
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
pkg=com.gallerex.tar_one

rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_dirs=(-S src/main/res -S stubs/res)
extra=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-res/$name
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    [[ -d $dir/res ]] && res_dirs+=(-S "$dir/res")
    lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # A library needs its own R when its classes name it
    if [[ -n $lib && -f $dir/classes.jar && $(unzip -p "$dir/classes.jar" | grep -ac "${lib//.//}/R\\\$") != 0 ]]; then
        extra+=("$lib")
    fi
done
extra_list=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework" \
    --custom-package "$pkg" ${extra_list:+--extra-packages "$extra_list"} \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=$pkg
EOF
