#!/usr/bin/env bash
# Compiles Android resources with aapt1 (Debian 'aapt' 10.0.0) and puts AAR classes on the class path.
# Args: basedir aarDir aaptOut genSrcDir frameworkRes classesDir testClassesDir
set -euo pipefail
export LC_ALL=C
BASEDIR=$1 AAR_DIR=$2 OUT=$3 GEN=$4 FWRES=$5 CLASSES=$6 TEST_CLASSES=$7
APP_PKG=com.example.dbppa
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FWRES" ] || { echo "missing $FWRES: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/exploded" "$GEN" "$CLASSES" "$TEST_CLASSES"

# ---- 1. explode AARs; classes.jar (+ libs/*.jar) -> classes dir (main) / test-classes dir (test-only)
explode() { # aarFile destClassesDir
  local aar=$1 dest=$2 name d
  name=$(basename "$aar" .aar); d="$OUT/exploded/$name"
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  # aapt2-only syntax -> aapt1: <id name="x"/>  =>  <item type="id" name="x"/>
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  return 0
}
for aar in "$AAR_DIR"/main/*.aar; do explode "$aar" "$CLASSES"; done
for aar in "$AAR_DIR"/test/*.aar; do
  [ -f "$AAR_DIR/main/$(basename "$aar")" ] || explode "$aar" "$TEST_CLASSES"
done

# ---- 2. stub package 'android' declaring the API-31 attr (lStar) that API-29 framework-res lacks
#         (ids = android.R.attr values of the SDK 35 android-all jar)
STUB="$OUT/android-stub"
mkdir -p "$STUB/res/values"
cat > "$STUB/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$STUB/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -I "$FWRES" -F "$STUB/android-stub.apk"

# ---- 3. resource dirs (app first = highest priority) and library R packages
RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for d in "$OUT"/exploded/*/; do
  if [ -f "$AAR_DIR/main/$(basename "$d").aar" ]; then
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

# ---- 4. aapt1 package
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FWRES" -I "$STUB/android-stub.apk" \
  "${RES_ARGS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_" 2>&1 | { grep -v '^ResourceType W' || true; }  # the stub package triggers harmless 'entry count' warnings

# ---- 5. the app's R.java is checked in: verify its ids equal aapt's, then drop the generated copy
APP_R_DIR="$GEN/${APP_PKG//.//}"
r_ids() { # R.java -> sorted "class.field=decimal" lines
  awk 'match($0, /class [A-Za-z0-9_]+/) { cls = substr($0, RSTART + 6, RLENGTH - 6) }
       match($0, /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/) {
         s = substr($0, RSTART, RLENGTH); sub(/.*int /, "", s); gsub(/ /, "", s); print cls "." s }' "$1" |
  while IFS="=" read -r k v; do echo "$k=$((v))"; done | sort -t= -k1,1
}
# fields that both name with different ids (R.java also names resources that the project does not write)
MISMATCH=$(join -t= <(r_ids "$BASEDIR/src/main/java/${APP_PKG//.//}/R.java") <(r_ids "$APP_R_DIR/R.java") | awk -F= '$2 != $3')
if [ -n "$MISMATCH" ]; then
  echo "checked-in R.java disagrees with aapt (fix res/values/public.xml):" >&2; echo "$MISMATCH" >&2; exit 1
fi
echo "checked-in R.java matches aapt's ids"
rm -f "$APP_R_DIR/R.java"
