#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes into target/classes (test-only
# AARs into target/test-classes), their resources beside the project's, then runs aapt once to make
# the R classes (the project's and each AAR's package) and the resource package Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen" && mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes" "$work/ids/values"
res_args=() packages=()
echo '<resources>' > "$work/ids/values/aar_ids.xml"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  case $name in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'; done
  case $name in androidx.test.*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id> elements in values and a format on android: attributes inside a styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g'
    res_args+=(-S "$dir/res")
  fi
  # Material's layouts name ids before they are declared: declare every id the AAR's R.txt lists.
  [ -f "$dir/R.txt" ] && awk '$1 == "int" && $2 == "id" {print "  <item type=\"id\" name=\"" $3 "\"/>"}' "$dir/R.txt" >> "$work/ids/values/aar_ids.xml"
done
echo '</resources>' >> "$work/ids/values/aar_ids.xml"
sort -u -o "$work/ids/values/aar_ids.xml.body" <(grep '<item' "$work/ids/values/aar_ids.xml")
{ echo '<resources>'; cat "$work/ids/values/aar_ids.xml.body"; echo '</resources>'; } > "$work/ids/values/aar_ids.xml"
rm "$work/ids/values/aar_ids.xml.body"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^so.plotline.insights$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" -S "$work/ids" \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_" --output-text-symbols "$work"
