#!/usr/bin/env bash
# The Android part of the Maven build (exec-maven-plugin, phase generate-resources).
# Args: minSdk targetSdk framework-res.apk manifest-merger-classpath
#  1. unzips each AAR's classes into target/classes (test-only AARs into target/test-classes);
#  2. merges src/main/AndroidManifest.xml with the AARs' manifests (a main and a test manifest);
#  3. packages the app's and the AARs' resources with aapt into target/resources.ap_ and writes
#     one R.java a library package; the app keeps its own R.java, so aapt's copy of it is dropped;
#  4. compiles the library R classes into target/classes.
set -euo pipefail
min_sdk=$1 target_sdk=$2 framework=$3 merger_cp=$4
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # scope dir-of-aars classes-dir
  local scope=$1 src=$2 classes=$3
  find "$src" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
    local name out
    name=$(basename "$aar" .aar)
    out="$t/aar/$scope/$name"
    mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$classes"; done
    if [ -d "$out/res" ]; then # old aapt knows neither lStar nor <id name=".."/>
      find "$out/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    fi
  done
}
unpack main "$t/aars/main" "$t/classes"
unpack test "$t/aars/test" "$t/test-classes"

libs() { find "$t/aar/$1" -maxdepth 2 -name AndroidManifest.xml | sort | paste -sd: -; }
merge() { # out libs
  java -cp "$merger_cp" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "$2" --out "$1" --property PACKAGE=com.tornerix.notifyme \
    --property MIN_SDK_VERSION="$min_sdk" --property TARGET_SDK_VERSION="$target_sdk" > "$t/merger.log" 2>&1 || { cat "$t/merger.log"; exit 1; }
}
merge "$t/AndroidManifest.xml" "$(libs main)"
merge "$t/AndroidManifest-test.xml" "$(libs main):$(libs test)"

res_args=() packages=()
for dir in "$t"/aar/main/* "$t"/aar/test/*; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/com/tornerix/notifyme/R.java"
find "$t/generated-sources/r" -name R.java > "$t/r-sources.txt"
javac -nowarn -d "$t/classes" @"$t/r-sources.txt"
