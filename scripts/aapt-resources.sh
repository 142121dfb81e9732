#!/usr/bin/env bash
# Packages the app's and the libraries' resources with Debian's aapt (v1), as the Android build would,
# so that Robolectric can load them. Run by Maven in generate-sources, after the .aar files are
# copied into <build>/aar-files.
#   usage: aapt-resources.sh <project dir> <build dir>
set -euo pipefail
project=$1
build=$2
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$project/src/main/AndroidManifest.xml

# Each .aar is unpacked into a folder of its own; its classes (and the jars inside it) go where
# javac and the tests find them.
rm -rf "$build/aars"
mkdir -p "$build/classes" "$build/aars"
for aar in "$build"/aar-files/*.aar; do
    unzip -qo "$aar" -d "$build/aars/$(basename "$aar" .aar)"
done
for jar in "$build"/aars/*/classes.jar "$build"/aars/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$build/classes"
done

# aapt v1 rejects three forms in the libraries' resources as shipped; a copy of each is mended.
rm -rf "$build/lib-res"
mkdir -p "$build/lib-res"
packages=()
lib_res_args=()
for dir in "$build"/aars/*/; do
    name=$(basename "$dir")
    [ -d "$dir/res" ] || continue
    cp -r "$dir/res" "$build/lib-res/$name"
    find "$build/lib-res/$name" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$build/lib-res/$name" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    lib_res_args+=(-S "$build/lib-res/$name")
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# First pass: lists every resource that exists (aapt writes R.txt only beside the R classes).
rm -rf "$build/r-symbols" "$build/public-res"
mkdir -p "$build/r-symbols/java" "$build/public-res/values"
aapt package -f -m -M "$manifest" -S "$project/src/main/res" "${lib_res_args[@]}" --auto-add-overlay \
    -I "$framework" -J "$build/r-symbols/java" --output-text-symbols "$build/r-symbols"

# The committed R.java fixes the app's ids: a public.xml keeps each one that exists at its value.
awk -v symbols="$build/r-symbols/R.txt" '
    BEGIN {
        while ((getline line < symbols) > 0) {
            split(line, f, " ")
            if (f[1] == "int") { exists[f[2] " " f[3]] = 1 }
        }
        print "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        print "<resources>"
    }
    /public static final class/ { type = $5 }
    /public static int/ {
        name = $4
        value = $6
        sub(/;$/, "", value)
        if (!((type " " name) in exists)) { next }
        resource = name
        if (type == "style") { gsub(/_/, ".", resource) }
        if (type == "id") { print "    <item type=\"id\" name=\"" resource "\"/>" }
        print "    <public type=\"" type "\" name=\"" resource "\" id=\"" value "\"/>"
    }
    END { print "</resources>" }
' "$project/src/main/java/com/cyrazo/alibaba/R.java" > "$build/public-res/values/public.xml"

# Second pass: the package itself and the libraries' R classes; the committed R.java stays the app's R.
rm -rf "$build/generated-sources/r"
mkdir -p "$build/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M "$manifest" -S "$build/public-res" -S "$project/src/main/res" "${lib_res_args[@]}" \
    --auto-add-overlay -I "$framework" -J "$build/generated-sources/r" --extra-packages "$extra" \
    -F "$build/resources.ap_"
rm -f "$build/generated-sources/r/com/cyrazo/alibaba/R.java"

# Robolectric finds the packaged resources and the manifest through this file on the test classpath.
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$build/resources.ap_
android_merged_manifest=$manifest
EOF
