#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts every unpacked AAR's classes on the class path,
# makes R for the app and every library package with aapt (with the AARs' assets merged under the app's), and Java
# from src/main/proto with protoc.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/proto"
res_args=() packages=() aar_assets=()
while IFS= read -r aar; do
  dir="$target/aars/${aar#"$target/aar-files/"}"; dir=${dir%.aar}
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
done < <(find "$target/aar-files" -name '*.aar')
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  done
  [ -d "$dir/assets" ] && aar_assets+=("$dir/assets")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
  fi
done < <(find "$target/aars" -name AndroidManifest.xml | sort)
# One assets folder for aapt: every AAR's assets (fonts the pickers load), then the app's own on top.
rm -rf "$target/merged-assets"; mkdir -p "$target/merged-assets"
for assets in "${aar_assets[@]}" src/main/assets; do
  cp -r "$assets/." "$target/merged-assets/"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$target/merged-assets" -I "$framework" -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
protos=(src/main/proto/*.proto)
if [ -e "${protos[0]}" ]; then
  protoc -Isrc/main/proto --java_out="$target/generated-sources/proto" "${protos[@]}"
fi
