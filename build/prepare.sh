#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes onto the class paths, compiles and
# links the resources with Debian's aapt2 (R for the app and for each AAR, engine ids pinned from the
# committed valrarix/_engine30/R.java), and writes the config through which Robolectric loads them.
set -euo pipefail
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
A=$T/aapt
rm -rf "$A" "$T/generated-sources/r"
mkdir -p "$A/lib" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# The AARs: classes.jar onto the class path, res/ into the link, their package gets an R.
packages=()
inputs=()
unpack() { # aar, classes dir
    local name; name=$(basename "$1" .aar)
    unzip -q -o "$1" classes.jar AndroidManifest.xml 'res/*' -d "$A/lib/$name" 2>/dev/null || true
    [ -f "$A/lib/$name/classes.jar" ] && unzip -q -o "$A/lib/$name/classes.jar" -d "$2" -x 'META-INF/*'
    if [ -d "$A/lib/$name/res" ]; then
        aapt2 compile --dir "$A/lib/$name/res" -o "$A/$name.zip"
        inputs+=("$A/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A/lib/$name/AndroidManifest.xml" | head -1)")
    fi
}
for f in "$T"/aar/main/*.aar; do [ -e "$f" ] && unpack "$f" "$T/classes"; done
for f in "$T"/aar/test/*.aar; do [ -e "$f" ] && unzip -q -o "$f" classes.jar -d "$A/test" && unzip -q -o "$A/test/classes.jar" -d "$T/test-classes" -x 'META-INF/*'; done

# Every id of the engine's R.java keeps its value in the app's resource table.
awk '/static final class [a-z]+/ { type = $5 } type != "styleable" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
        sub(/;/, "", $7); printf "com.telvevex.beanboozled:%s/%s = 0x%08x\n", type, $5, $7 }' \
    src/main/java/valrarix/_engine30/R.java > "$A/stable-ids.txt"

manifest=src/main/AndroidManifest.xml
aapt2 compile --dir src/main/res -o "$A/app.zip"
# The app's resources over the AARs' ones.
linked=(--manifest "$manifest" -I "$FRAMEWORK" --auto-add-overlay -A src/main/assets "${inputs[@]}" -R "$A/app.zip")
extra=$(IFS=:; echo "${packages[*]:-}")
aapt2 link -o "$A/resources.ap_" "${linked[@]}" --java "$T/generated-sources/r" \
    --stable-ids "$A/stable-ids.txt" --emit-ids "$A/ids.txt" ${extra:+--extra-packages "$extra"}

# Tests run on the same table plus their own data that the engine can only load as resources by name
# (raw <name>_dds, raw <name> as TGA), the main ids kept.
aapt2 compile --dir src/test/res -o "$A/test.zip"
aapt2 link -o "$A/resources-test.ap_" "${linked[@]}" --stable-ids "$A/ids.txt" -R "$A/test.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$manifest")
android_resource_apk=$A/resources-test.ap_
android_merged_assets=$(realpath src/main/assets)
android_custom_package=com.telvevex.beanboozled
PROPS
