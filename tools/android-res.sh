#!/usr/bin/env bash
# Android resource + AAR step of the Maven-only build (exec-maven-plugin, phase generate-sources).
# Usage: android-res.sh <basedir> <build-dir> <app-package> [extra-packages p1:p2]
#  (extra packages ship no AAR: aapt writes their R from the app's symbols)
#  1. unzips the .aar files that maven-dependency-plugin copied to target/aar-files (main) and
#     target/aar-test-files (test-only) into target/aar/<g.a-v>/ and target/aar-test/<g.a-v>/
#  2. puts every AAR's classes.jar (+ libs/*.jar) on the class path by extracting it into
#     target/classes (test-only AARs: target/test-classes)
#  3. runs Debian's aapt over src/main/res + every AAR's res/  ->  target/android/resources.ap_,
#     R.java for the app and one R.java per library package, all with the same ids
#  4. writes com/android/tools/test_config.properties (test class path) for Robolectric
# Env: AAPT (aapt), ANDROID_FRAMEWORK_RES (framework-res.apk), AAPT_MAX_API (29),
#      LIB_R=rtxt (default: library R = symbols of the AAR's R.txt) | extra-packages (aapt
#      --extra-packages: every library R gets every symbol; ~2.3M lines of Java here, +15 s javac)
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2; PKG=$3; EXTRA=${4:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAX_API=${AAPT_MAX_API:-29}
AAPT=${AAPT:-aapt}
LIB_R=${LIB_R:-rtxt}
command -v "$AAPT" >/dev/null || { echo "android-res: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res: missing $FRAMEWORK (apt-get install android-framework-res)" >&2; exit 1; }

AAR=$OUT/aar; AAR_TEST=$OUT/aar-test
GEN=$OUT/generated-sources/aapt
AND=$OUT/android
rm -rf "$GEN" "$AND" "$AAR" "$AAR_TEST"
mkdir -p "$GEN" "$AND/res" "$AND/symbols" "$OUT/classes" "$OUT/test-classes" "$AAR" "$AAR_TEST"
shopt -s nullglob

unpack_aars() { # <dir of .aar files> <dest>
  local f
  for f in "$1"/*.aar; do unzip -qo "$f" -d "$2/$(basename "$f" .aar)"; done
}

extract_classes() { # <unpacked aar> <dest>: classes.jar + libs/*.jar -> dest
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do unzip -qqo "$j" -d "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
  rm -rf "$2/META-INF/versions"
}

# AAR res/ was written for aapt2; make it digestible for aapt (v1)
sanitize_res() { # <res dir>
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    # aapt2 shorthand <id name="x"/>  ->  <item type="id" name="x"/>
    s{<id(\s[^>]*?)/>}{<item type="id"$1/>}g;
    s{<id(\s[^>]*?)>\s*</id>}{<item type="id"$1/>}g;
    # re-declaring the format of an android: attr is an error in aapt
    s{(<attr\s[^>]*>)}{ my $t=$1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge;
  '
  # aapt2 accepts forward references to ids declared later; aapt wants "@+id/"
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

# library R.java = the AAR's own symbols (R.txt, ids 0x0) with the app's final values
gen_lib_r() { # <package> <app R.txt> <lib R.txt>...
  local pkg=$1 app=$2; shift 2
  local dir="$GEN/${pkg//.//}"
  mkdir -p "$dir"
  sort -u "$@" | awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    { k = $2 " " $3
      if (!(k in val)) { if (++missing <= 4) first = first " " $2 "/" $3; next }
      if (!($2 in body)) types[++n] = $2
      body[$2] = body[$2] sprintf("    public static final %s %s = %s;\n", $1, $3, val[k]) }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
          print "}"
          if (missing) printf "android-res: %s: %d R.txt symbols absent from the app (left out of its R):%s ...\n", pkg, missing, first > "/dev/stderr" }
  ' "$app" - > "$dir/R.java"
}

unpack_aars "$OUT/aar-files" "$AAR"
unpack_aars "$OUT/aar-test-files" "$AAR_TEST"

res_args=(-S "$BASE/src/main/res")      # first -S wins: app res override library res
declare -A lib_rtxt=()
for d in "$AAR"/*/; do
  name=$(basename "$d")
  extract_classes "$d" "$OUT/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$AND/res/$name"
    sanitize_res "$AND/res/$name"
    # cropper ships its sample app's AppBaseTheme (a platform theme with a title or action bar):
    # it would replace QMUI's AppBaseTheme, the root of the app's theme
    case $name in com.edmodo.cropper-*) rm -rf "$AND/res/$name"/values-v1[14]
      perl -0pi -e 's{<style name="App(Base)?Theme".*?</style>}{}gs' "$AND/res/$name/values/values.xml" ;; esac
    res_args+=(-S "$AND/res/$name")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$PKG" ]; then
    lib_rtxt[$p]="${lib_rtxt[$p]:-} $d/R.txt"
  fi
done
for d in "$AAR_TEST"/*/; do extract_classes "$d" "$OUT/test-classes"; done

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")
for d in "$AAR"/*/assets/; do asset_args+=(-A "$d"); done

extra_args=()
if [ "$LIB_R" = extra-packages ]; then
  extra_args=(--extra-packages "$(printf '%s\n' "${!lib_rtxt[@]}" ${EXTRA//:/ } | sort | paste -sd: -)")
elif [ -n "$EXTRA" ]; then
  extra_args=(--extra-packages "$EXTRA")
fi

# --max-res-version: drop values-v30/-v31... dirs whose attrs the API 29 framework lacks
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" --max-res-version "$MAX_API" \
  "${extra_args[@]}" \
  -J "$GEN" --output-text-symbols "$AND/symbols" \
  -F "$AND/resources.ap_"

if [ "$LIB_R" != extra-packages ]; then
  for p in "${!lib_rtxt[@]}"; do
    files=(); for f in ${lib_rtxt[$p]}; do [ -f "$f" ] && files+=("$f"); done
    [ ${#files[@]} -gt 0 ] && gen_lib_r "$p" "$AND/symbols/R.txt" "${files[@]}"
  done
fi

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$AND/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res: $(ls "$AAR" | wc -l) AARs, ${#lib_rtxt[@]} library R packages ($LIB_R), $(ls "$AAR_TEST" | wc -l) test-only AARs"
