#!/usr/bin/env bash
# Run by the pom (phase initialize) after the AARs are copied into target/aar-files: unpacks
# each into target/aars and their classes into target/classes (Maven puts no AAR on a class path), links the app's and the AARs'
# resources with Debian's aapt into target/res/resources.ap_ and the R classes (target/generated-sources/r),
# and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target A=$PWD/target/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$T/aars.stamp" ] || [ -n "$(find "$T/aar-files" -newer "$T/aars.stamp")" ]; then
  rm -rf "$A" && mkdir -p "$A" "$T/classes"
  for f in "$T"/aar-files/*.aar; do unzip -qo "$f" -d "$A/$(basename "$f" .aar)"; done
  for j in "$A"/*/classes.jar "$A"/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  rm -f "$T/classes/META-INF/MANIFEST.MF"
  # aapt links against API 29's framework: leave out folders for newer APIs
  find "$A" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' -regex '.*-v3[0-9]$' -exec rm -rf {} +
  # and write newer resource syntax in the form it reads: <id>, android attrs redeclared with a
  # format, ids used in a layout before their @+id, and material's macros (replaced by their values)
  find "$A" -path '*/res/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  find "$A" -path '*/res/*' -name '*.xml' -exec perl -0777 -pi -e \
    's/<id name=/<item type="id" name=/g; s/ *<attr name="android:lStar"\/>\n//g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g' {} +
  for v in $(grep -l '<macro ' "$A"/*/res/values/values.xml); do
    find "$(dirname "$(dirname "$v")")" -name '*.xml' -exec perl -0777 -pi -e \
      'BEGIN { local $/; open my $f, "<", "'"$v"'"; %m = <$f> =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
       s/\@macro\/([\w.]+)/$m{$1}/g; s/ *<macro [^\n]*\n//g' {} +
  done
  touch "$T/aars.stamp"
fi

# app first: its resources take precedence
args=(-S src/main/res) libs=()
for d in "$A"/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && args+=(-S "$d/res")
  [ -f "$d/R.txt" ] && libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt")
done
mkdir -p "$T/res"
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I "$FRAMEWORK" -F "$T/res/resources.ap_" -J "$T/res" --output-text-symbols "$T/res"
# core's ColorStateListItem reads android:lStar (API 31, 0x0101063e), which API 29's aapt lacks:
# put it back into the symbols, where the runtime (API 35) has it
perl -pi -e 's/(styleable ColorStateListItem \{ 0x010101a5, 0x0101031f)/$1, 0x0101063e/;
  s/(ColorStateListItem_(?:alpha|lStar)) (\d+)/"$1 ".($2+1)/e;
  $_ .= "int styleable ColorStateListItem_android_lStar 2\n" if /ColorStateListItem_android_color /' "$T/res/R.txt"

# R classes: the app's holds every symbol, a library's those of its R.txt, with the linked values
rm -rf "$T/generated-sources/r"
r_class() { # package, symbols file
  local dir="$T/generated-sources/r/${1//.//}"
  mkdir -p "$dir"
  awk -v pkg="$1" 'NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    ($2 " " $3) in val && !seen[$2 " " $3]++ { body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}" }' "$T/res/R.txt" "$2" > "$dir/R.java"
}
r_class com.veltedor.cameraui "$T/res/R.txt"
for l in "${libs[@]}"; do r_class $l; done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/res/resources.ap_
android_custom_package=com.veltedor.cameraui
PROPS
