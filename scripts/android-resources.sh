#!/usr/bin/env bash
# Android's build steps that Maven lacks: unpacks the AARs that Maven copied into target/aar (their
# classes go into target/classes), lets aapt make the R classes of the app and of every library
# package together with the resource package that Robolectric reads, and writes BuildConfig.
set -euo pipefail
cd "$(dirname "$0")/.."
build_type=${1:-debug}
target=$PWD/target
gen=$target/generated-sources/android
rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/classes" "$target/aar-unpacked" "$gen/com/sellarel/android" "$target/test-classes/com/android/tools"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$gen/com/sellarel/android/BuildConfig.java" <<JAVA
package com.sellarel.android;

public final class BuildConfig {
    public static final boolean DEBUG = $([ "$build_type" = debug ] && echo true || echo false);
    public static final String BUILD_TYPE = "$build_type";
}
JAVA

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sellarel.android
PROPS
