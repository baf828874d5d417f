#!/usr/bin/env bash
# Called by Maven (pom.xml), which copies the AARs but puts none on a class path: unpacks their
# classes into target/classes (test AARs into target/test-classes), links the project's and the
# AARs' resources with Debian's aapt into R classes and a resource apk, and tells Robolectric
# where that apk is.
set -euo pipefail
base=$1
target=$base/target
aars=$target/aar
res=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$aars/$scope"/*.aar; do
        x=$aars/x/$(basename "$aar" .aar)
        rm -rf "$x" && mkdir -p "$x"
        unzip -qo "$aar" -d "$x"
        if [ -f "$x/classes.jar" ]; then
            unzip -qo "$x/classes.jar" -d "$x/classes"
            rm -rf "$x/classes/META-INF"
            cp -r "$x/classes/." "$classes"
        fi
        if [ "$scope" = main ] && [ -s "$x/R.txt" ]; then
            [ -d "$x/res" ] && res+=(-S "$x/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
        fi
    done
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=arch.talent.permissions
PROPS
