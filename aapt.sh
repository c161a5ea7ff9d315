#!/bin/bash
# Android's build, the part Maven lacks: unpacks the AARs that Maven copied into target/aar, puts
# their classes on the class paths, and compiles src/main/res with theirs into the resource package
# Robolectric loads, with the libraries' own R classes. The committed R.java files stay the app's R.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() packages=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in "$T"/aar/$scope/*.aar; do
        dir=$T/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        [ $scope = test ] && continue
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id> tag of aapt2's
            grep -rlZ '<id ' "$dir/res" | xargs -0r sed -i 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g'
            res+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/at/spotty/peak/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=at.spotty.peak
END
