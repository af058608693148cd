#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin does: fetches the Capacitor runtime from npm, puts
# each AAR's classes on the class path, and links all resources with aapt into R classes and the
# resource package that Robolectric loads.
set -euo pipefail
version=$1 framework=$2 t=target
if [ ! -d $t/capacitor ]; then
  mkdir -p $t/capacitor
  (cd $t && npm pack --silent @capacitor/android@$version >/dev/null)
  tar xzf $t/capacitor-android-$version.tgz -C $t/capacitor --strip-components=1
fi
res=(-S src/main/res -S $t/capacitor/capacitor/src/main/res) packages=com.getcapacitor.android
mkdir -p $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d $t/classes
  if [ -d $dir/res ]; then
    # aapt v1 does not read the <id name="…"/> shorthand
    [ ! -f $dir/res/values/values.xml ] || sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $dir/res/values/values.xml
    res+=(-S $dir/res) packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  fi
done
cp -r $t/capacitor/capacitor/src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $framework \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $packages
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=coach.kudo.training
END
