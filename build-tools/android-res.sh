#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied the AARs into target/aar/main (compile+runtime) and target/aar/test (test only).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Produces:
#   target/classes/**                        classes.jar (+ libs/*.jar) of every compile/runtime AAR
#   target/test-classes/**                   classes.jar of every test-only AAR (androidx.test:monitor, ...)
#   target/generated-sources/aapt/**/R.java  R of com.alsara.tm and of every library package
#   target/resources.ap_                     compiled resources + binary manifest (Robolectric loads it)
#   target/test-classes/com/android/tools/test_config.properties  (tells Robolectric where they are)
set -euo pipefail
BASE=${1:?basedir}; TARGET=${2:?build directory}
APP_PKG=com.alsara.tm
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk   # Debian: android-framework-res (API 29)
MANIFEST=$BASE/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

EXPLODED=$TARGET/aar/exploded
rm -rf "$EXPLODED"; mkdir -p "$EXPLODED" "$TARGET/classes" "$TARGET/test-classes"

explode() {   # $1 = aar, $2 = folder its classes go to
  local dir=$EXPLODED/$(basename "$1" .aar)
  mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
  for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
}

res_args=(); pkgs=()
for aar in "$TARGET"/aar/main/*.aar; do
  explode "$aar" "$TARGET/classes"
  dir=$EXPLODED/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt (v1) does not know the <id name="x"/> shorthand of aapt2-built AARs
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # a library gets its own R class (androidx.appcompat.R, ...) if it has symbols
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$TARGET"/aar/test/*.aar; do explode "$aar" "$TARGET/test-classes"; done

# Debian's framework-res.apk is API 29; androidx.core >= 1.7 uses android:attr/lStar (API 31).
# A stub "android" package pins that one attribute to its real id (android.R.attr.lStar = 0x01010647).
STUB=$TARGET/aapt-stub
rm -rf "$STUB"; mkdir -p "$STUB/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
cat > "$STUB/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/android-stub.apk"

GEN=$TARGET/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(IFS=:; echo "${pkgs[*]}")
cmd=(aapt package -f -m --auto-add-overlay
  -M "$MANIFEST"
  -S "$BASE/src/main/res" "${res_args[@]}"
  -I "$FRAMEWORK_RES" -I "$STUB/android-stub.apk"
  -J "$GEN" --extra-packages "$extra"
  -F "$TARGET/resources.ap_")
echo "${cmd[*]}" > "$TARGET/aapt-command.txt"
# aapt warns once per lookup of the stub attribute ("ResourceType W ... beyond type entryCount"): hide those
if ! "${cmd[@]}" > "$TARGET/aapt.log" 2>&1; then cat "$TARGET/aapt.log" >&2; exit 1; fi
grep -v '^ResourceType W' "$TARGET/aapt.log" || true

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
PROPS
