#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied to target/aar-files, their
# classes into target/classes (Maven puts no AAR on a class path). Copies src/main/java, less the files named in build-excluded.txt,
# to target/included-src; makes R (package zenvolor, plus the AARs' own R classes) and the resource
# APK with Debian's aapt; writes the test_config.properties that tells Robolectric where they are.
set -euo pipefail
root=$1
out=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/included-src" "$out/generated-sources/r"
mkdir -p "$out/included-src" "$out/generated-sources/r" "$out/robolectric-config/com/android/tools"
excluded=$(mktemp)
grep -v '^\s*\(#\|$\)' "$root/build-excluded.txt" | awk '{print $1}' | sed 's|^src/main/java/||' | sort > "$excluded" || true
(cd "$root/src/main/java" && find . -type f | sed 's|^\./||' | sort | comm -23 - "$excluded" \
  | tar -cf - -T -) | tar -C "$out/included-src" -xf -
rm -f "$excluded"

mkdir -p "$out/aars" "$out/classes" "$root/stubs/src/main/java"
for file in "$out"/aar-files/*.aar; do
  aar=$out/aars/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    unzip -qo "$aar/classes.jar" -d "$out/classes"
    for jar in "$aar"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out/classes"; done
    # aapt (v1) knows <id name=".."/> only as <item type="id" name=".."/>, and Debian's framework-res
    # has no android:lStar (API 31)
    [ ! -d "$aar/res" ] || find "$aar/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name=|<item type="id" name=|g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
done

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$out"/aars/*/; do
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# The manifest that the tests run with: the app's, with the activity that compose's ui-test-manifest
# declares (what a Gradle build merges into a test APK).
mkdir -p "$out/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$root/src/main/AndroidManifest.xml" > "$out/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --custom-package zenvolor ${extra:+--extra-packages "$extra"} \
  -M "$out/test-manifest/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/test-manifest/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=zenvolor
PROPS
