#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class paths and makes R with Debian's aapt (v1).
# Run by Maven (exec-maven-plugin, generate-sources) from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" "$T/generated-sources/r"

# unzip_aar AAR CLASSES_DIR: unpacks an AAR once, and its classes.jar and libs/*.jar into CLASSES_DIR
unzip_aar() {
  local aar=$1 dest=$2 name dir jar
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  return 0
}

# patch_res SRC DEST: a library's res/ made readable for aapt v1
patch_res() {
  local src=$1 dest=$2 d q v
  rm -rf "$dest"
  mkdir -p "$dest"
  for d in "$src"/*/; do
    q=$(basename "$d")
    v=$(echo "$q" | grep -oE -- '-v[0-9]+' | tr -dc '0-9' || true)
    if [ -n "$v" ] && [ "$v" -ge 30 ]; then continue; fi
    cp -r "$d" "$dest/$q"
  done
  find "$dest" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
    -e 's/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
  find "$dest" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
}

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  unzip_aar "$aar" "$T/classes"
  dir="$T/aar-x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    patch_res "$dir/res" "$dir/res-aapt"
    res_args+=(-S "$dir/res-aapt")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.coordinatorlayout keeps the R.java of the first commit (its values are pinned in public.xml)
    [ "$pkg" != androidx.coordinatorlayout ] && packages+=("$pkg")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] && unzip_aar "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  -I "$FRAMEWORK" --auto-add-overlay ${extra:+--extra-packages "$extra"} -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
