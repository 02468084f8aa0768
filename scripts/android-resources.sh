#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): puts each AAR's classes on the class paths,
# then has Debian's aapt v1 make the libraries' R classes and the resource table Robolectric reads.
set -euo pipefail
t=target
[ -f "$t/aar/.done" ] && [ "$t/aar/.done" -nt src/main/res ] && [ "$t/aar/.done" -nt src/main/AndroidManifest.xml ] && exit 0
rm -rf "$t/aar/x" "$t/aar/res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/x" "$t/aar/res" "$t/generated-sources/r"
res_args=(); packages=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); x=$t/aar/x/$name
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = main ] && [ -s "$x/R.txt" ] &&
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    if [ "$scope" = main ] && [ -d "$x/res" ]; then
      cp -r "$x/res" "$t/aar/res/$name"
      for f in "$t/aar/res/$name"/values*/*.xml; do
        [ -f "$f" ] || continue
        sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
               -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' "$f"
      done
      res_args+=(-S "$t/aar/res/$name")
    fi
  done
done
# aapt's framework-res (API 29) lacks the newer foregroundServiceType values; Robolectric reads
# the real manifest.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aar/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$t/aar/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -J "$t/generated-sources/r" \
  --custom-package "${packages[0]}" --extra-packages "$extra" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=sc.eidolon.nativeapp
PROPS
touch "$t/aar/.done"
