#!/usr/bin/env bash
# Called by pom.xml before compiling. Unpacks the AndroidX AARs that Maven copied into
# $1/main and $1/test, puts their classes where kotlinc, javac and surefire see them,
# links the app's and their resources with Debian's aapt into $2/resources.apk (the APK
# Robolectric loads) and compiles the libraries' R classes. The app's R.java is committed.
set -euo pipefail
aars=$1 target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android.sh: needs Debian's aapt and android-framework-res" >&2; exit 1; }
rm -rf "$aars/x" "$target/r"
mkdir -p "$aars/x" "$target/r" "$target/classes" "$target/test-classes"
res=() packages=()
for scope in main test; do
  dest=$target/classes
  [ $scope = test ] && dest=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$aars/main/$name.aar" ] && continue
    dir=$aars/x/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    # aapt 1 reads neither aapt2's <id name=""/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's| android:lStar="[^"]*"||g' {} +
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -A "$root/src/main/assets" -I "$framework" -F "$target/resources.apk" \
  -J "$target/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$target/r/io/garrelio/sgappsbridge/R.java"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
