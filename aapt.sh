#!/bin/bash
# Unpacks each AAR's classes into target/classes and makes R and the resource table with Debian's aapt.
set -e
t=$PWD/target; mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=(com.free.base com.free.ads com.free.allconnect com.free.vpn de.blinkt.openvpn)
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $a)
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo $d/classes.jar -x 'META-INF/*' 2>/dev/null || true)
  [ -d $d/res ] && find $d/res -path "*values*" -name "*.xml" -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
for a in $t/aar-test/*.aar; do  # test-scope AARs (androidx.test): classes only, for the tests
  [ -f $t/aar/$(basename $a) ] || (cd $t/test-classes && unzip -qo $a classes.jar && unzip -qo classes.jar -x 'META-INF/*' && rm classes.jar)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.free.vpn.secure.proxy\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
