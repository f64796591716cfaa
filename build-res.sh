#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): unpacks the support library's AARs, puts their
# classes into the main output (androidx.test's into the test output), and runs Debian's aapt to
# make R (the app's and every AAR's) and the resource package that Robolectric loads.
set -euo pipefail
aars=$1 classes=$2 testClasses=$3 gen=$4 apk=$5
mkdir -p "$classes" "$testClasses" "$gen"
res=() pkgs=()
for f in "$aars"/*.aar; do
  d=${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  case $(basename "$d") in
    androidx.test*) (cd "$testClasses" && jar xf "$d/classes.jar"); continue ;;
  esac
  [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
rm -rf "$classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$apk" --extra-packages "$extra"
