#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and links the app's res/ with theirs through
# Debian's aapt, writing R for the app and every library package. Called by Maven (generate-sources).
# Usage: link-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
res=$target/aar-res
rm -rf "$res" "$target/generated-sources/r"
mkdir -p "$res" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name/
  [[ -d $dir ]] || unzip -qo "$aar" -d "$dir"
  # androidx.test:monitor is a test dependency of Robolectric: its classes go with the tests.
  out=$target/classes
  [[ $name == monitor-* ]] && out=$target/test-classes
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
  done
  if [[ -d ${dir}res && -n $(ls -A "${dir}res") ]]; then
    cp -r "${dir}res" "$res/$name"
    # aapt v1 (framework API 29) rejects a few newer forms in the libraries' resources.
    find "$res/$name" -path '*/values*/*.xml' -exec perl -0pi -e '
      s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr name="android:lStar"\s*/>}{<attr format="float" name="android_lStar"/>}g;
      s{(<attr\b[^>]*>)}{my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge;
    ' {} +
    find "$res/$name" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    args+=(-S "$res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
