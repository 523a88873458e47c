#!/usr/bin/env bash
# Build step that pom.xml runs in generate-sources: unpacks the AARs that Maven copied to
# target/aar (classes for kotlinc and surefire, res for aapt), makes R and the resource apk with
# Debian's aapt, rewrites the Kotlin Android Extensions plugin jar for the plain compiler, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-classes $t/aar-test-classes $t/aar-res $t/r
mkdir -p $t/aar-classes $t/aar-test-classes $t/aar-res $t/r $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  unzip -qo "$aar" -d "$dir"
  out=$t/aar-classes
  [[ $name == monitor ]] && out=$t/aar-test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=""/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $t/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/res.apk
java -cp $t/tools/asm.jar:$t/tools/asm-commons.jar build/Relocate.java \
  $t/tools/kotlin-android-extensions.jar $t/kext.jar
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/res.apk
android_custom_package=com.garsara.nouralhoda
END
