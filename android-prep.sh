#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin:copy put the
# androidx closure into target/androidx/{main,test}.  It
#  1. unpacks every AAR's classes.jar (+ libs/*.jar) and every androidx jar into target/classes
#     (main) or target/test-classes (test) - both are on Maven's class paths;
#     META-INF/services files are concatenated, *.kotlin_module files kept (kotlinc needs them);
#  2. runs Debian's aapt over src/main/res + every main AAR's res/ to write R.java for the app
#     package and for every AAR package (--extra-packages, same ids), compiled into
#     target/classes, and target/resources.ap_ (resource table + manifest) for Robolectric.
# Needs Debian packages aapt android-framework-res unzip, and ffmpeg for the native stand-in
# (stubs/native) that the tests load (all installed here if missing and root).
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}; PKG=${3:?app package}
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v ffmpeg >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then   # CI / dev machines run as root
    echo "android-prep: installing aapt android-framework-res unzip ffmpeg" >&2
    (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip ffmpeg) >&2
  fi
fi
for t in aapt unzip javac; do command -v $t >/dev/null || { echo "android-prep: '$t' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "android-prep: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

EX=$OUT/androidx-x; GEN=$OUT/generated-sources/r
rm -rf "$EX" "$GEN"; mkdir -p "$EX" "$GEN" "$OUT/classes" "$OUT/test-classes"
resdirs=(); pkgs=()

uz() { unzip -qq -o "$@" 2>/dev/null || [ $? -eq 11 ] || [ $? -eq 1 ]; }  # 11: an -x pattern matched nothing
unjar() { # jar dest
  uz "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/services/*' 'META-INF/versions/*'
  local s; for s in $(unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
    mkdir -p "$2/META-INF/services"; unzip -p "$1" "$s" >> "$2/$s"; echo >> "$2/$s"
  done
}
unpack() { # file dest-classes with-res(yes/no)
  local f=$1 dest=$2 name; name=$(basename "$f"); name=${name%.*}
  case $f in
    *.jar) unjar "$f" "$dest"; return ;;
  esac
  mkdir -p "$EX/$name"
  uz "$f" -d "$EX/$name" -x 'jni/*' 'assets/*' 'lint.jar' 'annotations.zip'
  local j; for j in "$EX/$name/classes.jar" "$EX/$name"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$dest"; done
  local p; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$EX/$name/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  if [ "$3" = yes ] && [ -d "$EX/$name/res" ] && [ -n "$(ls -A "$EX/$name/res")" ]; then resdirs+=(-S "$EX/$name/res"); fi
  return 0
}
# a fresh services dir each run (they are appended to)
rm -rf "$OUT/classes/META-INF/services" "$OUT/test-classes/META-INF/services"
for f in "$OUT"/androidx/main/*; do unpack "$f" "$OUT/classes" yes; done
for f in "$OUT"/androidx/test/*; do unpack "$f" "$OUT/test-classes" no; done

# aapt (v1) does not know some aapt2 syntax that AARs use: rewrite it
# and framework-res.apk is API 29: drop the one newer framework attr AARs use (core: android:lStar, API 31)
find "$EX" -path '*/res/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${resdirs[@]}" \
  -A "$BASE/src/main/assets" -I "$FW" -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$OUT/classes" $(find "$GEN" -name R.java)
echo "android-prep: $(ls "$OUT"/androidx/*/* | wc -l) androidx files, $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) R packages, $((${#resdirs[@]}/2)) res dirs -> $OUT/resources.ap_"
