#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: the app's sources (one tree),
# the AARs' classes on the classpath, resources compiled and linked with Debian's aapt2, R classes,
# and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/classes $T/app-src $T/generated-sources/r $T/res-work
mkdir -p $T/classes $T/app-src $T/generated-sources/r $T/res-work/flat $T/test-classes/com/android/tools

# sources: every file of src/main/java and stubs/android
for root in src/main/java stubs/android; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -name '*.kt' -o -name '*.java') | while read -r f; do
    f=${f#./}
    mkdir -p "$T/app-src/$(dirname "$f")"
    ln -s "$PWD/$root/$f" "$T/app-src/$f"
  done
done

# AARs: classes into target/classes, res into res-work
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/res-work/aar/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d $T/classes; done
done
rm -f $T/classes/META-INF/MANIFEST.MF $T/classes/module-info.class
rm -rf $T/aars

python3 build/resources.py "$T/res-work"

# compile and link
links=()
for d in $T/res-work/aar/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res-work/flat/$name.zip"
    links+=(-R "$T/res-work/flat/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o $T/res-work/flat/app.zip
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --min-sdk-version 24 --target-sdk-version 34 \
  --auto-add-overlay "${links[@]}" -R $T/res-work/flat/app.zip "${assets[@]}" \
  --java $T/generated-sources/r --output-text-symbols $T/R.txt -o $T/resources.ap_
python3 build/resources.py "$T/res-work" --r-classes $T/R.txt $T/generated-sources/r

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alrovik
PROPS
