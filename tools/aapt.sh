#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes into target/classes,
# and runs Debian's aapt 1 over the app's and the libraries' resources: one R with the same ids for
# the app and for every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
base=$(cd "$1" && pwd)
target="$base/target"
aars="$target/aar"
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/assets" \
    "$target/test-classes/com/android/tools"
resdirs=()
packages=()
for f in "$target"/aar-files/*.aar; do
    d="$aars/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$target/classes" -x 'META-INF/*'; fi
    done
    res="$d/res"
    [ -d "$res" ] || continue
    # aapt 1 knows no resources of API 31 and later, nor some aapt2-era forms.
    rm -rf "$res"/*-v3[1-9]
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[A-Za-z]+")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' {} +
    find "$res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    find "$res" -path '*/color*' -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
    resdirs+=(-S "$res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${resdirs[@]}" -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=tube.free.downloader
PROPS
