#!/bin/bash
# Build step: puts the classes of every AAR where javac sees them and links the resources
# with aapt, giving the app's R and each library's R (see README "Build").
set -e
base="$1"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
res_args=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # legacy aapt rejects <id name="x"/> in values files
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' {} +
        fi
    fi
    # androidx.test classes belong to the tests only
    dest="$t/classes"
    case "$name" in androidx.test.*) dest="$t/test-classes";; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1
    done
    if [ -d "$dir/res" ] && [ "$dest" = "$t/classes" ]; then
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -I "$fw" -J "$t/generated-sources/r" -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/app.ap_
android_custom_package=com.countrycom.bubbletone
PROPS
