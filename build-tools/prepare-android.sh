#!/usr/bin/env bash
# Build step run by Maven in generate-sources (there is no Android SDK or Gradle here):
#  1. unpacks each AAR that copy-dependencies put in target/aar/{main,test}: its classes.jar and
#     libs/*.jar go into target/classes (test-only AARs into target/test-classes);
#  2. runs Debian's aapt over the app's res and the libraries' res to make R for the app package
#     and for every library package that has resources, and target/resources.ap_;
#  3. writes Robolectric's test_config.properties.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(pwd)
fw=/usr/share/android-framework-res/framework-res.apk
x=$target/aar-x
rm -rf "$x" "$target/generated-sources/r"
mkdir -p "$x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1 = aar folder, $2 = classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$aar" -x 'jni/*' -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
  done
  return 0
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# Framework attributes that aapt's framework-res.apk (API 29) knows.
known=$target/framework-attrs.txt
aapt dump resources "$fw" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$known"

res_args=() ; packages=()
for d in "$x"/*/; do
  [ -d "$d/res" ] || continue
  # aapt 1 does not take aapt2's <id name="x"/>, nor framework attrs newer than API 29.
  find "$d/res" -path '*/values*' -name '*.xml' | while read -r f; do
    perl -0pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' "$f"
    perl -0pi -e '
      BEGIN { open K, "<", "'"$known"'"; %k = map { chomp; $_ => 1 } <K>; }
      s/[ \t]*<(attr|item) name="android:([A-Za-z0-9_]+)"(?:\s*\/>|[^>]*>.*?<\/\1>)[ \t]*\n?/$k{$2} ? $& : ""/gse' "$f"
  done
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$fw" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --output-text-symbols "$target" "${extra[@]}"

# ContextCompat.getColorStateList reads the styleable alias of the dropped android:lStar.
find "$target/generated-sources/r" -name R.java | while read -r r; do
  v=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);/\1/p' "$r")
  if [ -n "$v" ]; then
    perl -pi -e 's/(public static final int ColorStateListItem_lStar=)/public static final int ColorStateListItem_android_lStar='"$v"';\n        $1/' "$r"
  fi
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dorsafen.ion.ignite
PROPS
