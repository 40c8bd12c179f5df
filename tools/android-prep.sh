#!/usr/bin/env bash
# Called by maven-antrun (generate-sources) with the build dir.
# 1. Copies src/main/java, less the files the README keeps out of the build, into target/app-src.
# 2. Unpacks the AARs' classes: main AARs into target/classes, test-only ones into target/test-classes.
# 3. Builds the resource table (resources.ap_) with Debian's aapt (v1) and compiles the R classes of the
#    libraries; the app's own R.java is the committed one, its ids pinned by res/values/public.xml.
# 4. Writes Robolectric's test_config.properties.
set -euo pipefail
T="$(cd "$1" && pwd)"; B="$(cd "$T/.." && pwd)"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)

# 1. sources: the kept-out list is the table in README.md between the kept-out markers
sed -n '/<!-- kept-out:start -->/,/<!-- kept-out:end -->/p' "$B/README.md" \
  | awk -F'`' '/^\| `/{print $2}' > "$T/kept-out.txt"
rm -rf "$T/app-src"; mkdir -p "$T/app-src"
tar -C "$B/src/main/java" --anchored --no-wildcards -X "$T/kept-out.txt" -cf - com | tar -C "$T/app-src" -xf -
missing=$(while read -r f; do [ -f "$B/src/main/java/$f" ] || echo "$f"; done < "$T/kept-out.txt")
[ -z "$missing" ] || { echo "android-prep: kept-out entries with no file: $missing" >&2; exit 1; }
echo "android-prep: $(find "$T/app-src" -type f | wc -l) source files built, $(wc -l < "$T/kept-out.txt") kept out"

# 2.-3. AARs and resources (skipped when the AAR set is unchanged since the last run)
stamp=$(ls -l "$T"/aars/all/*.aar "$B"/src/main/AndroidManifest.xml | md5sum | cut -d' ' -f1)-$(find "$B/src/main/res" $(ls -d "$B/src/main/assets" 2>/dev/null) -type f -exec md5sum {} + | sort | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/android-prep.stamp" 2>/dev/null)" != "$stamp" ] || [ ! -f "$T/resources.ap_" ] || [ ! -d "$T/classes/androidx" ]; then
  rm -rf "$T/aar" "$T/generated-sources/r"
  mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
  res_args=(); pkgs=(); rtxts=()
  # framework attrs known to the (API 29) framework-res.apk; AAR styleables using newer ones get them stripped
  aapt dump resources "$FW" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
    | sed 's#.*android:attr/##' | sort -u > "$T/fw-attrs.txt"
  for aar in "$T"/aars/all/*.aar; do
    n=$(basename "$aar" .aar); d="$T/aar/$n"
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    if [ -f "$T/aars/main/$n.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -q -o "$j" -x 'META-INF/versions/*' module-info.class -d "$out" 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-only syntax -> aapt v1: <id name="x"/> becomes <item type="id" name="x"/>
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      for attr in $(grep -rohE '<attr name="android:[A-Za-z0-9_]+"' "$d/res" | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u | comm -23 - "$T/fw-attrs.txt"); do
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E "s#<attr name=\"android:$attr\"[[:space:]]*/>##g" {} +
      done
      res_args+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); rtxts+=("$pkg=$d/R.txt"); fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
  aapt package -f -m --auto-add-overlay \
    -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res_args[@]}" \
    "${assets[@]}" -I "$FW" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
  java "$B/tools/RPatch.java" "$T/generated-sources/r" "${rtxts[@]}"
  find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
  javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"
  echo "$stamp" > "$T/android-prep.stamp"
  echo "android-prep: $(ls "$T"/aars/all/*.aar | wc -l) AARs, $(wc -l < "$T/r-sources.txt") R classes"
fi
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
