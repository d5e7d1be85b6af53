#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and
# generates R (the app's and each library's) and resources.ap_ with Debian's aapt.
# Called by Maven in generate-sources: android.sh <basedir> <build directory>
set -e
base=$1; out=$2
unpack() { # <aar folder> <classes folder>
  for aar in "$out/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out/$2" -x 'META-INF/*'
    done
    echo "$dir" >> "$out/aar/$1.list"
  done
}
mkdir -p "$out/aar" "$out/classes" "$out/test-classes"
rm -f "$out/aar/"*.list
unpack aar-main classes
unpack aar-test test-classes
res=(-S "$base/src/main/res"); pkgs=()
while read -r dir; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < "$out/aar/aar-main.list"
mkdir -p "$out/generated-sources/r"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
/usr/bin/aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" "${res[@]}"
