#!/usr/bin/env bash
# Called by Maven (antrun, phase generate-sources). Args: basedir target-dir framework-res.apk
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
# 2. puts each AAR's classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test)
# 3. runs aapt over the app's res + the AARs' res: R.java for the app and every library package,
#    and the binary resource apk that Robolectric loads
# 4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE="$1"; T="$2"; FW="$3"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
stamp="$T/aars/.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar-files" -newer "$stamp" -name '*.aar' | head -1)" ]; then
  rm -rf "$T/aars"
  python3 "$BASE/tools/android_res.py" unpack "$T/aar-files/main" "$T/aars/main" "$T/classes"
  python3 "$BASE/tools/android_res.py" unpack "$T/aar-files/test" "$T/aars/test" "$T/test-classes"
  touch "$stamp"
fi

# --- resources: app res + every AAR's res -> R.java (app + library packages) and a binary resource apk
GEN="$T/generated-sources/r"; RES_OUT="$T/android-res"
rm -rf "$GEN" "$RES_OUT"; mkdir -p "$GEN" "$RES_OUT"
libres=(); pkgs=()
for d in "$T"/aars/main/*/ "$T"/aars/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then libres+=("$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mapfile -t sdirs < <(python3 "$BASE/tools/android_res.py" sanitize "$FW" "$RES_OUT/lib" "${libres[@]}")
sargs=(); for s in "${sdirs[@]}"; do sargs+=(-S "$s"); done
extra=$(IFS=:; echo "${pkgs[*]}")
# Robolectric resolves activities from the manifest compiled into the resource apk, so that apk is built from
# the app's manifest plus the <activity> entries of test-only AARs (ui-test-manifest's ComponentActivity for
# createComposeRule(), androidx.test.core's invoker activities); no full manifest merge (main AARs'
# startup providers/services are not declared).
mkdir -p "$RES_OUT/manifest"
python3 "$BASE/tools/android_res.py" test-manifest "$BASE/src/main/AndroidManifest.xml" "$RES_OUT/manifest/AndroidManifest.xml" \
  $(ls "$T"/aars/test/*/AndroidManifest.xml 2>/dev/null)
aapt package -f -m --auto-add-overlay \
  -M "$RES_OUT/manifest/AndroidManifest.xml" -S "$BASE/src/main/res" "${sargs[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" \
  -F "$RES_OUT/resources.ap_"
python3 "$BASE/tools/android_res.py" patch-r "$RES_OUT/lib" "$GEN"
# The app's R.java is checked in (src/main/java) and res/values/public.xml pins its ids: check that aapt gave the
# same ids, then drop aapt's copy so the checked-in one is the only com.miviren.synapse.R.
APP_R="$GEN/com/miviren/synapse/R.java"
ids() { grep -oE '[A-Za-z_0-9]+ *= *0x[0-9a-f]+' "$1" | tr -d ' ' | sort; }
missing=$(comm -23 <(ids "$BASE/src/main/java/com/miviren/synapse/R.java") <(ids "$APP_R"))
[ -z "$missing" ] || { echo "resource ids differ from the checked-in R.java: $missing" >&2; exit 1; }
rm "$APP_R"
# Robolectric 4.18.1 (binary resources) reads only these three keys.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$RES_OUT/manifest/AndroidManifest.xml
android_resource_apk=$RES_OUT/resources.ap_
android_custom_package=com.miviren.synapse
PROPS
